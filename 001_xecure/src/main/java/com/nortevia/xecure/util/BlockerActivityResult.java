package com.nortevia.xecure.util;

import android.content.Intent;

import java.util.concurrent.CountDownLatch;

/**
 * The result that a window started through BlockerActivityUtil hands to its caller, which waits
 * on another thread until the window releases it.
 */
public class BlockerActivityResult {
	private final CountDownLatch mLatch = new CountDownLatch(1);
	private int mResultCode = android.app.Activity.RESULT_CANCELED;
	private Intent mResultIntent;

	public void setBlockerResult(int aResultCode) {
		setBlockerResult(aResultCode, null);
	}

	public void setBlockerResult(int aResultCode, Intent aResultIntent) {
		mResultCode = aResultCode;
		mResultIntent = aResultIntent;
	}

	public int getResultCode() {
		return mResultCode;
	}

	public Intent getResultIntent() {
		return mResultIntent;
	}

	void release() {
		mLatch.countDown();
	}

	void await() throws InterruptedException {
		mLatch.await();
	}
}
