package com.nortevia.xecure.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

/**
 * Start and end of the certificate core, and the password rules. Passwords of a certificate
 * (check type 1) are 8 to 56 printable ASCII characters (codes 1 length, 2 syntax); new passwords
 * (check type 2) are 10 to 56 printable ASCII characters with a letter, a digit and a special
 * character (codes 3 length, 4 syntax), without three equal or three consecutive characters in a
 * row such as "aaa" or "123" (code 5).
 */
public class XUtil {
	/** The SharedPreferences of XecureSmartConfig: booleans named as the fields of EnvironmentConfig. */
	public static final String mConfigPreferenceName = "xecure_smart_config";

	public static void initializeXecureCoreConfig(Context aContext) {
		initializeXecureCoreConfig(aContext, true);
	}

	/** Creates the store folders; with aLoadConfig the saved settings replace EnvironmentConfig's. */
	public static void initializeXecureCoreConfig(Context aContext, boolean aLoadConfig) {
		CertMgr.getInstance().prepareStore();
		XCoreUtil.resetError();
		if (!aLoadConfig)
			return;
		SharedPreferences aPreferences = aContext.getSharedPreferences(mConfigPreferenceName, Context.MODE_PRIVATE);
		for (Field aField : EnvironmentConfig.class.getFields()) {
			if (aField.getType() != boolean.class || !Modifier.isStatic(aField.getModifiers()) || !aPreferences.contains(aField.getName()))
				continue;
			try {
				aField.setBoolean(null, aPreferences.getBoolean(aField.getName(), aField.getBoolean(null)));
			} catch (IllegalAccessException e) {
				XSLog.e("[XUtil] " + aField.getName() + ": " + e.getMessage());
			}
		}
	}

	public static void destroyXecureCore() {
		CertMgr.release();
		XCoreUtil.resetError();
	}

	/** The CN value of an RDN ("CN=a,OU=b,..." gives "a"); the RDN itself when it has no CN. */
	public static String getCNFromRDN(String aRDN) {
		if (aRDN == null)
			return "";
		for (String aPart : aRDN.split("(?<!\\\\),")) {
			String aTrimmed = aPart.trim();
			if (aTrimmed.regionMatches(true, 0, "CN=", 0, 3))
				return aTrimmed.substring(3).replace("\\", "");
		}
		return aRDN;
	}

	/** 0 when aPassword is good as a new password, else 3, 4 or 5 (see the class comment). */
	public static int newCheckPasswordFormat(byte[] aPassword) {
		return checkFormat(aPassword, 2);
	}

	/**
	 * Decrypts what XKEditText.getEncryptedData made under aRandomValue and checks it as a
	 * password of aCheckType (1 a certificate's, 2 a new one): 0 ok, else 1..5.
	 */
	public static int checkPassword(String aEncryptedData, byte[] aRandomValue, int aCheckType) {
		byte[] aPassword = (aEncryptedData == null) ? null : XKCoreWrapperToJni.decryptData(aEncryptedData, aRandomValue);
		if (aPassword == null)
			return aCheckType == 1 ? 2 : 4;
		int aResult = checkFormat(aPassword, aCheckType);
		resetByteArray(aPassword);
		return aResult;
	}

	/** Zero-fills each array; null arrays are skipped. */
	public static void resetByteArray(byte[]... aArrays) {
		if (aArrays == null)
			return;
		for (byte[] aArray : aArrays)
			if (aArray != null)
				Arrays.fill(aArray, (byte) 0);
	}

	private static int checkFormat(byte[] aPassword, int aCheckType) {
		boolean aNew = aCheckType != 1;
		if (aPassword == null || aPassword.length < (aNew ? 10 : 8) || aPassword.length > 56)
			return aNew ? 3 : 1;
		boolean aLetter = false, aDigit = false, aSpecial = false;
		for (byte b : aPassword) {
			if (b < 0x21 || b > 0x7e)
				return aNew ? 4 : 2;
			if (Character.isLetter(b))
				aLetter = true;
			else if (Character.isDigit(b))
				aDigit = true;
			else
				aSpecial = true;
		}
		if (!aNew)
			return 0;
		if (!(aLetter && aDigit && aSpecial))
			return 4;
		for (int i = 2; i < aPassword.length; i++) {
			int aStep1 = aPassword[i - 1] - aPassword[i - 2];
			int aStep2 = aPassword[i] - aPassword[i - 1];
			if (aStep1 == aStep2 && (aStep1 == 0 || aStep1 == 1 || aStep1 == -1))
				return 5;
		}
		return 0;
	}
}
