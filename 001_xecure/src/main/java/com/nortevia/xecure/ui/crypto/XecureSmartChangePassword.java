/*
 * Reads three password fields through getPassword and, on OK, runs its checks in a fixed order.
 * Both old and new passwords must be given, the old password must verify against the certificate,
 * the new one must pass the format check, and the confirmation must match. Only after all checks
 * pass does it either change the password in the core or, in renew mode, return both passwords for
 * the caller. Subclasses change only the layout, how a field's bytes are read and what renew mode
 * puts in the result.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XUtil;

/**
 * Changes the password of a user certificate (list row data). Opened from the certificate
 * manager it re-encrypts the key with CertMgr.changePassword; in renew mode (SignCertSelectWindow,
 * request 78000) it checks the old password and hands the old and new passwords back.
 */
public class XecureSmartChangePassword extends Activity {
	public static final int mXecureSmartChangePasswordID = 78000;

	public static final String mMediaIDKey = "xecure_smart_changepw_media_id_key";
	public static final String mSelectedCertDataKey = "xecure_smart_changepw_data_key";
	public static final String mOldPasswordKey = "old_cert_password_password_key";
	public static final String mNewPasswordKey = "sign_cert_password_password_key";

	protected int mMediaID;
	protected XDetailData mSelectedCert;
	protected boolean mRenewMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutID());

		Intent aIntent = getIntent();
		// Set to -1 when the caller sent no media ID.
		mMediaID = aIntent.getIntExtra(mMediaIDKey, -1);
		mSelectedCert = new XDetailData(aIntent.getStringArrayExtra(mSelectedCertDataKey), 3);
		// SignCertSelectWindow's call mode key and renew mode
		mRenewMode = "call_mode_renew".equals(aIntent.getStringExtra("call_mode_key"));

		TextView aMainMsg = (TextView) findViewById(R.id.main_msg);
		// The heading shows the CN taken from value 2, the subject RDN that later finds the
		// certificate.
		aMainMsg.setText(XUtil.getCNFromRDN(mSelectedCert.getValue(2)));

		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick();
			}
		});
	}

	protected int getLayoutID() {
		return R.layout.crypto_xecure_smart_change_password;
	}

	/** The password typed in the field aViewID, as bytes; empty when nothing was typed. */
	protected byte[] getPassword(int aViewID) {
		// String.getBytes uses the platform default charset; the check and change calls turn these
		// bytes back into Strings the same way.
		return ((TextView) findViewById(aViewID)).getText().toString().getBytes();
	}

	/** Renew mode: puts the old and new passwords in the result. */
	protected void putPasswords(Intent aIntent, byte[] aOldPassword, byte[] aNewPassword) {
		aIntent.putExtra(mOldPasswordKey, aOldPassword);
		// The new password goes under the same key string that SignCertPasswordWindow uses for its
		// password result.
		aIntent.putExtra(mNewPasswordKey, aNewPassword);
	}

	private void onOKButtonClick() {
		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		byte[] aOldPassword = getPassword(R.id.password_edittext);
		byte[] aNewPassword = getPassword(R.id.new_password_edittext);
		byte[] aConfirmPassword = getPassword(R.id.new_password_confirm_edittext);
		String aSubjectRDN = mSelectedCert.getValue(2);
		CertMgr aCertMgr = CertMgr.getInstance();
		// Clears the core's last error so that lastErrMsg below reports only this attempt's
		// failure.
		XCoreUtil.resetError();

		try {
			// The confirmation is not checked for emptiness here; an empty one fails the equality
			// test further down.
			if (aOldPassword.length == 0 || aNewPassword.length == 0) {
				aTopView.setDescription(getString(R.string.plugin_input_nothing));
				return;
			}

			if (aCertMgr.verifyPassword(mMediaID, XecureSmartCertMgr.mCERT_SEARCH_TYPE_SUBJECTRDN_FULL, aSubjectRDN,
					new String(aOldPassword)) != 0) {
				aTopView.setDescription(XCoreUtil.lastErrMsg());
				((TextView) findViewById(R.id.password_edittext)).setText("");
				return;
			}

			// Example: a format code of 3 shows the length message and returns, and then finally
			// wipes all three arrays.
			switch (XUtil.newCheckPasswordFormat(aNewPassword)) {
			case 0:
				break;
			case 3:
				aTopView.setDescription(getString(R.string.newpassword_length_error));
				return;
			case 5:
				aTopView.setDescription(getString(R.string.newpassword_invalid_error));
				return;
			default:
				aTopView.setDescription(getString(R.string.newpassword_syntax_error));
				return;
			}

			if (!new String(aNewPassword).equals(new String(aConfirmPassword))) {
				aTopView.setDescription(getString(R.string.incorrect_confirm_password));
				return;
			}

			Intent aIntent = new Intent();
			if (mRenewMode) {
				// Copies are handed over because finally wipes the originals; in renew mode no
				// change reaches the core here.
				putPasswords(aIntent, aOldPassword.clone(), aNewPassword.clone());
			}
			else if (aCertMgr.changePassword(mMediaID, aSubjectRDN, new String(aOldPassword), new String(aNewPassword)) != 0) {
				aTopView.setDescription(XCoreUtil.lastErrMsg());
				return;
			}
			setResult(RESULT_OK, aIntent);
			finish();
		}
		finally {
			// remove password data from heap memory (the result holds copies).
			XUtil.resetByteArray(aOldPassword, aNewPassword, aConfirmPassword);
		}
	}
}
