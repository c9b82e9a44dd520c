/*
 * Drives the certificate copy and cert share screens under Robolectric against a local
 * KSRelayServer, with KSPcCommand acting as the PC over a temporary directory. setUp starts the
 * relay, which accepts only the VID constant, and points the ks.relay and xcs.relay system
 * properties at its port; tearDown closes it and clears both properties. Each test builds
 * activities and presses their buttons. It then waits by polling while idling the main looper,
 * hands results back along the activity chain, and checks the message TBrowser shows and what
 * CertMgr then stores.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestCerts;
import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.certshare.ImportCertWithCertShare;
import com.nortevia.xecure.certshare.SelectExportCertListWithCertShare;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.XecureSmartCertMgrInputVIDWithXK;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.browser.XNavigator;
import com.selvetra.ks.relay.KSPcCommand;
import com.selvetra.ks.relay.KSRelayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** Copy from a PC (with a VID and the simple way) and cert share, against the relay stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CertCopyTest {
	/**
	 * The only VID the relay accepts; any other number, as in relayErrorsEndTheCopy, ends in the
	 * wrong-VID message.
	 */
	private static final String VID = "20250042";
	private KSRelayServer mRelay;
	/**
	 * Stands for the PC's disk: makePcCert writes the certificate and key here, and the cert share
	 * fetch writes into it.
	 */
	private File mPcDir;

	@Before
	public void setUp() throws Exception {
		// Allows ten sessions here; relayErrorsEndTheCopy restarts the relay with zero.
		startRelay(10);
		mPcDir = Files.createTempDirectory("pc").toFile();
		TestCerts.installTrust();
	}

	@After
	public void tearDown() throws Exception {
		mRelay.close();
		System.clearProperty("ks.relay");
		System.clearProperty("xcs.relay");
	}

	private void startRelay(int aMaxSessions) throws Exception {
		// Port 0 is passed and the actual port is read back with getPort; both properties then
		// carry that same address.
		mRelay = new KSRelayServer(0, aMaxSessions, Arrays.asList(VID));
		System.setProperty("ks.relay", "127.0.0.1:" + mRelay.getPort());
		System.setProperty("xcs.relay", "127.0.0.1:" + mRelay.getPort());
	}

	private static void waitFor(BooleanSupplier aCondition) throws InterruptedException {
		// Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
		// posted UI work runs; the last assert fails the test if the condition never held.
		for (int i = 0; i < 500 && !aCondition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aCondition.getAsBoolean());
	}

	/** The number the screen shows, once it shows one. */
	private static String shownNumber(Activity aActivity) throws InterruptedException {
		TextView aView = (TextView)aActivity.findViewById(R.id.cnum);
		// Waits until the text ends in eight digits, then keeps only the digits, so a label ending
		// ": 12345678" gives "12345678"; any other digits in the label would be kept too.
		waitFor(() -> aView.getText().toString().matches(".*\\d{8}"));
		return aView.getText().toString().replaceAll("\\D", "");
	}

	private static int resultOf(Activity aActivity) throws InterruptedException {
		// The screen must finish with RESULT_OK; the returned code is the extra under
		// "xecure_smart_result_key", or -1 when that extra is absent.
		waitFor(aActivity::isFinishing);
		ShadowActivity aShadow = shadowOf(aActivity);
		assertEquals(Activity.RESULT_OK, aShadow.getResultCode());
		return aShadow.getResultIntent().getIntExtra("xecure_smart_result_key", -1);
	}

	/** A user certificate and its encrypted key as files on the PC; returns the subject RDN. */
	private String makePcCert(String aCN) throws Exception {
		KeyPair aPair = TestCerts.newKeyPair();
		long aNow = System.currentTimeMillis();
		// Issued by the test CA, valid from a day ago to 365 days ahead; the key file is encrypted
		// with PASSWORD through CertMgr.encryptKey, so the same password opens it once copied.
		X509Certificate aCert = TestCerts.issue(TestCerts.ca(), "CN=" + aCN + ",OU=personal,O=testca,C=KR", aPair.getPublic(),
				null, new Date(aNow - 86400000L), new Date(aNow + 86400000L * 365), false);
		Files.write(new File(mPcDir, "signCert.der").toPath(), aCert.getEncoded());
		Files.write(new File(mPcDir, "signPri.key").toPath(), CertMgr.getInstance().encryptKey(aPair.getPrivate(), TestCerts.PASSWORD));
		return TestCerts.rdn(aCert);
	}

	private int pcPush(String aNumber) throws Exception {
		// The PC side pushes both files to the session named by the number the phone shows; the
		// tests expect 0 back.
		return KSPcCommand.run("push", aNumber, mPcDir + "/signCert.der", mPcDir + "/signPri.key");
	}

	/** The copy screen with a number: OK pressed, the PC pushes, the copy ends with its result. */
	private int copy(Activity aCopy) throws Exception {
		String aNumber = shownNumber(aCopy);
		// OK is pressed before the PC pushes, in the order a user would follow.
		aCopy.findViewById(R.id.top_right_button).performClick();
		assertEquals(0, pcPush(aNumber));
		return resultOf(aCopy);
	}

	/** From TBrowser's menu, the VID typed: browser, VID screen and the copy screen it started. */
	private static Activity[] copyFromMenu(String aVid) {
		// TBrowser's copy menu button starts the VID screen for a result, and that intent builds
		// it; the VID screen in turn starts the copy screen with the typed VID under mVidKey.
		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		((XNavigator)aBrowser.findViewById(R.id.xNavigator)).getCSMMenuCertCopyImgBtn().performClick();
		Intent aInputIntent = shadowOf(aBrowser).getNextStartedActivityForResult().intent;
		Activity aInput = Robolectric.buildActivity(XecureSmartCertMgrInputVID.class, aInputIntent).setup().get();
		((EditText)aInput.findViewById(R.id.vid_edittext)).setText(aVid);
		aInput.findViewById(R.id.top_right_button).performClick();
		Intent aCopyIntent = shadowOf(aInput).getNextStartedActivityForResult().intent;
		assertEquals(aVid, aCopyIntent.getStringExtra(XecureSmartCertMgrCopy.mVidKey));
		// The chain is returned from TBrowser to the copy screen, so shownMessage can walk it
		// backwards.
		return new Activity[] { aBrowser, aInput, Robolectric.buildActivity(XecureSmartCertMgrCopy.class, aCopyIntent).setup().get() };
	}

	/** Hands the copy's result back along the chain; the message TBrowser then shows. */
	private static String shownMessage(Activity[] aChain) throws InterruptedException {
		// From the last screen back to TBrowser, each finished child's result code and data go to
		// its parent through receiveResult with the child's own intent; TBrowser's reaction is
		// then read from the latest alert dialog.
		for (int i = aChain.length - 1; i > 0; i--) {
			waitFor(aChain[i]::isFinishing);
			ShadowActivity aShadow = shadowOf(aChain[i]);
			shadowOf(aChain[i - 1]).receiveResult(aChain[i].getIntent(), aShadow.getResultCode(), aShadow.getResultIntent());
		}
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String text(int aResID) {
		return XApplication.getContext().getString(aResID);
	}

	@Test
	public void copiesFromPcWithVid() throws Exception {
		String aSubjectRDN = makePcCert("복사사용자");
		Activity[] aChain = copyFromMenu(VID);
		// A finished VID copy ends with 2 here; TBrowser then shows the copy-ok message, and the
		// certificate and its key are found in media 101.
		assertEquals(2, copy(aChain[2]));
		assertEquals(text(R.string.xecure_smart_cert_mgr_copy_ok), shownMessage(aChain));
		assertTrue(CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).contains(aSubjectRDN));
		assertNotNull(CertMgr.getInstance().getPrivateKey(101, aSubjectRDN, TestCerts.PASSWORD));
	}

	@Test
	public void refusesEmptyVid() {
		// With no VID typed, OK starts nothing and the screen stays open.
		Activity aInput = Robolectric.buildActivity(XecureSmartCertMgrInputVID.class).setup().get();
		aInput.findViewById(R.id.top_right_button).performClick();
		assertNull(shadowOf(aInput).getNextStartedActivity());
		assertFalse(aInput.isFinishing());
	}

	@Test
	public void keypadScreenHandsVidOn() {
		Activity aInput = Robolectric.buildActivity(XecureSmartCertMgrInputVIDWithXK.class).setup().get();
		((EditText)aInput.findViewById(R.id.vid_edittext)).setText(VID);
		aInput.findViewById(R.id.top_right_button).performClick();
		// The keypad screen passes the typed VID on under the same mVidKey extra.
		assertEquals(VID, shadowOf(aInput).getNextStartedActivity().getStringExtra(XecureSmartCertMgrCopy.mVidKey));
	}

	@Test
	public void relayErrorsEndTheCopy() throws Exception {
		// An unknown VID, a relay allowing zero sessions and a closed relay each end the copy with
		// their own message.
		assertEquals(text(R.string.xecure_smart_cert_mgr_copy_wrong_vid), shownMessage(copyFromMenu("20259999")));
		mRelay.close();
		startRelay(0);
		assertEquals(text(R.string.xecure_smart_cert_mgr_copy_connection_done), shownMessage(copyFromMenu(VID)));
		mRelay.close();
		assertEquals(text(R.string.xecure_smart_cert_mgr_copy_network_error), shownMessage(copyFromMenu(VID)));
	}

	@Test
	public void copiesWithoutVid() throws Exception {
		String aSubjectRDN = makePcCert("간편사용자");
		// The simple copy is started from TBrowser's other menu button and needs no VID, so its
		// chain holds only two activities.
		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		((XNavigator)aBrowser.findViewById(R.id.xNavigator)).getCSMMenuCertCopySimpleImgBtn().performClick();
		Intent aIntent = shadowOf(aBrowser).getNextStartedActivityForResult().intent;
		Activity aCopy = Robolectric.buildActivity(XecureSmartCertMgrCopySimple.class, aIntent).setup().get();
		assertEquals(2, copy(aCopy));
		assertEquals(text(R.string.xecure_smart_cert_mgr_copy_ok), shownMessage(new Activity[] { aBrowser, aCopy }));
		assertTrue(CertMgr.getInstance().getCertTree(101, 2, 0, 5, "", null).contains(aSubjectRDN));
	}

	@Test
	public void sendsCertificateThroughCertShare() throws Exception {
		String aSubjectRDN = TestCerts.rdn(TestCerts.addUser(1401, "공유사용자", TestCerts.PASSWORD, 365));
		// The export list shows the one certificate of media 1401; picking it asks for the
		// password under request code 70510, and the password screen's result is fed back to the
		// list by hand.
		SelectExportCertListWithCertShare aList = Robolectric.buildActivity(SelectExportCertListWithCertShare.class).setup().get();
		ListView aListView = aList.getListView();
		shadowOf(aListView).populateItems();
		assertEquals(1, aListView.getCount());
		shadowOf(aListView).performItemClick(0);

		ShadowActivity.IntentForResult aStarted = shadowOf(aList).getNextStartedActivityForResult();
		assertEquals(70510, aStarted.requestCode);
		Activity aPassword = Robolectric.buildActivity(SignCertPasswordWindow.class, aStarted.intent).setup().get();
		((EditText)aPassword.findViewById(R.id.password_edittext)).setText(TestCerts.PASSWORD);
		aPassword.findViewById(R.id.top_right_button).performClick();
		assertTrue(aPassword.isFinishing());
		shadowOf(aList).receiveResult(aStarted.intent, shadowOf(aPassword).getResultCode(), shadowOf(aPassword).getResultIntent());
		// After the password, the list shows a number; the PC fetches into mPcDir with it, the
		// list ends with 22, and the fetched files equal CoreWrapper's raw export of that
		// certificate and key.
		assertEquals(0, KSPcCommand.run("fetch", shownNumber(aList), mPcDir.getPath()));
		assertEquals(22, resultOf(aList));
		assertArrayEquals(CoreWrapper.getExportRawSignCert(1401, aSubjectRDN), Files.readAllBytes(new File(mPcDir, "signCert.der").toPath()));
		assertArrayEquals(CoreWrapper.getExportRawSignKey(1401, aSubjectRDN), Files.readAllBytes(new File(mPcDir, "signPri.key").toPath()));
	}

	@Test
	public void takesCertificateThroughCertShare() throws Exception {
		String aSubjectRDN = makePcCert("받은사용자");
		// The import screen shows its number once started; the PC pushes to it, the screen ends
		// with 32, and the key then opens in media 101 with the PC's password.
		Activity aImport = Robolectric.buildActivity(ImportCertWithCertShare.class).setup().get();
		assertEquals(0, pcPush(shownNumber(aImport)));
		assertEquals(32, resultOf(aImport));
		assertNotNull(CertMgr.getInstance().getPrivateKey(101, aSubjectRDN, TestCerts.PASSWORD));
	}
}
