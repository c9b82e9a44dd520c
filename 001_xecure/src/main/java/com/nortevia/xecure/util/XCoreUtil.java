package com.nortevia.xecure.util;

/**
 * The message of the last failure of the certificate core (CertMgr and its helpers).
 */
public class XCoreUtil {
	private static String mLastErrMsg = "";

	/** The message of the last failure, "" when none since the last reset. */
	public static synchronized String lastErrMsg() {
		return mLastErrMsg;
	}

	public static synchronized void resetError() {
		mLastErrMsg = "";
	}

	/** Records a failure; returns aCode so that callers can write {@code return setError(...)}. */
	public static synchronized int setError(int aCode, String aMsg) {
		mLastErrMsg = aMsg;
		XSLog.e("[XecureCore] " + aCode + " " + aMsg);
		return aCode;
	}
}
