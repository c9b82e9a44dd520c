/*
 * Drives SmartCertSignExample under Robolectric: it types text, clicks sign and checks the started
 * request by its request code, action and extras. It then returns a cancelled result and expects
 * the failure message.
 */
package com.soltato.usim.smartcert3rd.example;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltato.usim.smartcert3rd.SmartCertSignType;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SmartCertSignExampleTest {
	@Test
	public void asksTheCertificateAppToSignAndReadsItsAnswer() {
		SmartCertSignExample aActivity = Robolectric.buildActivity(SmartCertSignExample.class).setup().get();
		// The layout built in code is child 0 of the content frame, and its own children are then
		// reached by index.
		LinearLayout aRoot = (LinearLayout) ((ViewGroup) aActivity.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) aRoot.getChildAt(0)).setText("이체 10000원");
		((Button) aRoot.getChildAt(1)).performClick();

		ShadowActivity.IntentForResult aRequest = shadowOf(aActivity).getNextStartedActivityForResult();
		assertEquals(SmartCertSignExample.mSignRequestCode, aRequest.requestCode);
		assertNotNull(aRequest.intent.getAction());
		boolean aHasText = false;
		boolean aHasType = false;
		// Extras are matched by value, not by key, so the test depends only on the text bytes and
		// the sign type being present.
		for (String aKey : aRequest.intent.getExtras().keySet()) {
			Object aValue = aRequest.intent.getExtras().get(aKey);
			aHasText |= aValue instanceof byte[] && Arrays.equals("이체 10000원".getBytes(StandardCharsets.UTF_8), (byte[]) aValue);
			// == works because CREATOR maps an ordinal back to the same enum constant, and an
			// extra that was never parcelled is that constant already.
			aHasType |= aValue == SmartCertSignType.SIGNED_DATA;
		}
		assertTrue(aHasText && aHasType);

		// The certificate app is not on this phone: the answer carries no result.
		shadowOf(aActivity).receiveResult(aRequest.intent, Activity.RESULT_CANCELED, new Intent());
		assertEquals("서명 결과를 받지 못했습니다.", ((TextView) aRoot.getChildAt(2)).getText().toString());
	}
}
