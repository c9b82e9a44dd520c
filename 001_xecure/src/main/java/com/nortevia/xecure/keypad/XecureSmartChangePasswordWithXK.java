/*
 * Replaces the three password fields of XecureSmartChangePassword with Xecure Keypad fields. The
 * base OK handler reads each field through getPassword, which here decrypts the keypad's output
 * with mRandomValue, so the base checks still see plain bytes. In renew mode, putPasswords puts
 * encrypted text in the result in place of those plain bytes. super.onCreate must run before
 * setKeyPad, since it sets the layout that setKeyPad searches.
 */
package com.nortevia.xecure.keypad;

import android.content.Intent;
import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.crypto.XecureSmartChangePassword;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;

/**
 * XecureSmartChangePassword with the Xecure Keypad's fields. With mXecureKeypadEncryptionUsage the
 * fields hand out their input encrypted under a random value drawn once per window, and renew
 * mode returns that random value with the encrypted old and new passwords.
 */
public class XecureSmartChangePasswordWithXK extends XecureSmartChangePassword {
	/**
	 * These are the same key strings as SignCertPasswordWindow's random value and encrypted data
	 * keys; the third key carries the new password's encrypted text.
	 */
	public static final String mRandomValueKey = "sign_cert_password_random_value_key";
	public static final String mEncryptedDataKey = "sign_cert_password_e_ncrypted_data_key";
	public static final String mNewEncryptedDataKey = "sign_cert_password_new_e_ncrypted_data_key";

	/**
	 * One value serves all three fields and the returned result; it is filled only when keypad
	 * encryption is on.
	 */
	private byte[] mRandomValue = new byte[20];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			new SecureRandom().nextBytes(mRandomValue);
		}
		setKeyPad();
	}

	@Override
	protected int getLayoutID() {
		return R.layout.crypto_xecure_smart_change_password_xk;
	}

	private void setKeyPad() {
		int[] aFieldIDs = { R.id.password_edittext, R.id.new_password_edittext, R.id.new_password_confirm_edittext };
		int[] aTitleIDs = { R.string.change_password_old_hint, R.string.change_password_new_hint,
				R.string.change_password_confirm_hint };
		int aKeypadViewType = EnvironmentConfig.mXecureKeypadFullViewUsage ? 1 : 0;

		for (int i = 0; i < aFieldIDs.length; i++) {
			XKEditText aField = (XKEditText) findViewById(aFieldIDs[i]);
			if (aKeypadViewType == 1) {
				aField.setUseInputButton(true);
				aField.setSubTitle(getString(aTitleIDs[i]));
			}
			else {
				aField.setLayoutIdentifier(R.id.xk_keypad_root_layout);
			}
			aField.setXKViewType(aKeypadViewType);
			aField.setXKKeypadType(1);
		}
	}

	@Override
	protected byte[] getPassword(int aViewID) {
		XKEditText aField = (XKEditText) findViewById(aViewID);
		if (!EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			return aField.getData().getBytes();
		}
		String aEncryptedData = aField.getEncryptedData(mRandomValue);
		// A null or empty encrypted string, or a null from the decryptor, becomes an empty array,
		// which the base handler reports as missing input.
		byte[] aPassword = (aEncryptedData == null || aEncryptedData.length() == 0) ? null
				: XKCoreWrapperToJni.decryptData(aEncryptedData, mRandomValue);
		return aPassword == null ? new byte[0] : aPassword;
	}

	@Override
	protected void putPasswords(Intent aIntent, byte[] aOldPassword, byte[] aNewPassword) {
		if (!EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			super.putPasswords(aIntent, aOldPassword, aNewPassword);
			return;
		}
		// The base passes copies of the plain passwords. Wiping them leaves only the random value
		// and the two encrypted strings in the result, and the confirmation field is not sent.
		XUtil.resetByteArray(aOldPassword, aNewPassword);
		aIntent.putExtra(mRandomValueKey, mRandomValue.clone());
		aIntent.putExtra(mEncryptedDataKey, ((XKEditText) findViewById(R.id.password_edittext)).getEncryptedData(mRandomValue));
		aIntent.putExtra(mNewEncryptedDataKey, ((XKEditText) findViewById(R.id.new_password_edittext)).getEncryptedData(mRandomValue));
	}
}
