package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.ExportCertificateToYessign;

/**
 * Asks for the password of the certificate that the caller picked (request 70510), checks it with
 * CertMgr and returns it under sign_cert_password_password_key. A wrong password keeps the window
 * open with the core's message. The keypad variants extend this window.
 */
public class SignCertPasswordWindow extends Activity {
	public static final int mSignCertPasswordWindowID = 70510;
	public static final String mMediaIDKey = "sign_cert_password_media_id_key";
	public static final String mSelectedCertDataKey = "sign_cert_password_selected_cert_data_key";
	public static final String mPasswordKey = "sign_cert_password_password_key";
	public static final String mRandomValueKey = "sign_cert_password_random_value_key";
	public static final String mEncryptedDataKey = "sign_cert_password_e_ncrypted_data_key";

	private int mMediaID;
	private XDetailData mSelectedCert;
	private String mCallMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());

		Intent receivedIntent = getIntent();
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, XecureSmart.mDefaultMediaID);
		// A list row of the caller: 1 subject CN, 2 subject RDN.
		mSelectedCert = new XDetailData(receivedIntent.getStringArrayExtra(mSelectedCertDataKey), 3);
		mCallMode = receivedIntent.getStringExtra(SignCertSelectWindow.mCallModeKey);

		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		aTopView.setDescription(mSelectedCert.getValue(1));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	/** The keypad variants show their own password field. */
	protected int getLayoutID() {
		return R.layout.crypto_sign_cert_password_window;
	}

	/** The typed password. */
	protected byte[] getInputPassword() {
		return ((EditText) findViewById(R.id.password_edittext)).getText().toString().getBytes();
	}

	/** Puts the password into the result; an encrypting keypad puts its random value and encrypted text. */
	protected void putPassword(Intent aResultIntent, byte[] aPassword) {
		aResultIntent.putExtra(mPasswordKey, aPassword);
	}

	private void onOKButtonClick(View v) {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		EditText aPasswordEditText = (EditText) findViewById(R.id.password_edittext);
		byte[] aPassword = getInputPassword();

		if (aPassword.length == 0) {
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		}

		XCoreUtil.resetError();
		// 14: the certificate is found by its full subject RDN.
		if (CertMgr.getInstance().verifyPassword(mMediaID, 14, mSelectedCert.getValue(2), new String(aPassword)) != 0) {
			aTopView.setDescription(XCoreUtil.lastErrMsg());
			aPasswordEditText.setText("");
			XUtil.resetByteArray(aPassword);
			return;
		}

		// Export to the public certificate app: the menu's export hands the certificate's full data
		// to ConnectToYessignApp; the public app's own request (ExportCertificateToYessign) takes
		// the chosen certificate and gets result 3.
		if ("call_mode_export_certificate".equals(mCallMode)) {
			XUtil.resetByteArray(aPassword);
			String aFullData = CertMgr.getInstance().getCertTree(mMediaID, 2, 14, 0, mSelectedCert.getValue(2), null);
			Intent aIntent = new Intent(this, ConnectToYessignApp.class);
			aIntent.putExtra("ChoiceAction", 0);
			aIntent.putExtra(ConnectToYessignApp.mMediaIDKey, mMediaID);
			aIntent.putExtra(ConnectToYessignApp.mSelectedCertDataKey, XDetailDataParser.parse(aFullData, 0).get(0).getValueArray());
			startActivityForResult(aIntent, ConnectToYessignApp.mExportCertificateID);
			return;
		}
		if ("call_mode_export_certificate_ex".equals(mCallMode)) {
			XUtil.resetByteArray(aPassword);
			ExportCertificateToYessign.setCertificate(mSelectedCert, mMediaID);
			setResult(3);
			finish();
			return;
		}

		Intent aResultIntent = new Intent();
		putPassword(aResultIntent, aPassword);
		setResult(RESULT_OK, aResultIntent);
		finish();
	}

	/** The answer of ConnectToYessignApp: success only when the public app took the certificate. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != ConnectToYessignApp.mExportCertificateID) {
			return;
		}
		if (resultCode == ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_OK) {
			setResult(RESULT_OK);
		} else if (resultCode == ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_FAIL) {
			setResult(ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_FAIL);
		} else {
			setResult(ConnectToYessignApp.RESULT_EXPORT_CERT_FAIL);
		}
		finish();
	}
}
