/*
 * Drives XecureSmart's public calls end to end under Robolectric. Each call runs on the single
 * mPage thread, as a page would make it, and blocks there. Meanwhile the test thread plays the
 * main looper: it picks up the windows the call starts, fills them in and hands their results back
 * to their parents. Signatures, envelopes and CSRs that come back are checked with Bouncy Castle
 * against certificates made by TestCerts. Before each test the store folders are prepared and the
 * test root and CA are installed.
 */
package com.nortevia.xecure;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.standin.upload.FileUploadServer;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.XSFileSign;
import com.nortevia.xecure.keypad.RequestCertificateWithXK;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.ui.crypto.*;
import com.nortevia.xecure.ui.menu.XSSAPITestMenu;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;
import com.soltato.usim.device.UsimCertDevice;

import kr.or.kftc.smartcard.SecurityToken;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** XecureSmart's calls made as a page makes them, on their own thread, with their windows driven as a user would. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XecureSmartTest {
	/**
	 * Non-ASCII text, so each content check also proves the UTF-8 round trip.
	 */
	private static final String TEXT = "100원 이체 확인";
	/**
	 * A single thread, so page calls run one at a time; a later page() call waits until the
	 * earlier one has returned.
	 */
	private final ExecutorService mPage = Executors.newSingleThreadExecutor();
	/**
	 * The same singleton serves every test, and setUp does not reset it.
	 */
	private final XecureSmart mXecureSmart = XecureSmart.getInstance();
	private File mDir;
	/**
	 * Set by child() and read by returnTo(), which must follow its matching child() call.
	 */
	private Intent mChildIntent;

	@Before
	public void setUp() throws Exception {
		// Passing false skips loading the saved settings, so EnvironmentConfig keeps its current
		// static values.
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		TestCerts.installTrust();
		mDir = Files.createTempDirectory("xsmart").toFile();
	}

	@After
	public void tearDown() {
		// shutdownNow interrupts a page call still blocked on a window that a failed test left
		// open.
		mPage.shutdownNow();
	}

	private Future<String> page(Callable<String> aCall) {
		return mPage.submit(aCall);
	}

	/** The window that the page's call opened, started as Android would start it. */
	private <T extends Activity> ActivityController<T> window(Class<T> aClass) throws Exception {
		// Up to 1000 tries. Each try idles the main looper so the call's posted startActivity
		// runs, then takes the next intent the application started.
		for (int i = 0; i < 1000; i++) {
			ShadowLooper.idleMainLooper();
			Intent aIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			// An intent of another class is dropped and the loop tries again at once; only an
			// empty queue waits 10 ms.
			if (aIntent != null && aIntent.getComponent().getClassName().equals(aClass.getName()))
				return Robolectric.buildActivity(aClass, aIntent).setup();
			if (aIntent == null)
				Thread.sleep(10);
		}
		throw new AssertionError("no " + aClass.getSimpleName());
	}

	private String result(Future<String> aFuture) throws Exception {
		// Polls for up to 3000 rounds of 10 ms, idling the main looper between rounds. The windows
		// finish their work through main-thread messages, and those run only when the looper is
		// idled here.
		for (int i = 0; i < 3000; i++) {
			ShadowLooper.idleMainLooper();
			try {
				return aFuture.get(10, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// the window is still working
			}
		}
		throw new AssertionError("no result");
	}

	/** The window that aParent started for a result. */
	private Activity child(Activity aParent, Class<? extends Activity> aClass) {
		// Consumes the next activity that aParent started for a result. The class is asserted, so
		// a wrong window fails here rather than later.
		mChildIntent = shadowOf(aParent).getNextStartedActivityForResult().intent;
		assertEquals(aClass.getName(), mChildIntent.getComponent().getClassName());
		return Robolectric.buildActivity(aClass, mChildIntent).setup().get();
	}

	/** Hands the finished child's result to aParent, as Android does. */
	private void returnTo(Activity aParent, Activity aChild) {
		assertTrue(aChild.isFinishing());
		// receiveResult calls aParent's onActivityResult with the child's result code and data, as
		// if the child had just returned.
		shadowOf(aParent).receiveResult(mChildIntent, shadowOf(aChild).getResultCode(), shadowOf(aChild).getResultIntent());
	}

	/**
	 * The password step shared by decrypt and file sign: take the basic password window the select
	 * window started, type the password, confirm and return.
	 */
	private void password(Activity aSelect, String aPassword) {
		Activity aWindow = child(aSelect, SignCertPasswordWindow.class);
		type(aWindow, R.id.password_edittext, aPassword);
		ok(aWindow);
		returnTo(aSelect, aWindow);
	}

	private static void type(Activity aActivity, int aID, String aText) {
		((EditText) aActivity.findViewById(aID)).setText(aText);
	}

	private static void ok(Activity aActivity) {
		aActivity.findViewById(R.id.top_right_button).performClick();
	}

	private static String description(Activity aActivity) {
		// The message line is the second child of top_view; the wrong-password feedback is read
		// from here.
		return ((TextView) ((ViewGroup) aActivity.findViewById(R.id.top_view)).getChildAt(1)).getText().toString();
	}

	/** Chooses a media in the spinner and then the certificate at aPosition of the list. */
	private static ListView pick(Activity aSelect, int aMedia, int aPosition) {
		((Spinner) aSelect.findViewById(R.id.select_media)).setSelection(aMedia);
		// Lets the spinner's selection callback run, so the list is refilled for that media before
		// it is read.
		ShadowLooper.idleMainLooper();
		ListView aList = (ListView) aSelect.findViewById(android.R.id.list);
		// With -1 only the media is chosen. Otherwise the list's click listener fires with a row
		// the adapter builds.
		if (aPosition >= 0)
			aList.performItemClick(aList.getAdapter().getView(aPosition, null, aList), aPosition, aPosition);
		return aList;
	}

	private static CMSSignedData verified(String aBase64, X509Certificate aCert) throws Exception {
		CMSSignedData aSigned = new CMSSignedData(Base64.decode(aBase64, Base64.DEFAULT));
		// Only the first signer is checked, and the assertion fails unless its signature matches
		// aCert's key.
		SignerInformation aSigner = aSigned.getSignerInfos().getSigners().iterator().next();
		assertTrue(aSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().build(aCert)));
		return aSigned;
	}

	private static String content(CMSSignedData aSigned) {
		// The signature must carry its content. A detached one has no signed content, and this
		// line would throw.
		return new String((byte[]) aSigned.getSignedContent().getContent(), StandardCharsets.UTF_8);
	}

	@Test
	public void signsThePageTextWithTheChosenCertificateOfEitherMedia() throws Exception {
		// The test chooses media aMedia[i] by spinner position i.
		int[] aMedia = { 101, 1401 };
		for (int i = 0; i < aMedia.length; i++) {
			X509Certificate aCert = TestCerts.addUser(aMedia[i], "서명" + i, TestCerts.PASSWORD, 365);
			Future<String> aResult = page(() -> mXecureSmart.signData("xaddr", "sign", "", TEXT, 0));
			Activity aSelect = window(SignCertSelectWindow.class).get();
			pick(aSelect, i, 0);
			Activity aWindow = child(aSelect, SignCertPasswordWindow.class);
			// A wrong password must keep the window open with the incorrect-password message; the
			// right password then signs.
			type(aWindow, R.id.password_edittext, "Wrong!pass12");
			ok(aWindow);
			assertFalse(aWindow.isFinishing());
			assertEquals("인증서 비밀번호가 올바르지 않습니다.", description(aWindow));
			type(aWindow, R.id.password_edittext, TestCerts.PASSWORD);
			ok(aWindow);
			returnTo(aSelect, aWindow);
			// Checks that the signature verifies under this round's certificate and that the
			// signed content is TEXT.
			assertEquals(TEXT, content(verified(result(aResult), aCert)));
		}
	}

	/** Whatever keypad and encryption the settings screen saves, the right password signs. */
	@Test
	@SuppressWarnings("unchecked")
	public void theRightPasswordSignsUnderEveryKeypadTheSettingsSave() throws Exception {
		X509Certificate aCert = TestCerts.addUser(101, "설정", TestCerts.PASSWORD, 365);
		Activity aConfig = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		// The settings layout is reached by child index: the content view, its first child, then
		// that child's first child.
		ViewGroup aRoot = (ViewGroup) ((ViewGroup) ((ViewGroup) aConfig.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		// Keypad radio buttons: 2 Xecure keypad (full view), 1 TransKey, 0 basic; boxes 4 and 5 their encryption.
		int[] aKeypads = { 2, 1, 0 };
		// Parallel to aKeypads: the password window each keypad choice must open.
		Class[] aWindows = { SignCertPasswordWindowWithXK.class, SignCertPasswordWindowWithTransKey.class, SignCertPasswordWindow.class };
		try {
			for (int i = 0; i < aKeypads.length; i++) {
				((ViewGroup) aRoot.getChildAt(1)).getChildAt(aKeypads[i]).performClick();
				for (int aBox = 4; aBox <= 5; aBox++) {
					CheckBox aEncryption = (CheckBox) aRoot.getChildAt(aBox);
					// An encryption box is ticked only where the chosen keypad leaves it enabled
					// and it is still off, so a click never turns one off.
					if (aEncryption.isEnabled() && !aEncryption.isChecked())
						aEncryption.performClick();
				}
				Future<String> aResult = page(() -> mXecureSmart.signData("xaddr", "sign", "", TEXT, 0));
				Activity aSelect = window(SignCertSelectWindow.class).get();
				pick(aSelect, 0, 0);
				Activity aWindow = child(aSelect, aWindows[i]);
				type(aWindow, R.id.password_edittext, TestCerts.PASSWORD);
				ok(aWindow);
				returnTo(aSelect, aWindow);
				assertEquals(TEXT, content(verified(result(aResult), aCert)));
			}
		} finally {
			// The clicks changed EnvironmentConfig's static flags, which outlive this test in the
			// JVM. The finally block sets them back to the basic keypad without encryption, even
			// after a failed assertion.
			EnvironmentConfig.mBasicKeyUsage = true;
			EnvironmentConfig.mMTransKeyUsage = EnvironmentConfig.mXecureKeypadFullViewUsage = false;
			EnvironmentConfig.mMTransKeyEncryptionUsage = EnvironmentConfig.mXecureKeypadEncryptionUsage = false;
		}
	}

	@Test
	public void renewSignsWithTheOldPassword() throws Exception {
		// The certificate has ten days left, and "renew" mode opens the change-password window
		// instead of the password window.
		X509Certificate aCert = TestCerts.addUser(101, "갱신", TestCerts.PASSWORD, 10);
		Future<String> aResult = page(() -> mXecureSmart.signData("xaddr", "renew", "", TEXT, 0));
		Activity aSelect = window(SignCertSelectWindow.class).get();
		pick(aSelect, 0, 0);
		Activity aChange = child(aSelect, XecureSmartChangePassword.class);
		type(aChange, R.id.password_edittext, TestCerts.PASSWORD);
		// The new password must pass XUtil's new-password rules. This one has 12 characters,
		// letters, digits and "!", and no three equal or consecutive characters in a row.
		type(aChange, R.id.new_password_edittext, "Renew!9x7z5q");
		type(aChange, R.id.new_password_confirm_edittext, "Renew!9x7z5q");
		ok(aChange);
		returnTo(aSelect, aChange);
		// The result must still verify under aCert.
		assertEquals(TEXT, content(verified(result(aResult), aCert)));
	}

	@Test
	public void listsUsimAndICCardCertificatesAndSignsAndEnvelopesOnTheICCard() throws Exception {
		KeyPair aPair = TestCerts.newKeyPair();
		Date aNow = new Date();
		// One key pair and one certificate go into both the UsimCertDevice and the SecurityToken,
		// so either medium's signature verifies under aUsimCert.
		X509Certificate aUsimCert = TestCerts.issue(TestCerts.ca(), "CN=유심,OU=personal,O=testca,C=KR", aPair.getPublic(), null,
				aNow, new Date(aNow.getTime() + 86400000L), false);
		UsimCertDevice aUsim = new UsimCertDevice("123456");
		aUsim.addCertificate(aUsimCert, aPair.getPrivate());
		UsimCertDevice.install(RuntimeEnvironment.getApplication(), aUsim);
		SecurityToken aToken = new SecurityToken("1234");
		aToken.addCertificate(aUsimCert, aPair.getPrivate());
		// Reports NFC hardware, the NFC system feature and an enabled default adapter.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);

		Future<String> aResult = page(() -> mXecureSmart.signData("xaddr", "sign", "", TEXT, 0));
		ActivityController<SignCertSelectWindow> aController = window(SignCertSelectWindow.class);
		Activity aSelect = aController.get();
		// Spinner position 2 must list exactly one certificate, the one put on the UsimCertDevice.
		// Passing -1 only reads the list.
		assertEquals(1, pick(aSelect, 2, -1).getAdapter().getCount());

		ListView aList = pick(aSelect, 3, -1);
		// The card is delivered through onNewIntent with EXTRA_TAG, the way Android hands a
		// touched tag to the foreground activity.
		aController.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, aToken.touch()));
		assertEquals(1, aList.getAdapter().getCount());
		aList.performItemClick(aList.getAdapter().getView(0, null, aList), 0, 0);
		// The IC card asks for the PIN given to SecurityToken rather than a certificate password.
		Activity aPin = child(aSelect, InputPinWindow.class);
		type(aPin, R.id.pin_edittext, "1234");
		aPin.findViewById(R.id.pin_ok_button).performClick();
		returnTo(aSelect, aPin);
		assertEquals(TEXT, content(verified(result(aResult), aUsimCert)));

		// Envelope mode lists no USIM: the IC card takes its place in the spinner, and its list is the one clicked.
		Future<String> aEnveloped = page(() -> mXecureSmart.envelopData("xaddr", TEXT));
		aController = window(SignCertSelectWindow.class);
		aList = pick(aController.get(), 2, -1);
		aController.newIntent(new Intent().putExtra(NfcAdapter.EXTRA_TAG, aToken.touch()));
		aList.performItemClick(aList.getAdapter().getView(0, null, aList), 0, 0);
		aPin = child(aController.get(), InputPinWindow.class);
		type(aPin, R.id.pin_edittext, "1234");
		aPin.findViewById(R.id.pin_ok_button).performClick();
		returnTo(aController.get(), aPin);
		// The first recipient's content is decrypted with the private key behind the IC card's
		// certificate, closing the round trip.
		RecipientInformation aRecipient = new CMSEnvelopedData(Base64.decode(result(aEnveloped), Base64.DEFAULT)).getRecipientInfos().getRecipients().iterator().next();
		assertEquals(TEXT, new String(aRecipient.getContent(new JceKeyTransEnvelopedRecipient(aPair.getPrivate())), StandardCharsets.UTF_8));
	}

	@Test
	public void envelopesToTheChosenCertificateAndDecryptsBack() throws Exception {
		TestCerts.addUser(101, "봉투", TestCerts.PASSWORD, 365);
		Future<String> aCanceled = page(() -> mXecureSmart.envelopData("xaddr", TEXT));
		// Backing out of the select window cancels, and the call returns an empty string.
		window(SignCertSelectWindow.class).get().onBackPressed();
		assertEquals("", result(aCanceled));

		Future<String> aEnveloped = page(() -> mXecureSmart.envelopData("xaddr", TEXT));
		// Enveloping needs only the recipient's certificate, so no password window follows the
		// pick.
		pick(window(SignCertSelectWindow.class).get(), 0, 0);
		String aEnvelope = result(aEnveloped);

		// Decrypting uses the certificate's private key, so this time the password window is
		// driven.
		Future<String> aDecrypted = page(() -> mXecureSmart.decryptData("xaddr", aEnvelope));
		Activity aSelect = window(SignCertSelectWindow.class).get();
		pick(aSelect, 0, 0);
		password(aSelect, TestCerts.PASSWORD);
		assertEquals(TEXT, result(aDecrypted));
	}

	@Test
	public void signsAFileWithProgressIntoTheOutputFolder() throws Exception {
		X509Certificate aCert = TestCerts.addUser(101, "파일", TestCerts.PASSWORD, 365);
		File aFile = new File(mDir, "계약서.txt");
		Files.write(aFile.toPath(), TEXT.getBytes(StandardCharsets.UTF_8));
		Future<String> aResult = page(() -> mXecureSmart.fileSign("xaddr", aFile.getPath(), mDir.getPath(), 0));
		Activity aSelect = window(SignCertSelectWindow.class).get();
		pick(aSelect, 0, 0);
		password(aSelect, TestCerts.PASSWORD);
		// The progress window must be started; the test only waits for it and does not touch it.
		window(XecureSmartFileSign.class);
		File aSigned = new File(result(aResult));
		// The signed file takes the input's name plus ".sig", in the output folder given.
		assertEquals(new File(mDir, "계약서.txt.sig"), aSigned);
		// The file holds the raw signature, so it is Base64-encoded to reuse verified().
		assertEquals(TEXT, content(verified(Base64.encodeToString(Files.readAllBytes(aSigned.toPath()), 0), aCert)));
	}

	@Test
	public void fileSignReportsItsStepsAndStopsOnCancel() throws Exception {
		String aSubject = TestCerts.rdn(TestCerts.addUser(101, "진행", TestCerts.PASSWORD, 365));
		File aFile = new File(mDir, "a.bin");
		Files.write(aFile.toPath(), new byte[100000]);
		File aSigned = new File(mDir, "a.bin.sig");
		// XSFileSign is called directly, without any window. cancel() before fileSign must give
		// "CANCEL" and leave no .sig file.
		XSFileSign aSign = new XSFileSign(1);
		aSign.cancel();
		assertEquals("CANCEL", aSign.fileSign(0, "x", aFile.getPath(), mDir.getPath(), 101, aSubject, TestCerts.PASSWORD.getBytes()));
		assertFalse(aSigned.exists());
		// A wrong password must give a string starting with "ERROR:", not an exception.
		assertTrue(new XSFileSign(1).fileSign(0, "x", aFile.getPath(), mDir.getPath(), 101, aSubject, "Wrong!pass12".getBytes()).startsWith("ERROR:"));

		// A new instance for the full run; the cancelled one is not reused.
		aSign = new XSFileSign(1);
		assertEquals(aSigned.getAbsolutePath(), aSign.fileSign(0, "x", aFile.getPath(), mDir.getPath(), 101, aSubject, TestCerts.PASSWORD.getBytes()));
		// After success the progress must read status 2, 100 percent and the bare file name.
		assertEquals(2, aSign.getProgressStatus());
		assertEquals(100, aSign.getPercent());
		assertEquals("a.bin", aSign.getFileName());
	}

	@Test
	public void uploadsAFileWholeAndCancelsOne() throws Exception {
		File aStore = new File(mDir, "store");
		FileUploadServer aServer = new FileUploadServer(aStore);
		int aPort = aServer.start();
		File aFile = new File(mDir, "up.bin");
		byte[] aData = new byte[300000];
		// The bytes are seeded random, so they are repeatable, and a partial or shifted copy
		// cannot match by accident.
		new java.util.Random(1).nextBytes(aData);
		Files.write(aFile.toPath(), aData);
		// The upload carries the page's latest session.
		String aServerCert = Base64.encodeToString(TestCerts.addUser(1401, "upload.example", TestCerts.PASSWORD, 365).getEncoded(), 0);
		result(page(() -> mXecureSmart.openSession("upload", aServerCert)));
		String aLatest = result(page(() -> mXecureSmart.openSession("upload", aServerCert)));
		try {
			Future<String> aResult = page(() -> mXecureSmart.fileUpload("upload", "/upload", "id=1", "127.0.0.1", aPort, aFile.getPath(), "enc", "a=b"));
			assertEquals(Long.parseLong(aLatest), window(XecureSmartFileUpload.class).get().getIntent().getLongExtra(XecureSmartFileUpload.mSessionIDKey, -1));
			assertEquals("OK", result(aResult));
			// The stored file must equal every byte sent.
			assertArrayEquals(aData, Files.readAllBytes(new File(aStore, "up.bin").toPath()));
		} finally {
			aServer.stop();
		}

		// A server that never reads: the upload waits on the network until it is cancelled.
		Files.write(aFile.toPath(), new byte[32 << 20]);
		// Port 0 takes any free port, with a backlog of 1. The socket never accepts, so 32 MiB can
		// never be delivered.
		try (ServerSocket aSilent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			Future<String> aResult = page(() -> mXecureSmart.fileUpload("xaddr", "/upload", "", "127.0.0.1", aSilent.getLocalPort(), aFile.getPath(), "enc", null));
			Activity aUpload = window(XecureSmartFileUpload.class).get();
			aUpload.findViewById(R.id.file_progress_cancel_btn).performClick();
			// Cancel makes the call return an empty string.
			assertEquals("", result(aResult));
		} finally {
			// The 32 MiB file is removed even when an assertion fails.
			aFile.delete();
		}
	}

	@Test
	public void returnsTheTypedVIDAndRefusesAnEmptyOne() throws Exception {
		Future<String> aResult = page(() -> mXecureSmart.inputVID());
		Activity aInput = window(XecureSmartInputVID.class).get();
		// OK with an empty field must leave the window open.
		ok(aInput);
		assertFalse(aInput.isFinishing());
		type(aInput, R.id.vid_edittext, "12345678");
		ok(aInput);
		assertEquals("12345678", result(aResult));
	}

	@Test
	public void requestsACertificateForANewKeyPair() throws Exception {
		Future<String> aResult = page(() -> mXecureSmart.requestCertificate("CN=신청,OU=personal,O=testca,C=KR", 1401));
		Activity aRequest = window(RequestCertificateWithXK.class).get();
		type(aRequest, R.id.password_edittext, TestCerts.PASSWORD);
		// A confirmation that differs must keep the window open; the matching one then finishes
		// it.
		type(aRequest, R.id.password_confirm_edittext, "Other!pass12");
		ok(aRequest);
		assertFalse(aRequest.isFinishing());
		type(aRequest, R.id.password_confirm_edittext, TestCerts.PASSWORD);
		ok(aRequest);
		PKCS10CertificationRequest aCSR = new PKCS10CertificationRequest(Base64.decode(result(aResult), Base64.DEFAULT));
		// The CSR must be signed by the key it carries, and its subject must come back as the DN
		// requested.
		assertTrue(aCSR.isSignatureValid(new JcaContentVerifierProviderBuilder().build(new JcaPKCS10CertificationRequest(aCSR).getPublicKey())));
		assertEquals("CN=신청,OU=personal,O=testca,C=KR", CertMgr.getRDN(new javax.security.auth.x500.X500Principal(aCSR.getSubject().getEncoded())));
	}

	@Test
	public void aServerCertificateThatDoesNotVerifyAsksTheUser() throws Exception {
		String aTrustedCert = Base64.encodeToString(TestCerts.addUser(1401, "trusted.example", TestCerts.PASSWORD, 365).getEncoded(), 0);
		// This certificate is issued by the test CA and verifies, so the session opens without any
		// window.
		String aTrustedID = result(page(() -> mXecureSmart.openSession("https://trusted.example/", aTrustedCert)));
		// Issued by foreignCA, which is not in the trust folders, so verification fails and
		// VerifyErrorWindow asks the user.
		String aServerCert = Base64.encodeToString(TestCerts.addForeignUser(1401, "server.example", TestCerts.PASSWORD).getEncoded(), 0);
		Future<String> aContinued = page(() -> mXecureSmart.openSession("https://server.example/", aServerCert));
		VerifyErrorWindow aError = window(VerifyErrorWindow.class).get();
		// The message is kept to compare with what the session's certificate detail shows later.
		String aErrorMsg = aError.getIntent().getStringExtra(VerifyErrorWindow.mErrorMsgKey);
		aError.findViewById(R.id.verify_error_window_continue_btn).performClick();
		String aSessionID = result(aContinued);
		assertNotEquals("", aSessionID);

		Future<String> aStopped = page(() -> mXecureSmart.openSession("https://other.example/", aServerCert));
		window(VerifyErrorWindow.class).get().findViewById(R.id.verify_error_window_stop_btn).performClick();
		// Stop makes openSession return an empty string.
		assertEquals("", result(aStopped));

		// Each session's certificate detail shows the verification that openSession got.
		XecureSmartSessionList aList = Robolectric.buildActivity(XecureSmartSessionList.class).setup().get();
		// The test expects the last two entries to be the trusted session and the continued one,
		// with the stopped attempt not listed.
		int aLast = aList.getListAdapter().getCount() - 1;
		assertTrue(aList.getListAdapter().getItem(aLast - 1).toString().startsWith(aTrustedID + " https://trusted.example/"));
		assertTrue(aList.getListAdapter().getItem(aLast).toString().startsWith(aSessionID + " https://server.example/"));
		// AsyncTasks now run inline on the calling thread, so the detail screen's background work
		// needs no worker thread.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// One row per session: the normal-verification text for the trusted one, and for the other
		// the error text plus the error window's message.
		String[][] aShown = { { aList.getString(R.string.cert_detail_info_verify_normal_decorated), null },
				{ aList.getString(R.string.cert_detail_info_error_decorated), aErrorMsg } };
		for (int i = 0; i < 2; i++) {
			aList.getListView().performItemClick(null, aLast - 1 + i, aLast - 1 + i);
			Activity aDetail = Robolectric.buildActivity(XecureSmartCertDetailInfo.class, shadowOf(aList).getNextStartedActivity()).setup().get();
			// Advances the paused main looper by 300 ms so that delayed posts filling the detail
			// views run.
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
			assertEquals(aShown[i][0], ((TextView) aDetail.findViewById(R.id.sub_msg1)).getText().toString());
			if (aShown[i][1] != null)
				assertEquals(aShown[i][1], ((TextView) aDetail.findViewById(R.id.sub_msg2)).getText().toString());
		}
	}

	@Test
	public void apiTestMenuShowsWhatAMethodReturned() throws Exception {
		Activity aMenu = Robolectric.buildActivity(XSSAPITestMenu.class).setup().get();
		((Spinner) aMenu.findViewById(R.id.api_test_method)).setSelection(5);
		// The method chosen at spinner position 5 must open XecureSmartInputVID, and its return
		// value must reach api_test_result.
		aMenu.findViewById(R.id.api_test_run).performClick();
		Activity aInput = window(XecureSmartInputVID.class).get();
		type(aInput, R.id.vid_edittext, "777");
		ok(aInput);
		TextView aShown = (TextView) aMenu.findViewById(R.id.api_test_result);
		// The result appears later, so the text is polled for up to 500 rounds of 10 ms, idling
		// the looper each time.
		for (int i = 0; i < 500 && !"777".equals(aShown.getText().toString()); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertEquals("777", aShown.getText().toString());
	}
}
