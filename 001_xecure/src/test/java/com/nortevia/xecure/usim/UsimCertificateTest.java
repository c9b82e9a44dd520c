/*
 * Runs the USIM certificate flow against a UsimCertDevice installed in the test application with
 * PIN 123456 and two certificates issued by the test CA. setUp binds SmartUsim to the device and
 * records each callback in mEvents. usimRows converts the bound device's certificates into
 * XDetailData rows through UsimUtil, and the window tests build their intents from those rows.
 * Windows are driven by setting the PIN field and pressing OK. A returned CMS signature is checked
 * with Bouncy Castle.
 */
package com.nortevia.xecure.usim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.consortium.smartusim.SmartUsim;
import com.nortevia.sample.R;
import com.nortevia.xecure.TestCerts;
import com.nortevia.xecure.ui.crypto.InputPinWindow;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;
import com.soltato.usim.device.UsimCertDevice;

import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UsimCertificateTest {
	private final ArrayList<Integer> mEvents = new ArrayList<Integer>();
	/**
	 * Index i holds the certificate whose common name ends in i, so row 1 and mCerts[1] describe
	 * the same certificate.
	 */
	private final X509Certificate[] mCerts = new X509Certificate[2];
	private SmartUsim mSmartUsim;

	@Before
	public void setUp() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		UsimCertDevice aDevice = new UsimCertDevice("123456");
		long aNow = System.currentTimeMillis();
		for (int i = 0; i < mCerts.length; i++) {
			KeyPair aPair = TestCerts.newKeyPair();
			// Each certificate has its own key pair and is valid from one day (86400000 ms) before
			// now to 365 days after, so both are current whenever the test runs.
			mCerts[i] = TestCerts.issue(TestCerts.ca(), "CN=유심" + i + ",OU=personal,O=testca,C=KR", aPair.getPublic(), null,
					new Date(aNow - 86400000L), new Date(aNow + 365 * 86400000L), false);
			aDevice.addCertificate(mCerts[i], aPair.getPrivate());
		}
		UsimCertDevice.install(RuntimeEnvironment.getApplication(), aDevice);

		Activity aHost = Robolectric.buildActivity(Activity.class).setup().get();
		// Event and result code are packed into one number as event times 10000 plus the code.
		// Event 1 with result 0 is stored as 10000, which the listing test expects as the only
		// entry after binding.
		mSmartUsim = SmartUsim.getInstance(aHost, (aEvent, aResult) -> mEvents.add(aEvent * 10000 + aResult.getResultCode()),
				"www.vendor.example", "cpCode", 2);
		mSmartUsim.bindService("127.0.0.1", 0);
		// Idling the main looper delivers whatever the binding posted, so the bind event is
		// already recorded when a test starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ArrayList<XDetailData> usimRows() {
		// The SmartUsim is registered with UsimUtil before the conversion, which is passed nothing
		// but the certificate count.
		UsimUtil.setUsim(mSmartUsim);
		return XDetailDataParser.parse(UsimUtil.ConvertDreamCertToXS(mSmartUsim.getCertCount()), 4, 901);
	}

	@Test
	public void listsTheCertificatesOfTheBoundUsim() {
		assertEquals(Arrays.asList(10000), mEvents);
		assertTrue(mSmartUsim.isPossibleService());
		ArrayList<XDetailData> aRows = usimRows();
		assertEquals(2, aRows.size());
		// In a row, value 1 is the common name and value 2 the subject RDN.
		assertEquals("유심1", aRows.get(1).getValue(1));
		assertEquals(TestCerts.rdn(mCerts[1]), aRows.get(1).getValue(2));
	}

	@Test
	public void passwordWindowSignsOnTheUsimOnlyWithTheRightPin() throws Exception {
		Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), UsimSignCertPasswordWindow.class)
				.putExtra("Position", 1).putExtra("SmartUsim", new SmartUsimParcelable(mSmartUsim))
				.putExtra("call_mode_key", "call_mode_renew").putExtra("sign_plain_text_data", "이체 확인")
				.putExtra("parsed_xdetail_data_key", usimRows().get(1).getValueArray());
		UsimSignCertPasswordWindow aWindow = Robolectric.buildActivity(UsimSignCertPasswordWindow.class, aIntent).setup().get();
		EditText aPin = (EditText) aWindow.findViewById(R.id.pin_edittext);

		aPin.setText("654321");
		aWindow.findViewById(R.id.pin_ok_button).performClick();
		// A wrong PIN leaves the window open with no result intent, so the caller gets nothing
		// until the right PIN is typed.
		assertFalse(aWindow.isFinishing());
		assertNull(shadowOf(aWindow).getResultIntent());

		aPin.setText("123456");
		aWindow.findViewById(R.id.pin_ok_button).performClick();
		assertTrue(aWindow.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aWindow).getResultCode());
		// The result is Base64 of a CMS SignedData. Its first signer verifies with mCerts[1] and
		// not with mCerts[0], which shows that Position 1 chose the second certificate's key. The
		// signed content is the intent's plain text in UTF-8.
		CMSSignedData aSigned = new CMSSignedData(Base64.getDecoder().decode(
				shadowOf(aWindow).getResultIntent().getStringExtra("sign_usim_cert_result")));
		assertTrue(aSigned.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(mCerts[1])));
		assertFalse(aSigned.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(mCerts[0])));
		assertEquals("이체 확인", new String((byte[]) aSigned.getSignedContent().getContent(), StandardCharsets.UTF_8));
	}

	@Test
	public void inputPinWindowReturnsThePinAndRefusesAnEmptyOne() {
		Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), InputPinWindow.class)
				.putExtra("sign_cert_password_selected_cert_data_key", usimRows().get(0).getValueArray()).putExtra("sign_cert_index", 1);
		InputPinWindow aWindow = Robolectric.buildActivity(InputPinWindow.class, aIntent).setup().get();

		aWindow.findViewById(R.id.pin_ok_button).performClick();
		// With the PIN field empty, OK does not finish the window.
		assertFalse(aWindow.isFinishing());

		((EditText) aWindow.findViewById(R.id.pin_edittext)).setText("0000");
		aWindow.findViewById(R.id.pin_ok_button).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(aWindow).getResultCode());
		// The PIN comes back as its UTF-8 bytes, not as a string.
		assertArrayEquals("0000".getBytes(StandardCharsets.UTF_8),
				shadowOf(aWindow).getResultIntent().getByteArrayExtra("sign_cert_password_password_key"));
	}
}
