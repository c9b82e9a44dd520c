/*
 * Builds its screen in code and, on a click, asks SmartCertActivity to start a signing request for
 * the typed text under request code 5100. onActivityResult handles only that code: it reads the
 * result code and the signed bytes from the returned intent through a fresh SmartCertActivity and
 * shows them.
 */
package com.soltato.usim.smartcert3rd.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;
import com.soltato.usim.smartcert3rd.client.SmartCertActivity;

import java.nio.charset.StandardCharsets;

/**
 * Example of SmartCertActivity: the certificate app signs the typed text with a certificate of
 * the user's choice, and its answer (result code and signature) is shown.
 */
public class SmartCertSignExample extends Activity {
	public static final int mSignRequestCode = 5100;

	private EditText mPlainText;
	private TextView mResultText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout aLayout = new LinearLayout(this);
		aLayout.setOrientation(LinearLayout.VERTICAL);
		mPlainText = new EditText(this);
		mPlainText.setText("서명할 원문");
		Button aSignButton = new Button(this);
		aSignButton.setText("스마트인증으로 서명");
		mResultText = new TextView(this);
		// The add order fixes the child indices (text 0, button 1, result 2), which
		// SmartCertSignExampleTest reads by position.
		aLayout.addView(mPlainText);
		aLayout.addView(aSignButton);
		aLayout.addView(mResultText);
		setContentView(aLayout);

		aSignButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SmartCertActivity aSmartCert = new SmartCertActivity(SmartCertSignExample.this);
				aSmartCert.startSignData(mSignRequestCode, SmartCertSignType.SIGNED_DATA, SmartCertSignOption.SHA256,
						mPlainText.getText().toString().getBytes(StandardCharsets.UTF_8), "전자서명");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != mSignRequestCode) {
			return;
		}

		SmartCertActivity aSmartCert = new SmartCertActivity(this);
		// A null intent never reaches getResultCode, and a null result from it ends the same way,
		// with the failure message.
		SmartCertResult aResult = (data == null) ? null : aSmartCert.getResultCode(data);
		if (aResult == null) {
			mResultText.setText("서명 결과를 받지 못했습니다.");
			return;
		}
		byte[] aSignedData = aSmartCert.getSignedData(data);
		// A missing signature shows as 0 bytes instead of failing; for example, code 0 with no
		// payload reads "결과 코드 0, 서명 0 바이트".
		mResultText.setText("결과 코드 " + aResult.getResultCode() + ", 서명 "
				+ (aSignedData == null ? 0 : aSignedData.length) + " 바이트");
	}
}
