package com.nortevia.xecure.util;

/**
 * Settings of Xecure Smart Sample. XecureSmartConfig lets the user change and save the ones a
 * user may change; XUtil.initializeXecureCoreConfig loads what was saved.
 */
public class EnvironmentConfig {
	/** Slide menu buttons in their order; the codes are those of XNavigator's switch. */
	public static int[] mSlideMenuButtons = { 0, 1, 2, 3, 10, 11, 12, 13, 14, 15, 16 };

	public static boolean mUseAPITestMenu = true;

	// keypad: one of basic, TransKey, Xecure Keypad (full or normal view)
	public static boolean mBasicKeyUsage = true;
	public static boolean mMTransKeyUsage = false;
	public static boolean mMTransKeyEncryptionUsage = false;
	public static boolean mXecureKeypadFullViewUsage = false;
	public static boolean mXecureKeypadNormalViewUsage = false;
	public static boolean mXecureKeypadEncryptionUsage = false;

	// certificate media: SD card only, app data only, or both
	public static boolean mSDCardOnlyUse = false;
	public static boolean mAppDataOnlyUse = false;
	public static boolean mSDCardAppDataUse = true;
	public static boolean mUsimUse = true;
	public static boolean mICCardUse = true;

	public static boolean mExcludeExpiredCert = false;
}
