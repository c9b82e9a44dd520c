/*
 * Collects the USIM PIN on an Xecure Keypad field in place of the plain field of the base USIM
 * signing password window. onCreate sets up the keypad view and, when keypad encryption is on,
 * fills mRandomValue. getPin then asks the field for its input encrypted under that value and
 * decrypts it. finish wipes mRandomValue, so getPin has to run before finish.
 */
package com.nortevia.xecure.keypad;

import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.usim.UsimSignCertPasswordWindow;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;
import com.nortevia.xecurekeypad.XKEditText;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * UsimSignCertPasswordWindow with the PIN typed on the Xecure Keypad. With keypad encryption on,
 * the PIN is taken encrypted under a random value and decrypted only to log in to the USIM.
 */
public class UsimSignCertPasswordWindowWithXK extends UsimSignCertPasswordWindow {
	/**
	 * Filled in onCreate only when keypad encryption is on; getPin reads it only in that same
	 * mode.
	 */
	private byte[] mRandomValue = new byte[20];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			new SecureRandom().nextBytes(mRandomValue);
		}

		// The cast needs the inherited mPinTextView to be an XKEditText; any other view type
		// throws ClassCastException here.
		XKEditText aPinTextView = (XKEditText) mPinTextView;
		if (EnvironmentConfig.mXecureKeypadFullViewUsage) {
			aPinTextView.setXKViewType(1);
			aPinTextView.setUseInputButton(true);
			aPinTextView.setSubTitle(getString(R.string.usim_pin_desc));
		} else {
			aPinTextView.setXKViewType(0);
			aPinTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		aPinTextView.setXKKeypadType(0);
	}

	@Override
	protected int getLayoutID() {
		return R.layout.usim_sign_cert_password_window_xk;
	}

	@Override
	protected String getPin() {
		XKEditText aPinTextView = (XKEditText) mPinTextView;
		if (!EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			return aPinTextView.getData();
		}

		String aEncryptedData = aPinTextView.getEncryptedData(mRandomValue);
		// An empty encrypted string means nothing was typed, so the empty PIN is returned without
		// calling the decryptor.
		if (aEncryptedData.length() == 0) {
			return "";
		}
		byte[] aPin = XKCoreWrapperToJni.decryptData(aEncryptedData, mRandomValue);
		String aPinText = new String(aPin, StandardCharsets.UTF_8);
		// Only the byte copy is wiped; the returned String still holds the PIN.
		XUtil.resetByteArray(aPin);
		return aPinText;
	}

	@Override
	public void finish() {
		// remove keypad data from heap memory.
		XUtil.resetByteArray(mRandomValue);
		super.finish();
	}
}
