package com.nortevia.xecure.ui.transkey;

import android.content.Intent;

import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import java.security.SecureRandom;

/**
 * SignCertPasswordWindow for the TransKey keypad setting. No TransKey library is part of this
 * app, so the password is taken with the window's own field. With mMTransKeyEncryptionUsage it is
 * returned as a random value and the text encrypted under it by the keypad core, which
 * XecureSmart decrypts.
 */
public class SignCertPasswordWindowWithTransKey extends SignCertPasswordWindow {
	@Override
	protected void putPassword(Intent aResultIntent, byte[] aPassword) {
		if (!EnvironmentConfig.mMTransKeyEncryptionUsage) {
			super.putPassword(aResultIntent, aPassword);
			return;
		}
		byte[] aRandomValue = new byte[20];
		new SecureRandom().nextBytes(aRandomValue);
		aResultIntent.putExtra(mRandomValueKey, aRandomValue);
		aResultIntent.putExtra(mEncryptedDataKey, XKCoreWrapperToJni.encryptData(aPassword, aRandomValue));
	}
}
