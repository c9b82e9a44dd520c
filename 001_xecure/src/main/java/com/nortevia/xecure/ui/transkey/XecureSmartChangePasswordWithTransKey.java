package com.nortevia.xecure.ui.transkey;

import android.content.Intent;

import com.nortevia.xecure.keypad.XecureSmartChangePasswordWithXK;
import com.nortevia.xecure.ui.crypto.XecureSmartChangePassword;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import java.security.SecureRandom;

/**
 * XecureSmartChangePassword under mMTransKeyUsage. No TransKey keypad library is part of this
 * project, so the window takes the passwords in its ordinary fields. With
 * mMTransKeyEncryptionUsage renew mode returns a random value and the old and new passwords
 * encrypted under it by the keypad core, as the Xecure Keypad's window does.
 */
public class XecureSmartChangePasswordWithTransKey extends XecureSmartChangePassword {
	@Override
	protected void putPasswords(Intent aIntent, byte[] aOldPassword, byte[] aNewPassword) {
		if (!EnvironmentConfig.mMTransKeyEncryptionUsage) {
			super.putPasswords(aIntent, aOldPassword, aNewPassword);
			return;
		}
		byte[] aRandomValue = new byte[20];
		new SecureRandom().nextBytes(aRandomValue);
		aIntent.putExtra(XecureSmartChangePasswordWithXK.mRandomValueKey, aRandomValue);
		aIntent.putExtra(XecureSmartChangePasswordWithXK.mEncryptedDataKey, XKCoreWrapperToJni.encryptData(aOldPassword, aRandomValue));
		aIntent.putExtra(XecureSmartChangePasswordWithXK.mNewEncryptedDataKey, XKCoreWrapperToJni.encryptData(aNewPassword, aRandomValue));
		XUtil.resetByteArray(aOldPassword, aNewPassword);
	}
}
