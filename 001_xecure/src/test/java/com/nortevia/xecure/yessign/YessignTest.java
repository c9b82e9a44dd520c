package com.nortevia.xecure.yessign;

import static com.nortevia.xecure.TestCerts.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestCerts;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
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

import java.util.concurrent.Callable;

/** Certificates to and from the public certificate app, which tests answer for. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class YessignTest {
	private static final String YESSIGN = "com.yessign.cert.android";
	private static final String OTHER = "com.example.other";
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
		for (int i = 0; i < 500 && !aCondition.call(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(aCondition.call());
	}

	private int listed(int aMedia) {
		return CertMgr.getInstance().getCertTree(aMedia, 2, 14, 5, mRDN, null).split("\n").length
				- (CertMgr.getInstance().getCertTree(aMedia, 2, 14, 5, mRDN, null).isEmpty() ? 1 : 0);
	}

	/** The menu's import: the public app's answer is stored in app data. */
	@Test
	public void importFromPublicAppStoresCertificate() throws Exception {
		ActivityController<ConnectToYessignApp> aController = Robolectric.buildActivity(ConnectToYessignApp.class,
				new Intent().putExtra("ChoiceAction", 1)).setup();
		ShadowActivity aShadow = shadowOf(aController.get());
		waitUntil(() -> aShadow.peekNextStartedActivityForResult() != null);
		Intent aCall = aShadow.getNextStartedActivityForResult().intent;
		assertEquals(YESSIGN, aCall.getComponent().getPackageName());
		assertEquals("yessign-cert-gw://localhost/certget", aCall.getDataString());

		aShadow.receiveResult(aCall, Activity.RESULT_OK, new Intent().putExtra("result", "00")
				.putExtra("cert", CoreWrapper.getExportRawSignCert(101, mRDN))
				.putExtra("key", CoreWrapper.getExportRawSignKey(101, mRDN)));
		waitUntil(() -> aController.get().isFinishing());
		assertEquals(Activity.RESULT_OK, aShadow.getResultCode());
		assertEquals(2, aShadow.getResultIntent().getIntExtra("xecure_smart_result_key", -1));
		assertEquals(1, listed(1401));
		assertEquals(0, CertMgr.getInstance().verifyPassword(1401, 14, mRDN, PASSWORD));
	}

	private static AlertDialog errorDialog() {
		AlertDialog aDialog = ShadowAlertDialog.getLatestAlertDialog();
		return aDialog instanceof ProgressDialog ? null : aDialog;
	}

	private ShadowActivity callImport(String aCaller) throws Exception {
		Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"))
				.putExtra("result", "00")
				.putExtra("cert", CoreWrapper.getExportRawSignCert(101, mRDN))
				.putExtra("key", CoreWrapper.getExportRawSignKey(101, mRDN));
		Activity aActivity = Robolectric.buildActivity(ImportCertificateToYessign.class, aIntent).setup().get();
		ShadowActivity aShadow = shadowOf(aActivity);
		aShadow.setCallingActivity(new ComponentName(aCaller, aCaller + ".Gateway"));
		aShadow.setCallingPackage(aCaller);
		aActivity.findViewById(R.id.top_right_button).performClick();
		waitUntil(() -> aActivity.isFinishing() || errorDialog() != null);
		return aShadow;
	}

	/** The public app hands a certificate in: stored, answered "00". */
	@Test
	public void importScreenStoresCertificateOfListedCaller() throws Exception {
		ShadowActivity aShadow = callImport(YESSIGN);
		assertEquals(Activity.RESULT_OK, aShadow.getResultCode());
		assertEquals("00", aShadow.getResultIntent().getStringExtra("result"));
		assertEquals(1, listed(1401));
	}

	/** An app not on the list is refused: nothing stored, answered "11". */
	@Test
	public void importScreenRefusesUnlistedCaller() throws Exception {
		ShadowActivity aShadow = callImport(OTHER);
		AlertDialog aDialog = errorDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.message_not_registered_caller),
				shadowOf(aDialog).getMessage().toString());
		aDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("11", aShadow.getResultIntent().getStringExtra("result"));
		assertEquals(0, listed(1401));
	}
}
