/*
 * Runs one XecureSmart call chosen in a spinner, using the xaddr, input and file fields. The
 * fields are read on the main thread. The call then runs on a new thread, and its returned string
 * is posted back to mResultTextView.
 */
package com.nortevia.xecure.ui.menu;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;

import java.io.File;

/**
 * Calls one XecureSmart method, as a page would, from a worker thread with what the user typed:
 * xaddr, an input text (plain text, envelope, subject DN, server certificate or upload address)
 * and a file path. What came back is shown below.
 */
public class XSSAPITestMenu extends Activity {
	/**
	 * Positions of the entries in the R.id.api_test_method spinner; callMethod switches on the
	 * selected position, so these must follow the spinner's item order.
	 */
	private static final int mMethodSign = 0;
	private static final int mMethodEnvelop = 1;
	private static final int mMethodDecrypt = 2;
	private static final int mMethodFileSign = 3;
	private static final int mMethodFileUpload = 4;
	private static final int mMethodInputVID = 5;
	private static final int mMethodRequestCert = 6;
	private static final int mMethodOpenSession = 7;

	private TextView mResultTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xss_api_test_menu);
		mResultTextView = (TextView) findViewById(R.id.api_test_result);

		Button aRunButton = (Button) findViewById(R.id.api_test_run);
		aRunButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onRunButtonClick(v);
			}
		});
	}

	private void onRunButtonClick(View v) {
		// All inputs are read here on the main thread, before the worker starts, because views are
		// only touched there.
		final int aMethod = ((Spinner) findViewById(R.id.api_test_method)).getSelectedItemPosition();
		final String aXaddr = ((EditText) findViewById(R.id.api_test_xaddr)).getText().toString();
		final String aInput = ((EditText) findViewById(R.id.api_test_input)).getText().toString();
		final String aFile = ((EditText) findViewById(R.id.api_test_file)).getText().toString();
		// Shows a running text until the worker posts the result.
		mResultTextView.setText(R.string.api_test_running);

		// The methods wait for their windows, which need the main thread.
		new Thread(new Runnable() {
			public void run() {
				final String aResult = callMethod(aMethod, aXaddr, aInput, aFile);
				// The result is set on the main thread, which owns mResultTextView.
				runOnUiThread(new Runnable() {
					public void run() {
						mResultTextView.setText(aResult);
					}
				});
			}
		}).start();
	}

	private String callMethod(int aMethod, String aXaddr, String aInput, String aFile) {
		XecureSmart aXecureSmart = XecureSmart.getInstance();
		switch (aMethod) {
		case mMethodSign:
			// Only xaddr and the input come from the screen; the other arguments are fixed.
			return aXecureSmart.signData(aXaddr, "sign", "", aInput, 0);
		case mMethodEnvelop:
			return aXecureSmart.envelopData(aXaddr, aInput);
		case mMethodDecrypt:
			return aXecureSmart.decryptData(aXaddr, aInput);
		case mMethodFileSign:
			// Also passes the directory of the file's absolute path; e.g. "/sdcard/a.txt" gives
			// "/sdcard", and a bare name is resolved against the working directory first.
			return aXecureSmart.fileSign(aXaddr, aFile, new File(aFile).getAbsoluteFile().getParent(), 0);
		case mMethodFileUpload:
			// The input is the upload address, e.g. http://127.0.0.1:8080/upload?id=1
			Uri aUri = Uri.parse(aInput);
			return aXecureSmart.fileUpload(aXaddr, aUri.getPath(), aUri.getQuery(), aUri.getHost(), aUri.getPort(), aFile, "", null);
		case mMethodInputVID:
			return aXecureSmart.inputVID();
		case mMethodRequestCert:
			return aXecureSmart.requestCertificate(aInput, XecureSmart.mDefaultMediaID);
		case mMethodOpenSession:
			return aXecureSmart.openSession(aXaddr, aInput);
		}
		// A position with no case leaves an empty result on screen.
		return "";
	}
}
