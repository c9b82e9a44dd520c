package com.nortevia.xecure.yessign;

import static com.nortevia.xecure.TestCerts.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestCerts;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;
import com.yessign.trustedlist.TrustedAppListServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

/** Certificates to and from the public certificate app, which tests answer for. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class YessignTest {
	private static final String YESSIGN = "com.yessign.cert.android";
	private static final String OTHER = "com.example.other";
	/** TBrowser's results of an export: its success and failure messages. */
	private static final int EXPORT_OK = 12, EXPORT_FAIL = 13;
	private TrustedAppListServer mServer;
	private String mRDN;

	@Before
	public void setUp() throws Exception {
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		TestCerts.installTrust();
		mRDN = TestCerts.rdn(TestCerts.addUser(101, "임꺽정", PASSWORD, 365));
		mServer = new TrustedAppListServer();
		mServer.addApplication(YESSIGN, YESSIGN.getBytes());
		System.setProperty(YessignApplicationUtil.mListURLKey, mServer.start(0));
		install(YESSIGN);
		install(OTHER);
	}

	@After
	public void tearDown() {
		mServer.stop();
		System.clearProperty(YessignApplicationUtil.mListURLKey);
	}

	/** An app signed with its own name; the public app handles its gateway addresses. */
	private static void install(String aPackage) {
		ShadowPackageManager aPm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo aInfo = new PackageInfo();
		aInfo.packageName = aPackage;
		aInfo.signatures = new Signature[] { new Signature(aPackage.getBytes()) };
		aPm.installPackage(aInfo);
		ComponentName aGateway = new ComponentName(aPackage, aPackage + ".Gateway");
		aPm.addActivityIfNotPresent(aGateway);
		IntentFilter aFilter = new IntentFilter(Intent.ACTION_VIEW);
		aFilter.addCategory(Intent.CATEGORY_DEFAULT);
		aFilter.addDataScheme("yessign-cert-gw");
		aPm.addIntentFilterForActivity(aGateway, aFilter);
	}

	private static void waitUntil(Callable<Boolean> aCondition) throws Exception {
		for (int i = 0; i < 1000 && !aCondition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aCondition.call());
	}

	private int listed(int aMedia) {
		return XDetailDataParser.parse(CertMgr.getInstance().getCertTree(aMedia, 2, 14, 5, mRDN, null), 3).size();
	}

	/** The menu's import, the public app answering aAnswer: the result key (2 saved, 3 not saved). */
	private int importFromMenu(Intent aAnswer) throws Exception {
		ActivityController<ConnectToYessignApp> aController = Robolectric.buildActivity(ConnectToYessignApp.class,
				new Intent().putExtra("ChoiceAction", 1)).setup();
		ShadowActivity aShadow = shadowOf(aController.get());
		waitUntil(() -> aShadow.peekNextStartedActivityForResult() != null);
		Intent aCall = aShadow.getNextStartedActivityForResult().intent;
		assertEquals(YESSIGN, aCall.getComponent().getPackageName());
		assertEquals("yessign-cert-gw://localhost/certget", aCall.getDataString());

		aShadow.receiveResult(aCall, Activity.RESULT_OK, aAnswer);
		waitUntil(() -> aController.get().isFinishing());
		assertEquals(Activity.RESULT_OK, aShadow.getResultCode());
		return aShadow.getResultIntent().getIntExtra("xecure_smart_result_key", -1);
	}

	/** The menu's import: the public app's answer is stored in app data. */
	@Test
	public void importFromPublicAppStoresCertificate() throws Exception {
		assertEquals(2, importFromMenu(certificateFromPublicApp()));
		assertEquals(1, listed(1401));
		assertEquals(0, CertMgr.getInstance().verifyPassword(1401, 14, mRDN, PASSWORD));
	}

	/** Data missing, or a KM pair alone (not storable by itself), from the public app: not saved. */
	@Test
	public void importOfNothingOrKmPairAloneIsNotSaved() throws Exception {
		assertEquals(3, importFromMenu(new Intent()));
		assertEquals(3, importFromMenu(kmPairFromPublicApp()));
		Activity aImport = callEntry(ImportCertificateToYessign.class, YESSIGN, kmPairFromPublicApp());
		assertEquals("11", confirmError(aImport));
		assertEquals("11", confirmError(callEntry(ImportCertificateToYessign.class, YESSIGN, new Intent(Intent.ACTION_VIEW))));
		assertEquals(0, listed(1401));
	}

	private static AlertDialog errorDialog() {
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		return aDialog instanceof ProgressDialog ? null : aDialog;
	}

	/** Picks the stored certificate in a certificate list and types its password. */
	private Activity pickAndEnterPassword(ListActivity aList) {
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(aList.getListView()).performItemClick(0);
		Intent aIntent = shadowOf(aList).getNextStartedActivityForResult().intent;
		Activity aWindow = Robolectric.buildActivity(SignCertPasswordWindow.class, aIntent).setup().get();
		((EditText) aWindow.findViewById(R.id.password_edittext)).setText(PASSWORD);
		aWindow.findViewById(R.id.top_right_button).performClick();
		return aWindow;
	}

	/** Hands each screen's result back to the screen that started it. */
	private static void handBack(Activity... aChain) {
		for (int i = aChain.length - 1; i > 0; i--) {
			shadowOf(aChain[i - 1]).receiveResult(aChain[i].getIntent(), shadowOf(aChain[i]).getResultCode(), shadowOf(aChain[i]).getResultIntent());
		}
	}

	/** The result that the menu's export gives TBrowser. */
	private static int menuResult(Activity[] aChain) {
		handBack(aChain);
		assertEquals(Activity.RESULT_OK, shadowOf(aChain[0]).getResultCode());
		return shadowOf(aChain[0]).getResultIntent().getIntExtra("xecure_smart_result_key", -1);
	}

	/** The menu's export up to the public app's call: certificate list, password, ConnectToYessignApp. */
	private Activity[] exportFromMenu() throws Exception {
		ListActivity aList = Robolectric.buildActivity(SelectExportCertificateList.class, new Intent().putExtra("ChoiceAction", 0)).setup().get();
		Activity aWindow = pickAndEnterPassword(aList);
		Intent aIntent = shadowOf(aWindow).getNextStartedActivityForResult().intent;
		Activity aConnect = Robolectric.buildActivity(ConnectToYessignApp.class, aIntent).setup().get();
		waitUntil(() -> aConnect.isFinishing() || shadowOf(aConnect).peekNextStartedActivityForResult() != null);
		return new Activity[] { aList, aWindow, aConnect };
	}

	/** Answers the public app's call for the certificate with aResult (null: no data); the menu's result for TBrowser. */
	private int answerExport(String aResult) throws Exception {
		Activity[] aChain = exportFromMenu();
		Intent aCall = shadowOf(aChain[2]).getNextStartedActivityForResult().intent;
		assertEquals(YESSIGN, aCall.getComponent().getPackageName());
		assertEquals("yessign-cert-gw://localhost/certpush", aCall.getDataString());
		assertArrayEquals(CoreWrapper.getExportRawSignCert(101, mRDN), aCall.getByteArrayExtra("cert"));
		assertArrayEquals(CoreWrapper.getExportRawSignKey(101, mRDN), aCall.getByteArrayExtra("key"));
		shadowOf(aChain[2]).receiveResult(aCall, Activity.RESULT_OK, aResult == null ? new Intent() : new Intent().putExtra("result", aResult));
		return menuResult(aChain);
	}

	@Test
	public void exportFromMenuSendsCertificateAndKey() throws Exception {
		assertEquals(EXPORT_OK, answerExport("00"));
	}

	@Test
	public void exportRefusedByPublicAppIsFailure() throws Exception {
		assertEquals(EXPORT_FAIL, answerExport("11"));
		assertEquals(EXPORT_FAIL, answerExport(null));
	}

	@Test
	public void exportWithoutTrustedListIsFailure() throws Exception {
		ServerSocket aClosed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		aClosed.close();
		System.setProperty(YessignApplicationUtil.mListURLKey, "http://127.0.0.1:" + aClosed.getLocalPort() + "/list");
		Activity[] aChain = exportFromMenu();
		assertEquals(ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_FAIL, shadowOf(aChain[2]).getResultCode());
		assertEquals(EXPORT_FAIL, menuResult(aChain));
	}

	/** An entry screen of the public app, started for result by aCaller, after its button is pressed. */
	private Activity callEntry(Class<? extends Activity> aClass, String aCaller, Intent aIntent) throws Exception {
		Activity aActivity = Robolectric.buildActivity(aClass, aIntent).setup().get();
		ShadowActivity aShadow = shadowOf(aActivity);
		aShadow.setCallingActivity(new ComponentName(aCaller, aCaller + ".Gateway"));
		aShadow.setCallingPackage(aCaller);
		aActivity.findViewById(R.id.top_right_button).performClick();
		waitUntil(() -> aActivity.isFinishing() || errorDialog() != null || aShadow.peekNextStartedActivityForResult() != null);
		return aActivity;
	}

	/** The public app's certificate and key: those of the certificate stored in media 101. */
	private Intent certificateFromPublicApp() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"))
				.putExtra("result", "00")
				.putExtra("cert", CoreWrapper.getExportRawSignCert(101, mRDN))
				.putExtra("key", CoreWrapper.getExportRawSignKey(101, mRDN));
	}

	/** The public app asks for a certificate: the user picks one and types its password; it is sent back. */
	@Test
	public void exportScreenSendsChosenCertificateToListedCaller() throws Exception {
		Activity aExport = callEntry(ExportCertificateToYessign.class, YESSIGN, new Intent(Intent.ACTION_VIEW));
		Intent aIntent = shadowOf(aExport).getNextStartedActivityForResult().intent;
		ListActivity aList = Robolectric.buildActivity(SelectExportCertificateList.class, aIntent).setup().get();
		Activity aWindow = pickAndEnterPassword(aList);
		assertEquals(3, shadowOf(aWindow).getResultCode());
		handBack(aExport, aList, aWindow);
		waitUntil(() -> aExport.isFinishing());
		Intent aReply = shadowOf(aExport).getResultIntent();
		assertEquals("00", aReply.getStringExtra("result"));
		assertArrayEquals(CoreWrapper.getExportRawSignCert(101, mRDN), aReply.getByteArrayExtra("cert"));
		assertArrayEquals(CoreWrapper.getExportRawSignKey(101, mRDN), aReply.getByteArrayExtra("key"));
	}

	/** The export screen, recreated while the certificate list is open, is backed out of: answered "11". */
	@Test
	public void recreatedExportScreenAnswersBackOut() throws Exception {
		Activity aExport = callEntry(ExportCertificateToYessign.class, YESSIGN, new Intent(Intent.ACTION_VIEW));
		Intent aList = shadowOf(aExport).getNextStartedActivityForResult().intent;
		Activity aRecreated = Robolectric.buildActivity(ExportCertificateToYessign.class, aExport.getIntent()).setup().get();
		shadowOf(aRecreated).receiveResult(aList, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("11", confirmError(aRecreated));
	}

	/** The public app's KM pair alone: the certificate and key stored in media 101 as its KM pair. */
	private Intent kmPairFromPublicApp() {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"))
				.putExtra("result", "00")
				.putExtra("kmcert", CoreWrapper.getExportRawSignCert(101, mRDN))
				.putExtra("kmkey", CoreWrapper.getExportRawSignKey(101, mRDN));
	}

	/** The public app hands a certificate in: stored, answered "00". */
	@Test
	public void importScreenStoresCertificateOfListedCaller() throws Exception {
		Activity aImport = callEntry(ImportCertificateToYessign.class, YESSIGN, certificateFromPublicApp());
		waitUntil(() -> aImport.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aImport).getResultCode());
		assertEquals("00", shadowOf(aImport).getResultIntent().getStringExtra("result"));
		assertEquals(1, listed(1401));
	}

	/** An app not on the list is refused by both entry screens: nothing stored, answered "11". */
	@Test
	public void entryScreensRefuseUnlistedCaller() throws Exception {
		refused(callEntry(ExportCertificateToYessign.class, OTHER, new Intent(Intent.ACTION_VIEW)));
		refused(callEntry(ImportCertificateToYessign.class, OTHER, certificateFromPublicApp()));
		assertEquals(0, listed(1401));
	}

	private static void refused(Activity aActivity) {
		assertEquals(aActivity.getString(R.string.message_not_registered_caller), shadowOf(errorDialog()).getMessage().toString());
		assertEquals("11", confirmError(aActivity));
	}

	/** Confirms the error dialog; the screen's answer. */
	private static String confirmError(Activity aActivity) {
		errorDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(aActivity).getResultIntent().getStringExtra("result");
	}
}
