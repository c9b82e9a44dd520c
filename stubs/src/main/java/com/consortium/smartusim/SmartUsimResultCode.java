// Stand-in for outside code: the result code of the consortium's smart USIM library (SmartUsim).
package com.consortium.smartusim;

/**
 * A result of SmartUsim: the common code (0 success) and the code that the vendor's library
 * (smartcert3rd) gave.
 */
public class SmartUsimResultCode {
	private int mResultCode;
	private int mResultCodeVendor;

	public SmartUsimResultCode(int aResultCode, int aResultCodeVendor) {
		mResultCode = aResultCode;
		mResultCodeVendor = aResultCodeVendor;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public int getResultCodeVendor() {
		return mResultCodeVendor;
	}
}
