/*
 * Shows a progress screen while a file is signed on a background thread, then hands the sign
 * result back through the blocker result mechanism. onCreate reads the sign parameters from the
 * launching intent, builds the views and starts FileSignRunnable. That thread posts a start
 * message, and the UI thread answers it by spawning setProgressRunnable, which posts a progress
 * message every 200 ms until mStopProgressFlag is set. When fileSign returns, its string lands in
 * mResult, and a done or canceled message routes to finish(int), which raises the stop flag, packs
 * mResult into the reply intent and ends the activity.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.XSFileSign;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XSLog;

public class XecureSmartFileSign extends Activity {
	// Intent key
	public static final String mSessionIDKey = "session_id_key";
	public static final String mXaddrKey = "xaddr_key";
	public static final String mInFilePathKey = "infile_path_key";
	/**
	 * Read into mOutFilePath and passed as the output argument of fileSign.
	 */
	public static final String mOutDirKey = "out_dir_key";
	public static final String mSignOptionKey = "sign_option_key";
	public static final String mMediaIDKey = "media_id_key";
	public static final String mSubjectDNKey = "subject_dn_key";
	public static final String mPasswordKey = "password_key";
	/**
	 * Key under which finish(int) returns mResult, for both the done and the canceled outcome.
	 */
	public static final String mResultKey = "result_key";

	// Handler message status
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;
	/**
	 * Written by finish(int) on the UI thread and polled by setProgressRunnable; volatile so the
	 * polling thread sees the change and its loop ends.
	 */
	private volatile boolean mStopProgressFlag = false;

	private long mSessionID;
	private String mXaddr;
	private String mInFilePath;
	private String mOutFilePath;
	private int mSignOption;
	private int mMediaID;
	private String mSubjectDN;
	private byte[] mPassword;
	/**
	 * Overwritten by the sign thread with the string fileSign returns; this is what finish(int)
	 * sends back to the caller.
	 */
	private String mResult = "";
	private BlockerActivityResult mBlockerParam;

	// File sign object
	private XSFileSign mXSFileSign;

	// UI object
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;

	/**
	 * Created with the activity, so it runs view updates and finish calls on that thread; the
	 * worker threads only post message codes to it.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mStatusStartProgress:
				// The poller is spawned only after the sign thread has posted its start message.
				Thread statusThread = new Thread(new setProgressRunnable());
				statusThread.start();
				break;
			case mStatusOnProgress:
				// Status 1 or 2 picks the digest or save-file text; any other value leaves the
				// previous text, while name and percent are still refreshed.
				if (mXSFileSign.getProgressStatus() == 1) {
					mTextViewMsg.setText(R.string.file_sign_progress_make_digest);
				} else if (mXSFileSign.getProgressStatus() == 2) {
					mTextViewMsg.setText(R.string.file_sign_progress_save_file);
				}
				mTextViewFileName.setText(mXSFileSign.getFileName());
				int aPercent = mXSFileSign.getPercent();
				mProgressBar.setProgress(aPercent);
				// The bar's max is 100, so the percent is shown as is: 42 fills the bar to 42 and
				// shows "42%".
				mTextViewPercent.setText(String.valueOf(aPercent) + "%");
				break;
			case mStatusDone:
				// Both outcomes go through finish(int), so the poller is stopped and the result
				// intent is set in either case.
				finish(Activity.RESULT_OK);
				break;
			case mStatusCanceled:
				finish(Activity.RESULT_CANCELED);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_progress_dialog);

		Intent receivedIntent = getIntent();

		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		// -1 when the extra is absent; the value goes straight to the XSFileSign constructor.
		mSessionID = receivedIntent.getLongExtra(mSessionIDKey, -1);
		mXaddr = receivedIntent.getStringExtra(mXaddrKey);
		mInFilePath = receivedIntent.getStringExtra(mInFilePathKey);
		mOutFilePath = receivedIntent.getStringExtra(mOutDirKey);
		mSignOption = receivedIntent.getIntExtra(mSignOptionKey, 0);
		// Falls back to XecureSmart.mDefaultMediaID when the caller gives none.
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey,
				XecureSmart.mDefaultMediaID);
		mSubjectDN = receivedIntent.getStringExtra(mSubjectDNKey);
		mPassword = receivedIntent.getByteArrayExtra(mPasswordKey);

		mXSFileSign = new XSFileSign(mSessionID);
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
		// Max 100 matches the percent values drawn in the progress handler.
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTextViewFileName = (TextView) findViewById(R.id.file_progress_name);
		mTextViewPercent = (TextView) findViewById(R.id.file_progress_percent);
		mCancelButton = (Button) findViewById(R.id.file_progress_cancel_btn);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancelButtonClick(v);
			}
		});

		runFileSign();
	}

	/**
	 * Called from the handler on done or cancel. The stop flag goes up first so the poller stops
	 * posting; the reply carries mResult under mResultKey with the given code, and the blocker is
	 * released before the activity closes.
	 */
	public void finish(int activityResult) {
		mStopProgressFlag = true;
		Intent aIntent = new Intent(this, XecureSmartFileSign.class);
		aIntent.putExtra(mResultKey, mResult);
		mBlockerParam.setBlockerResult(activityResult, aIntent);
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	private void runFileSign() {
		Thread signThread = new Thread(new FileSignRunnable());
		signThread.start();
	}

	private void onCancelButtonClick(View v) {
		// Only asks XSFileSign to cancel; the screen closes later, when fileSign returns "CANCEL"
		// and the sign thread posts the canceled message.
		mXSFileSign.cancel();
	}

	// Runnable for file sign
	private class FileSignRunnable implements Runnable {
		@Override
		public void run() {
			// Posted before signing starts, so the handler starts the poller on the UI thread.
			mHandler.sendEmptyMessage(mStatusStartProgress);

			mResult = mXSFileSign.fileSign(mSignOption, mXaddr, mInFilePath,
					mOutFilePath, mMediaID, mSubjectDN, mPassword);

			// Only the exact string "CANCEL" counts as a cancel; any other returned string is
			// reported as done with RESULT_OK.
			if (mResult.equals("CANCEL")) {
				mHandler.sendEmptyMessage(mStatusCanceled);
			} else {
				mHandler.sendEmptyMessage(mStatusDone);
			}
		}
	}

	// Runnable for set progress
	private class setProgressRunnable implements Runnable {
		@Override
		public void run() {
			// Posts one progress message every 200 ms until finish(int) sets the stop flag; an
			// interrupt is logged and the loop goes on.
			while (true) {
				if (mStopProgressFlag) {
					break;
				}

				mHandler.sendEmptyMessage(mStatusOnProgress);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					XSLog.e("InterruptedException in progress");
				}
			}
		}
	}

}
