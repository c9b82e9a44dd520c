/*
 * Exports a chosen certificate to a .pfx file on external storage. onCreate reads a media id and a
 * certificate-data array from the intent. It shows a state icon, the subject CN, the issuer CN and
 * field 6. The OK button checks the current password with CertMgr.verifyPassword, then checks the
 * new password and its confirmation. Finally it calls exportCert with both passwords and a path
 * built from the subject CN, sets the result and closes. Any failed check writes a message to the
 * top view and keeps the screen open.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

public class XecureSmartCertExport extends Activity {
	public static final int mXecureSmartCertExportID   = 76000;
	
	public static final String mMediaIDKey          = "xecure_smart_export_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_export_cert_data_key";

	private int mMediaID;
	private XDetailData mSelectedData;
	/**
	 * Error state lives in this instance; resetError clears it before each OK press so lastErrMsg
	 * refers to this attempt.
	 */
	private XCoreUtil mCoreUtil = new XCoreUtil();

	private String mPKCS8Password;
	private String mPKCS12Password;
	private String mPKCS12ConfirmPassword;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_export);

		// Media id falls back to -1 when the extra is missing and is passed as-is to
		// verifyPassword and exportCert.
		mMediaID = getIntent().getIntExtra( mMediaIDKey, -1);
		mSelectedData = new XDetailData( getIntent().getStringArrayExtra( mSelectedCertDataKey), 0);

		ImageView aIcon = (ImageView) findViewById( R.id.icon);
		TextView aMainMsg = (TextView) findViewById( R.id.main_msg);
		TextView aSubMsg1 = (TextView) findViewById( R.id.sub_msg1);
		TextView aSubMsg2 = (TextView) findViewById( R.id.sub_msg2);

		// index 0 holds the certificate state
		if( "0".equals( mSelectedData.getValue( 0))) {
			aIcon.setImageResource( R.drawable.cert_state_normal);
		}
		else if( "1".equals( mSelectedData.getValue( 0))) {
			aIcon.setImageResource( R.drawable.cert_state_update);
		}
		else if( "2".equals( mSelectedData.getValue( 0))) {
			aIcon.setImageResource( R.drawable.cert_state_revoke);
		}

		aMainMsg.setText( XUtil.getCNFromRDN( mSelectedData.getValue( 7)));
		aSubMsg1.setText( mSelectedData.getKeyText( 4)
				+ " : "
				+ XUtil.getCNFromRDN( mSelectedData.getValue( 4)));
		aSubMsg2.setText( mSelectedData.getKeyText( 6) + " : "
				+ mSelectedData.getValue( 6));

		Button aOKButton = (Button) findViewById( R.id.top_right_button);
		aOKButton.setOnClickListener( new View.OnClickListener() {
			public void onClick( View v) {
				onOKButtonClick( v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		CertMgr aCertMgr = CertMgr.getInstance();
		String aSubjectDN = mSelectedData.getValue(7);
		// getName() keeps only the last path segment, so a CN holding a slash cannot reach a
		// subdirectory; CN "a/b" becomes "b.pfx".
		String aFileName = new File(XUtil.getCNFromRDN(mSelectedData.getValue(7)) + ".pfx").getName();
		String aStorePath = "/sdcard/" + aFileName;
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);

		TextView aPKCS8PasswdTextView = (TextView) findViewById(R.id.password_edittext);
		mPKCS8Password = aPKCS8PasswdTextView.getText().toString();
		mCoreUtil.resetError();

		// An empty current password is rejected before any CertMgr call.
		if (mPKCS8Password == null || mPKCS8Password.length() <= 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		// A nonzero result rejects the password and clears the field for another try.
		if (aCertMgr.verifyPassword(mMediaID, XecureSmartCertMgr.mCERT_SEARCH_TYPE_SUBJECTRDN_FULL, mSelectedData.getValue(7), mPKCS8Password) != 0) {
			aTopView.setDescription(mCoreUtil.lastErrMsg());
			aPKCS8PasswdTextView.setText("");
			mPKCS8Password = "";
			return;
		}

		TextView aPKCS12PasswdTextView = (TextView) findViewById(R.id.new_password_edittext);
		TextView aPKCS12ConfirmPasswdTextView = (TextView) findViewById(R.id.new_password_confirm_edittext);

		mPKCS12Password = aPKCS12PasswdTextView.getText().toString();
		mPKCS12ConfirmPassword = aPKCS12ConfirmPasswdTextView.getText().toString();

		// Only the new password is checked for emptiness. An empty confirmation then fails the
		// equality test below.
		if (mPKCS12Password.length() == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		if (!mPKCS12Password.equals(mPKCS12ConfirmPassword)) {
			aTopView.setDescription(getString(R.string.incorrect_confirm_password));
			return;
		}

		// The verified current password unlocks the key; the new password is the one handed to
		// exportCert for the exported file.
		int error =  aCertMgr.exportCert(mMediaID, aSubjectDN, mPKCS8Password, mPKCS12Password, aStorePath);

		// Success returns RESULT_OK and failure returns code 2. Either way the screen closes
		// through the finish() after this branch, so a failed export cannot be retried here.
		if (error == 0) {
			setResult(RESULT_OK);
			finish();
		} else {
			setResult(2);
		}

		finish();
	}
}
