/*
 * Shows every non-empty field of a certificate as a tappable key/value list, then verifies the
 * certificate in the background. setData turns the string-array extra into an XDetailData. It puts
 * value 7 in the header and builds one list row per remaining field. About 200 ms later, a
 * VerifyTask shows a spinning icon and calls CertMgr.verifyCert for the stored location and that
 * subject value. It then replaces the spinner with an ok, revoked or error icon and messages.
 * Tapping a row switches its value between one truncated line and full wrapped text.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class XecureSmartCertDetailInfo extends ListActivity {
    public static final int	    mXecureSmartCertDetailInfoID    = 73000;
    public static final String  mParsedXDetailDataKey           = "parsed_xdetail_data_key";
    public static final String  mCertLocationKey                = "cert_location_key";

    private CertMgr         mCertMgr;

    private int mCertLocation;
    private XDetailData mCertDataInfo;

    /**
     * The shared CertMgr is taken at construction and later used from the task's background
     * thread.
     */
    public XecureSmartCertDetailInfo() {
        mCertMgr = CertMgr.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crypto_xecure_smart_cert_detail_info);

        setData();

        // The Handler is created on the main thread, so execute() also runs there. The task's
        // onPreExecute touches views, which must happen on that thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                new VerifyTask().execute();
            }
        }, 200);
    }

    private void setData() {
        String[] aStringArrayExtra  = getIntent().getStringArrayExtra( mParsedXDetailDataKey);
        mCertDataInfo               = new XDetailData( aStringArrayExtra, 0);
        // defaults to the SD card location
        mCertLocation               = getIntent().getIntExtra( mCertLocationKey, XecureSmartCertMgr.mCERT_LOCATION_SDCARD);

        TextView aMainText = (TextView)findViewById(R.id.main_msg);
        aMainText.setText( mCertDataInfo.getValue(7));

        // 리스트를  설정한다.
        ArrayList<Map<String, Object>> aResources = new ArrayList<Map<String, Object>>();

        // Index 0 is skipped, and rows whose value is null or empty are dropped. For an array of
        // length 10 with empty values at 3 and 5, indices 1..9 give 9 candidates and 7 rows.
        for(int i=1 ; i<aStringArrayExtra.length ; i++) {
            if(null == mCertDataInfo.getValue(i) || "".equals(mCertDataInfo.getValue(i))) continue;
            Map<String, Object> aRow = new HashMap<String, Object>();
            aRow.put( "keyText", mCertDataInfo.getKeyText(i));
            aRow.put( "valueText", mCertDataInfo.getValue(i));
            aResources.add(aRow);
        }

        // The two map keys are bound in order to the row's key_text and value_text views.
        SimpleAdapter aAdapter = new SimpleAdapter( this, aResources,
                    R.layout.crypto_xecure_smart_cert_detail_info_row,
                    new String[] { "keyText", "valueText" },
                    new int[] { R.id.key_text, R.id.value_text });
        setListAdapter( aAdapter);
    }

    @Override
    protected void onListItemClick( ListView l, View v, int position, long id) {
        // Assumes the row root is a LinearLayout whose second child is the value text. Changing
        // the row layout breaks this cast.
        LinearLayout aRowView = (LinearLayout)v;
        TextView aValueText = (TextView)aRowView.getChildAt(1);

        // A value ending in an ellipsis expands to full multi-line text. Anything else, including
        // a view with no ellipsize set, collapses to one line with an end ellipsis.
        if( TextUtils.TruncateAt.END.equals( aValueText.getEllipsize())) {
            aValueText.setSingleLine( false);
            aValueText.setEllipsize( null);
        }
        else {
            aValueText.setSingleLine( true);
            aValueText.setEllipsize( TextUtils.TruncateAt.END);
        }
    }

    private class VerifyTask extends AsyncTask<Void, Void, Integer> {
        private ImageView mIcon;

        @Override protected void onPreExecute() {
            super.onPreExecute();

            mIcon   = (ImageView)findViewById(R.id.icon);

            mIcon.setImageResource( R.drawable.indeterminate_spinner);
            Animation aRotateAnimation = AnimationUtils.loadAnimation( XecureSmartCertDetailInfo.this, R.anim.animation_rotate);
            mIcon.startAnimation( aRotateAnimation);
        }

        /**
         * Runs off the main thread and searches all certificate types by the full subject value;
         * no views are touched here.
         */
        @Override protected Integer doInBackground(Void... params) {
            return mCertMgr.verifyCert( mCertLocation,
                    XecureSmartCertMgr.mCERT_TYPE_ALL,
                    mCertDataInfo.getValue( 7),
                    0);
        }

        @Override protected void onPostExecute(Integer result) {
            int aVerifyCertResult   = result;

            // Looks the icon up again instead of relying on the reference stored in onPreExecute.
            mIcon   = (ImageView)findViewById(R.id.icon);
            TextView aSubText1 = (TextView)findViewById(R.id.sub_msg1);
            TextView aSubText2 = (TextView)findViewById(R.id.sub_msg2);

            // 0, 1: valid, 2: revoked
            if( aVerifyCertResult == 0 ||
                    aVerifyCertResult == 1) {
                mIcon.setImageResource( R.drawable.cert_verify_ok);
                aSubText1.setText( getString( R.string.cert_detail_info_verify_normal_decorated));
                aSubText2.setText( getString( R.string.cert_detail_info_verify_sub_normal_decorated));
            }
            else if( aVerifyCertResult == CertMgr.mVerifyRevoked) {
                mIcon.setImageResource( R.drawable.cert_verify_revoke);
            }
            else {
                mIcon.setImageResource( R.drawable.cert_verify_error);
                aSubText1.setText( getString( R.string.cert_detail_info_error_decorated));
                // The error text comes from a fresh XCoreUtil, read right after verifyCert
                // returned.
                aSubText2.setText( new XCoreUtil().lastErrMsg());
            }

            // The rotation started in onPreExecute is stopped in every branch, so the result icon
            // does not keep spinning.
            mIcon.clearAnimation();

            super.onPostExecute(result);
        }
    }
}
