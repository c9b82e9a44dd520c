package com.nortevia.xecure.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts a window for a caller that waits on another thread (the page's JavaScript calls), and
 * hands the window's result back to it.
 */
public class BlockerActivityUtil {
	public static final String mBlockerIDKey = "blocker_activity_id_key";

	private static final AtomicInteger mNextID = new AtomicInteger(1);
	private static final Map<Integer, BlockerActivityResult> mResults = new ConcurrentHashMap<Integer, BlockerActivityResult>();

	/**
	 * Caller side: starts the window and waits until it releases its result. Not to be called on
	 * the main thread, which the window needs.
	 */
	public static BlockerActivityResult startBlockerActivity(Context aContext, Intent aIntent) {
		int aID = mNextID.getAndIncrement();
		BlockerActivityResult aResult = new BlockerActivityResult();
		mResults.put(aID, aResult);

		aIntent.putExtra(mBlockerIDKey, aID);
		if (!(aContext instanceof Activity)) {
			aIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		aContext.startActivity(aIntent);
		try {
			aResult.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			mResults.remove(aID);
		}
		return aResult;
	}

	/** Window side: the result object of the caller that started this window. */
	public static BlockerActivityResult getParam(Activity aActivity, Intent aIntent) {
		BlockerActivityResult aResult = mResults.get(aIntent.getIntExtra(mBlockerIDKey, 0));
		return aResult != null ? aResult : new BlockerActivityResult();
	}

	/** Window side: releases the waiting caller; a second call does nothing more. */
	public static void finishBlockerActivity(BlockerActivityResult aResult) {
		if (aResult != null) {
			aResult.release();
		}
	}
}
