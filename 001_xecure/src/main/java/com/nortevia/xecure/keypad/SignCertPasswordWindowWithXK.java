/*
 * Password window for signing that reads the password through an XKEditText. onCreate sets the
 * keypad view and, when keypad encryption is on, fills a random value. getInputPassword and
 * putPassword both pass that same value to getEncryptedData, so onCreate must run before either.
 * Without encryption the keypad's plain text is used.
 */
package com.nortevia.xecure.keypad;

import android.content.Intent;
import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

/**
 * SignCertPasswordWindow with the Xecure Keypad. With keypad encryption the password is returned
 * as a random value and the keypad's encrypted text instead of plain bytes.
 */
public class SignCertPasswordWindowWithXK extends SignCertPasswordWindow {
	/**
	 * Set once in onCreate; both password methods depend on it staying unchanged afterwards.
	 */
	private byte[] mRandomValue = new byte[20];
	private XKEditText mPasswordTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			new SecureRandom().nextBytes(mRandomValue);
		}

		mPasswordTextView = (XKEditText) findViewById(R.id.password_edittext);
		// Full view wins if both flags are set.
		if (EnvironmentConfig.mXecureKeypadFullViewUsage) {
			mPasswordTextView.setXKViewType(1);
			mPasswordTextView.setUseInputButton(true);
			mPasswordTextView.setSubTitle(getString(R.string.password));
		} else {
			mPasswordTextView.setXKViewType(0);
			mPasswordTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		mPasswordTextView.setXKKeypadType(1);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.sign_cert_password_window_xk;
	}

	@Override
	protected byte[] getInputPassword() {
		if (!EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			return mPasswordTextView.getData().getBytes();
		}
		String aEncryptedData = mPasswordTextView.getEncryptedData(mRandomValue);
		// Empty encrypted text skips decryption, and a null from either path becomes an empty
		// array, so callers never receive null.
		byte[] aPassword = aEncryptedData.length() == 0 ? null : XKCoreWrapperToJni.decryptData(aEncryptedData, mRandomValue);
		return aPassword == null ? new byte[0] : aPassword;
	}

	@Override
	protected void putPassword(Intent aResultIntent, byte[] aPassword) {
		if (!EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			super.putPassword(aResultIntent, aPassword);
			return;
		}
		// With encryption the result carries the random value and the encrypted text under their
		// keys, and aPassword is not used.
		aResultIntent.putExtra(mRandomValueKey, mRandomValue);
		aResultIntent.putExtra(mEncryptedDataKey, mPasswordTextView.getEncryptedData(mRandomValue));
	}
}
