/*
 * Takes a PIN for one USIM certificate, whose position, bound SmartUsim, plain text and parsed row
 * all arrive as intent extras. With that PIN it logs in and asks the USIM for a Base64 signature.
 * Each failure only changes the description text, so the user can retry. Only a successful
 * signature sets RESULT_OK and finishes.
 */
package com.nortevia.xecure.usim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.consortium.smartusim.SmartUsim;
import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;

import java.nio.charset.StandardCharsets;

/**
 * Asks the PIN of the USIM certificate that SignCertSelectWindow chose ("Position" in the list,
 * "SmartUsim" the bound USIM), logs in with it and signs the plain text on the USIM. The Base64
 * CMS signature goes back as sign_usim_cert_result; a wrong PIN keeps the window open.
 */
public class UsimSignCertPasswordWindow extends Activity {
	public static final String mUsimSignCertResultKey = "sign_usim_cert_result";

	private SmartUsim mSmartUsim;
	private int mPosition;
	private String mPlainText;
	protected EditText mPinTextView;
	private XTopView mTopView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout comes from getLayoutID, so a subclass can swap it before the views below are
		// looked up.
		setContentView(getLayoutID());

		Intent receivedIntent = getIntent();
		mPosition = receivedIntent.getIntExtra("Position", 0);
		// The USIM is looked up through SmartUsimParcelable's in-process key.
		mSmartUsim = ((SmartUsimParcelable) receivedIntent.getParcelableExtra("SmartUsim")).getSmartUsim();
		mPlainText = receivedIntent.getStringExtra("sign_plain_text_data");
		String[] aCertData = receivedIntent.getStringArrayExtra("parsed_xdetail_data_key");

		mTopView = (XTopView) findViewById(R.id.top_view);
		// aCertData[1] is the subject CN in the list-row layout, shown before the PIN prompt.
		mTopView.setDescription(aCertData[1] + " - " + getString(R.string.usim_pin_desc));
		mPinTextView = (EditText) findViewById(R.id.pin_edittext);

		Button aOKButton = (Button) findViewById(R.id.pin_ok_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick();
			}
		});
	}

	protected int getLayoutID() {
		return R.layout.usim_sign_cert_password_window;
	}

	/** The PIN as typed. */
	protected String getPin() {
		return mPinTextView.getText().toString();
	}

	private void onOKButtonClick() {
		String aPin = getPin();
		// An empty PIN is rejected before the USIM is asked to log in.
		if (aPin.length() == 0) {
			mTopView.setDescription(getString(R.string.usim_pin_empty));
			return;
		}
		if (!mSmartUsim.login(aPin)) {
			// The vendor's result code of the failed login is appended to the message.
			mTopView.setDescription(getString(R.string.usim_pin_wrong) + " (" + mSmartUsim.getLastError().getResultCodeVendor() + ")");
			return;
		}

		// A null plain text is signed as zero bytes; the text is encoded as UTF-8.
		String aSignedData = mSmartUsim.getSignedDataBase64(mPosition,
				(mPlainText == null ? "" : mPlainText).getBytes(StandardCharsets.UTF_8));
		// Logs out before checking the result, so the session ends on a failed signature too.
		mSmartUsim.logout();
		if (aSignedData == null) {
			mTopView.setDescription(getString(R.string.usim_sign_fail));
			return;
		}

		Intent aIntent = new Intent();
		aIntent.putExtra(mUsimSignCertResultKey, aSignedData);
		// Only this path sets a result; leaving the window any other way keeps the default
		// RESULT_CANCELED.
		setResult(RESULT_OK, aIntent);
		finish();
	}
}
