/*
 * Shows a PIN field under a description built from the caller's certificate row, and on OK returns
 * the typed PIN. This window only collects the PIN and does not check it.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;

import java.nio.charset.StandardCharsets;

/**
 * Asks the PIN of the security token certificate that SignCertSelectWindow chose (request
 * 70600) and returns it as sign_cert_password_password_key (UTF-8 bytes). An empty PIN is refused.
 */
public class InputPinWindow extends Activity {
	public static final String mPasswordKey = "sign_cert_password_password_key";

	private EditText mPinTextView;
	private XTopView mTopView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_input_pin_window);

		// The key string equals SignCertPasswordWindow's selected certificate key; element 1 of
		// the row starts the description.
		String[] aCertData = getIntent().getStringArrayExtra("sign_cert_password_selected_cert_data_key");
		mTopView = (XTopView) findViewById(R.id.top_view);
		mTopView.setDescription(aCertData[1] + " - " + getString(R.string.input_pin_desc));
		mPinTextView = (EditText) findViewById(R.id.pin_edittext);

		Button aOKButton = (Button) findViewById(R.id.pin_ok_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick();
			}
		});
	}

	private void onOKButtonClick() {
		String aPin = mPinTextView.getText().toString();
		// If nothing was typed, the empty-PIN message replaces the description and the window
		// stays open with no result set.
		if (aPin.length() == 0) {
			mTopView.setDescription(getString(R.string.input_pin_empty));
			return;
		}

		Intent aIntent = new Intent();
		// The PIN is encoded as UTF-8 explicitly, so the caller gets the same bytes whatever the
		// default charset is.
		aIntent.putExtra(mPasswordKey, aPin.getBytes(StandardCharsets.UTF_8));
		setResult(RESULT_OK, aIntent);
		finish();
	}
}
