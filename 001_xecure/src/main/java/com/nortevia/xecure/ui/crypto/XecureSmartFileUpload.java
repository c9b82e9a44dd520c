/*
 * Shows a progress screen while a file is uploaded on a background thread, then returns the
 * upload's result string to the blocked caller. onCreate reads the upload parameters and an
 * optional cookie from the intent, builds the views and starts FileUploadRunnable. That thread
 * posts a start message, so the UI thread spawns a poller that posts a progress message every 200
 * ms. When uploadFile returns, a done or canceled message sets mIsCanceled, which stops the
 * poller, and calls finish(), which picks RESULT_OK or RESULT_CANCELED by whether mResult contains
 * "OK".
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
import com.nortevia.xecure.crypto.XSFileUpload;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XSLog;

public class XecureSmartFileUpload extends Activity {
	// Intent key
	public static final String mSessionIDKey = "session_id_key";
	public static final String mXaddrKey = "xaddr_key";
	public static final String mPathKey = "path_key";
	public static final String mQueryStringKey = "query_string_key";
	public static final String mHostNameKey = "host_name_key";
	public static final String mPortKey = "port_key";
	public static final String mInFilePathKey = "infile_path_key";
	public static final String mEncStringKey = "en_c_string_key";

	public static final String mResultKey = "result_key";
	/**
	 * Optional; when it is absent or empty, the upload runs without a cookie.
	 */
	public static final String mCookieKey = "cookie_key";

	// Handler message status
	private static final int mStatusStartProgress = 1;
	private static final int mStatusOnProgress = 2;
	private static final int mStatusDone = 3;
	private static final int mStatusCanceled = 4;
	
	/**
	 * Set on both the done and the canceled path; it is the poller's stop signal, volatile so the
	 * polling thread sees it.
	 */
	private volatile boolean mIsCanceled = false;
	private long mSessionID;
	private String mXaddr;
	private String mPath;
	private String mQueryString;
	private String mHostName;
	private int mPort;
	private String mInFilePath;
	private String mEncString;
	/**
	 * Stays null when no cookie extra is sent, which selects the uploadFile call without a cookie.
	 */
	private String mCookieString = null;
	/**
	 * Starts empty, so finish() finds no "OK" and reports RESULT_CANCELED if it runs before the
	 * upload has set a result.
	 */
	private String mResult = "";
	private BlockerActivityResult mBlockerParam;
	// File upload object
	private XSFileUpload mXSFileUpload;

	// UI object
	private TextView mTextViewMsg;
	private ProgressBar mProgressBar;
	private TextView mTextViewFileName;
	private TextView mTextViewPercent;
	private Button mCancelButton;

	/**
	 * Created with the activity, so view updates and finish() run on that thread; the worker
	 * threads only post message codes.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case mStatusStartProgress:
				Thread statusThread = new Thread(new setProgressRunnable());
				statusThread.start();
				break;
			case mStatusOnProgress:
				// Unlike file signing, the message text stays the fixed upload text set in
				// onCreate; only the name and the percent change.
				mTextViewFileName.setText(mXSFileUpload.getFileName());
				int aPercent = mXSFileUpload.getPercent();
				mProgressBar.setProgress(aPercent);
				mTextViewPercent.setText(String.valueOf(aPercent) + "%");
				break;
			case mStatusDone:
				// Raising the flag ends the poller at its next check, before the activity closes.
				mIsCanceled = true;
				finish();
				break;
			case mStatusCanceled:
				mIsCanceled = true;
				finish();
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

		mSessionID = receivedIntent.getLongExtra(mSessionIDKey, -1);
		mXaddr = receivedIntent.getStringExtra(mXaddrKey);
		mPath = receivedIntent.getStringExtra(mPathKey);
		mQueryString = receivedIntent.getStringExtra(mQueryStringKey);
		mHostName = receivedIntent.getStringExtra(mHostNameKey);
		// -1 when no port extra is given; passed unchanged to uploadFile.
		mPort = receivedIntent.getIntExtra(mPortKey, -1);
		mInFilePath = receivedIntent.getStringExtra(mInFilePathKey);
		mEncString = receivedIntent.getStringExtra(mEncStringKey);
		// If the read fails, mCookieString stays null, which selects the upload without a cookie.
		try {
			mCookieString = receivedIntent.getStringExtra(mCookieKey);
		} catch (Exception e) {
			XSLog.i("Cookie not Receive");
		}

		mXSFileUpload = new XSFileUpload(mSessionID);
		mTextViewMsg = (TextView) findViewById(R.id.file_progress_msg);
		mTextViewMsg.setText(R.string.file_upload_progress);
		mProgressBar = (ProgressBar) findViewById(R.id.file_progress_bar);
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

		runFileUpload();
	}

	@Override
	public void finish() {
		Intent aIntent = new Intent(this, XecureSmartFileUpload.class);
		aIntent.putExtra(mResultKey, mResult);

		if (mResult.contains("OK") == true) {
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		} else {
			mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		}
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		
		super.finish();
	}

	private void runFileUpload() {
		Thread uploadThread = new Thread(new FileUploadRunnable());
		uploadThread.start();
	}

	private void onCancelButtonClick(View v) {
		// Only requests a cancel; the screen closes once uploadFile returns and the thread posts
		// its outcome.
		mXSFileUpload.cancel();
	}

	// Runnable for file upload
	private class FileUploadRunnable implements Runnable {
		@Override
		public void run() {
			mHandler.sendEmptyMessage(mStatusStartProgress);

			// A null or empty cookie uses the shorter overload; both overloads get the same
			// trailing 0.
			if(mCookieString == null || "".equals(mCookieString)) {
				mResult = mXSFileUpload.uploadFile(mXaddr, mPath, mQueryString,
					mHostName, mPort, mInFilePath, mEncString, 0);
			} else { // Cookie 를 받았을 경우 
				mResult = mXSFileUpload.uploadFile(mXaddr, mPath, mQueryString,
						mHostName, mPort, mInFilePath, mEncString, mCookieString, 0);
			}

			// Uses the same substring test as finish(), so the message posted here and the result
			// code chosen there agree.
			if (mResult.contains("OK") == true) {
				mHandler.sendEmptyMessage(mStatusDone);
			} else {
				mHandler.sendEmptyMessage(mStatusCanceled);
			}
		}
	}

	// Runnable for set progress
	private class setProgressRunnable implements Runnable {
		public void run() {
			// Polls every 200 ms until mIsCanceled is set; an interrupt is logged and polling goes
			// on.
			while (true) {
				if (mIsCanceled)
					break;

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
