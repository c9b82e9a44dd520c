/*
 * Shows a certificate verification failure and lets the user decide whether to go on. onCreate
 * reads a certificate-info string and an error message from the launching intent, then parses the
 * certificate info into an XDetailData. It shows the subject and issuer values from that data
 * along with the message. The server-info button opens XecureSmartCertDetailInfo with the parsed
 * values and leaves this window open. Continue and stop each record a result on the
 * BlockerActivityResult before closing. The overridden finish() hands that parameter to
 * BlockerActivityUtil, so every close goes through it.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

public class VerifyErrorWindow extends Activity {

    public static final int mVerifyErrorWindowID = 70000;

    public static final String mCertInfoKey     = "cert_info_key";
    public static final String mErrorMsgKey     = "error_msg_key";
    public static final String mResultValueKey  = "result_value_key";

    private String mCertInfo;
    private String mErrorMsg;
    private XDetailData mXDetailData;
    
    private TextView mCertNameTxtV;
    private TextView mIssuerNameTxtV;
    private TextView mErrMsgTxtV;

    private Button mSeeServerInfoBtn;
    private Button mContinueBtn;
    private Button mStopBtn;
    
    private BlockerActivityResult mBlockerParam;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The left-icon feature has to be requested before setContentView, as the framework
        // requires. setFeatureDrawable can only fill it once the layout exists.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.verify_error_window);
        setFeatureDrawable(Window.FEATURE_LEFT_ICON, getResources().getDrawable(R.drawable.cert_verify_error));

        // Views must be looked up before the setText calls below; otherwise those fields are still
        // null.
        initializeGUIComponent();

        Intent receivedIntent = getIntent();
        mCertInfo   = receivedIntent.getStringExtra(mCertInfoKey);
        mErrorMsg   = receivedIntent.getStringExtra(mErrorMsgKey);
        // Only the first entry of the parsed result is kept. Its value array is later passed whole
        // to the detail screen.
        mXDetailData    = XDetailDataParser.parse( mCertInfo, 0).get(0);
        
        // The blocker parameter is read by the continue and stop handlers and again by finish().
        mBlockerParam 	= BlockerActivityUtil.getParam(this, receivedIntent);

        // 7: subject RDN, 4: issuer RDN
        mCertNameTxtV.setText( mXDetailData.getValue(7));
        mIssuerNameTxtV.setText( mXDetailData.getValue(4));
        mErrMsgTxtV.setText( mErrorMsg);        
    }

    private void initializeGUIComponent() {
        mSeeServerInfoBtn   = (Button) findViewById(R.id.verify_error_window_see_server_btn);
        mContinueBtn        = (Button) findViewById(R.id.verify_error_window_continue_btn);
        mStopBtn            = (Button) findViewById(R.id.verify_error_window_stop_btn);
        
        mCertNameTxtV       = (TextView) findViewById(R.id.verify_error_window_cert_name_txtv);
        mIssuerNameTxtV     = (TextView) findViewById(R.id.verify_error_window_issuer_name_txtv);
        mErrMsgTxtV         = (TextView) findViewById(R.id.verify_error_window_err_msg_txtv);
        
        mSeeServerInfoBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                onSeeServerBtnClick( v);
            }
        }); 
        
        mContinueBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                onContinueBtnClick( v);
                // The result is set before finish() runs, so BlockerActivityUtil already sees the
                // chosen outcome when it is called.
                VerifyErrorWindow.this.finish();
            }
        });
        
        mStopBtn.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                onStopBtnClick( v);
                VerifyErrorWindow.this.finish();
            }
        });
    }
    
    private void onSeeServerBtnClick( View v) {
    	Intent aResultIntent 	= new Intent( this, XecureSmartCertDetailInfo.class);
    	
    	aResultIntent.putExtra( XecureSmartCertDetailInfo.mParsedXDetailDataKey, mXDetailData.getValueArray());
    	
    	startActivity( aResultIntent);
    }

    /**
     * Continue reports RESULT_OK with 0 under mResultValueKey. Stop reports RESULT_CANCELED with
     * -1, so callers can use either the code or the extra.
     */
    private void onContinueBtnClick( View v) {
    	Intent aResultIntent = new Intent();
    	
        aResultIntent.putExtra( mResultValueKey, 0);
        
        mBlockerParam.setBlockerResult( Activity.RESULT_OK, aResultIntent);
    }

    private void onStopBtnClick( View v) {
    	Intent aResultIntent = new Intent();
    	
        aResultIntent.putExtra( mResultValueKey, -1);
        
        mBlockerParam.setBlockerResult( Activity.RESULT_CANCELED, aResultIntent);
    }
    
    /**
     * Runs for the button exits and for any other finish() call, such as the default back-key
     * handling. The blocker is therefore passed on even when no button set a result.
     */
    @Override
    public void finish() {
    	BlockerActivityUtil.finishBlockerActivity( mBlockerParam);
    	
    	super.finish();
    }
}
