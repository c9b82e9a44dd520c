/*
 * Borrows the sign-certificate password layout, so it uses the same top_view, top_right_button and
 * password_edittext IDs. It returns the typed PIN under SignCertPasswordWindow's password key
 * without checking it.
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

/**
 * Asks for the PIN of a security token (request 90000) and returns it under
 * sign_cert_password_password_key. Back gives result 100, on which the caller goes back to the SD
 * card.
 */
public class PKCS11Password extends Activity {
	public static final int mPKCS11PasswordID = 90000;
	public static final int mResultForBack = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_password_window);

		((XTopView) findViewById(R.id.top_view)).setDescription(getString(R.string.pkcs11_password_desc));
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		String aPin = ((EditText) findViewById(R.id.password_edittext)).getText().toString();
		// An empty PIN keeps the window open and shows the nothing-typed message.
		if (aPin.length() == 0) {
			((XTopView) findViewById(R.id.top_view)).setDescription(getString(R.string.plugin_input_nothing));
			return;
		}
		Intent aResultIntent = new Intent();
		// getBytes uses the platform default charset, unlike InputPinWindow's explicit UTF-8.
		aResultIntent.putExtra(SignCertPasswordWindow.mPasswordKey, aPin.getBytes());
		setResult(RESULT_OK, aResultIntent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// This result code differs from RESULT_CANCELED, so the caller can tell Back apart from
		// other ways the window closes.
		setResult(mResultForBack);
		finish();
	}
}
