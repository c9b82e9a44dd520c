// Stand-in for the cert share library's start-up (libXCSAndroid.so, the maker's separate library):
// it records which app uses the library.
package com.nortevia.xecurecertshare.client;

/**
 * Start-up of the cert share client: the package name must be set before initializeLibrary.
 */
public class XCSInitialize {
	private static String mPackageName = null;
	private String mPendingPackageName = null;

	public void setPackageName(String aPackageName) {
		mPendingPackageName = aPackageName;
	}

	public void initializeLibrary() {
		if (mPendingPackageName == null || mPendingPackageName.length() == 0)
			throw new IllegalStateException("package name not set");
		mPackageName = mPendingPackageName;
	}

	/** The package of the app that initialized the library, or null before that. */
	public static String getPackageName() {
		return mPackageName;
	}
}
