/*
 * Drives the certificate manager screens under Robolectric against one user certificate that setUp
 * stores in media 101 under the shared test password. Each test opens a manager tab by reading the
 * tab's intent and building that activity from it. Or, through pick, it taps the first user
 * certificate, chooses a menu entry and builds the window that entry starts. The password windows
 * are filled and submitted by type. Their outcome is read from the result code, the description
 * line, the last core error message or the private key CertMgr returns. tearDown resets the static
 * EnvironmentConfig flags that one test changes.
 */
package com.nortevia.xecure.ui.crypto;

import static com.nortevia.xecure.TestCerts.PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.TestCerts;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.XecureSmartChangePasswordWithXK;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;

/**
 * With ConscryptMode OFF, Robolectric does not install Conscrypt as a security provider, so the
 * JCA lookups made here and in the code under test use the JVM's own providers.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XecureSmartCertMgrTest {
	/**
	 * The change and export tests expect the new-password rules to accept this value. Its
	 * contrasts are "abc!123456", which the rules refuse, and "New!pass35", which differs by one
	 * character to make a confirmation mismatch.
	 */
	private static final String NEW_PASSWORD = "New!pass34";
	/**
	 * Subject RDN of the certificate added in setUp, as TestCerts.rdn renders it. It is compared
	 * with what the detail window shows and with the subject in an exported PFX, and it is used to
	 * look the key up in media 101.
	 */
	private String mSubject;

	@Before
	public void setUp() throws Exception {
		// Passing false skips the saved preferences, as XUtilTest checks, so each test starts from
		// the defaults rather than from values an earlier test saved.
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		TestCerts.installTrust();
		// The certificate is valid for 365 days under PASSWORD. The user tab is expected to list
		// it as its only row, and pick always taps row 0.
		mSubject = TestCerts.rdn(TestCerts.addUser(101, "홍길동", PASSWORD, 365));
	}

	@After
	public void tearDown() {
		// In this class, only renewModeWithKeypadReturnsEncryptedPasswords changes these static
		// flags. Resetting them keeps its setting from reaching tests that run later in the same
		// JVM.
		EnvironmentConfig.mBasicKeyUsage = true;
		EnvironmentConfig.mXecureKeypadNormalViewUsage = false;
		EnvironmentConfig.mXecureKeypadEncryptionUsage = false;
	}

	/** The manager's tab aTag, started from its tab intent. */
	private ListActivity openTab(String aTag) throws Exception {
		// The manager is set up only to get its TabHost. The tab's content intent comes from the
		// spec registered under aTag, and the activity class named in that intent is built
		// directly from it.
		XecureSmartCertMgr aMgr = Robolectric.buildActivity(XecureSmartCertMgr.class).setup().get();
		Intent aIntent = shadowOf(shadowOf(aMgr.getTabHost()).getSpecByTag(aTag)).getContentAsIntent();
		ListActivity aTab = Robolectric.buildActivity(Class.forName(aIntent.getComponent().getClassName())
				.asSubclass(ListActivity.class), aIntent).setup().get();
		// Idling the main looper runs the messages the tab posted during setup before callers read
		// its list adapter.
		shadowOf(Looper.getMainLooper()).idle();
		return aTab;
	}

	/** Taps the first user certificate, picks menu entry aMenu, returns the started window. */
	private <T extends Activity> T pick(int aMenu, Class<T> aClass) throws Exception {
		// Row 0 is the certificate from setUp. The click opens a menu dialog whose entries aMenu
		// indexes: 0 details, 1 export, 2 change password.
		ListActivity aUser = openTab("XecureSmartCertMgrUser");
		shadowOf(aUser.getListView()).performItemClick(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(aMenu);
		Intent aIntent = shadowOf(aUser).getNextStartedActivity();
		// The started intent is checked against aClass first, so a wrong menu index fails here
		// instead of building aClass from an intent meant for another window.
		assertEquals(aClass.getName(), aIntent.getComponent().getClassName());
		return Robolectric.buildActivity(aClass, aIntent).setup().get();
	}

	/**
	 * Fills the current, new and confirmation fields, then presses the top-right button to submit.
	 * The export, change-password and keypad windows all use these field ids, so this one helper
	 * drives all three.
	 */
	private static void type(Activity aActivity, String aOld, String aNew, String aConfirm) {
		((EditText) aActivity.findViewById(R.id.password_edittext)).setText(aOld);
		((EditText) aActivity.findViewById(R.id.new_password_edittext)).setText(aNew);
		((EditText) aActivity.findViewById(R.id.new_password_confirm_edittext)).setText(aConfirm);
		aActivity.findViewById(R.id.top_right_button).performClick();
	}

	/**
	 * The second child of top_view is the line where these windows show their messages. Tests read
	 * it after a refused submit.
	 */
	private static String description(Activity aActivity) {
		return ((TextView) ((LinearLayout) aActivity.findViewById(R.id.top_view)).getChildAt(1)).getText().toString();
	}

	/**
	 * A core refusal leaves a non-empty last error message, and the window shows exactly that
	 * text. The length check keeps two empty strings from passing as equal.
	 */
	private static void assertPasswordRefused(Activity aActivity) {
		assertTrue(XCoreUtil.lastErrMsg().length() > 0);
		assertEquals(XCoreUtil.lastErrMsg(), description(aActivity));
	}

	@Test
	public void userTabListsCertificateOnSdCard() throws Exception {
		ListActivity aUser = openTab("XecureSmartCertMgrUser");
		assertEquals(1, aUser.getListAdapter().getCount());
		assertTrue(((TextView) ((LinearLayout) aUser.getListAdapter().getView(0, null, null)).getChildAt(0))
				.getText().toString().startsWith("홍길동"));
	}

	@Test
	public void detailShowsFieldsAndVerifiesCertificate() throws Exception {
		// AsyncTask work runs at once on the calling thread, so the detail window's background
		// step needs no worker thread. Its results are still posted to the paused main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		XecureSmartCertDetailInfo aDetail = pick(0, XecureSmartCertDetailInfo.class);
		assertEquals(mSubject, ((TextView) aDetail.findViewById(R.id.main_msg)).getText().toString());
		assertTrue(aDetail.getListAdapter().getCount() > 5);

		// Advancing the main looper by 300 ms also runs messages posted with a delay. After that,
		// the verify-ok icon and the normal-verification text are expected.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(R.drawable.cert_verify_ok, shadowOf(((ImageView) aDetail.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
		assertEquals(aDetail.getString(R.string.cert_detail_info_verify_normal_decorated),
				((TextView) aDetail.findViewById(R.id.sub_msg1)).getText().toString());
	}

	@Test
	public void exportWritesPfxThatOpensWithNewPassword() throws Exception {
		// XecureSmartCertExport writes to /sdcard/ as on a device; the run provides that folder.
		File aPfx = new File("/sdcard/홍길동.pfx");
		// mkdirs makes sure /sdcard exists in the test run. The delete here and in the finally
		// block keep a file from an earlier run from satisfying the load.
		aPfx.getParentFile().mkdirs();
		aPfx.delete();
		XecureSmartCertExport aExport = pick(1, XecureSmartCertExport.class);
		// The export encrypts the PFX with the new password, so the KeyStore below is opened with
		// NEW_PASSWORD, not PASSWORD.
		type(aExport, PASSWORD, NEW_PASSWORD, NEW_PASSWORD);

		assertTrue(aExport.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aExport).getResultCode());
		KeyStore aStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream aIn = new FileInputStream(aPfx)) {
			aStore.load(aIn, NEW_PASSWORD.toCharArray());
		} finally {
			aPfx.delete();
		}
		// The key and certificate are expected under the alias "sign", and the certificate subject
		// must render to the RDN from setUp.
		assertNotNull(aStore.getKey("sign", NEW_PASSWORD.toCharArray()));
		assertEquals(mSubject, CertMgr.getRDN(((X509Certificate) aStore.getCertificate("sign")).getSubjectX500Principal()));
	}

	@Test
	public void exportRefusesEmptyAndWrongPassword() throws Exception {
		XecureSmartCertExport aExport = pick(1, XecureSmartCertExport.class);
		type(aExport, "", NEW_PASSWORD, NEW_PASSWORD);
		// An empty current password gets the plugin_input_nothing message rather than a core
		// error.
		assertEquals(aExport.getString(R.string.plugin_input_nothing), description(aExport));

		type(aExport, "Wrong!pass99", NEW_PASSWORD, NEW_PASSWORD);
		assertPasswordRefused(aExport);
		// After a wrong password, the window clears the current-password field and stays open, so
		// the user can try again in the same window.
		assertEquals("", ((EditText) aExport.findViewById(R.id.password_edittext)).getText().toString());
		assertFalse(aExport.isFinishing());
	}

	@Test
	public void changePasswordFromManagerReEncryptsKey() throws Exception {
		XecureSmartChangePassword aChange = pick(2, XecureSmartChangePassword.class);
		type(aChange, PASSWORD, NEW_PASSWORD, NEW_PASSWORD);

		assertEquals(Activity.RESULT_OK, shadowOf(aChange).getResultCode());
		// The key now opens with NEW_PASSWORD, and getPrivateKey returns null for the old one.
		assertNotNull(CertMgr.getInstance().getPrivateKey(101, mSubject, NEW_PASSWORD));
		assertNull(CertMgr.getInstance().getPrivateKey(101, mSubject, PASSWORD));
	}

	@Test
	public void changePasswordRefusesWrongOldWeakNewAndMismatch() throws Exception {
		XecureSmartChangePassword aChange = pick(2, XecureSmartChangePassword.class);
		// The three refusals run in one window, in this order: wrong current password, a new
		// password the format rules reject, and a confirmation one character off. Afterwards the
		// window is still open and the key still opens with PASSWORD.
		type(aChange, "Wrong!pass99", NEW_PASSWORD, NEW_PASSWORD);
		assertPasswordRefused(aChange);
		type(aChange, PASSWORD, "abc!123456", "abc!123456");
		assertEquals(aChange.getString(R.string.newpassword_invalid_error), description(aChange));
		type(aChange, PASSWORD, NEW_PASSWORD, "New!pass35");
		assertEquals(aChange.getString(R.string.incorrect_confirm_password), description(aChange));

		assertFalse(aChange.isFinishing());
		assertNotNull(CertMgr.getInstance().getPrivateKey(101, mSubject, PASSWORD));
	}

	/** Renew mode of SignCertSelectWindow with the encrypting keypad: passwords handed back encrypted, key kept. */
	@Test
	public void renewModeWithKeypadReturnsEncryptedPasswords() throws Exception {
		// These static flags select the encrypting keypad path of the XK window. tearDown puts
		// them back.
		EnvironmentConfig.mBasicKeyUsage = false;
		EnvironmentConfig.mXecureKeypadNormalViewUsage = true;
		EnvironmentConfig.mXecureKeypadEncryptionUsage = true;
		Intent aIntent = new Intent(RuntimeEnvironment.getApplication(), XecureSmartChangePasswordWithXK.class)
				.putExtra("xecure_smart_changepw_media_id_key", 101)
				.putExtra("xecure_smart_changepw_data_key", new String[] { "0", "홍길동", mSubject })
				.putExtra("call_mode_key", "call_mode_renew");
		XecureSmartChangePasswordWithXK aChange = Robolectric.buildActivity(XecureSmartChangePasswordWithXK.class, aIntent).setup().get();
		type(aChange, PASSWORD, NEW_PASSWORD, NEW_PASSWORD);

		Intent aResult = shadowOf(aChange).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(aChange).getResultCode());
		// Both returned texts are encrypted under the one random value returned beside them.
		// Decrypting each with that value must give back exactly the typed old and new passwords.
		byte[] aRandom = aResult.getByteArrayExtra("sign_cert_password_random_value_key");
		assertEquals(PASSWORD, new String(XKCoreWrapperToJni.decryptData(aResult.getStringExtra("sign_cert_password_e_ncrypted_data_key"), aRandom)));
		assertEquals(NEW_PASSWORD, new String(XKCoreWrapperToJni.decryptData(aResult.getStringExtra("sign_cert_password_new_e_ncrypted_data_key"), aRandom)));
		assertNotNull(CertMgr.getInstance().getPrivateKey(101, mSubject, PASSWORD));
	}

	@Test
	public void trustTabsListCaAndRootAndOpenDetails() throws Exception {
		ListActivity aPublic = openTab("XecureSmartCertMgrPublic");
		ListActivity aRoot = openTab("XecureSmartCertMgrRoot");
		// TestCerts.installTrust gives one row in the public tab and one in the root tab.
		assertEquals(1, aPublic.getListAdapter().getCount());
		assertEquals(1, aRoot.getListAdapter().getCount());

		shadowOf(aRoot.getListView()).performItemClick(0);
		Intent aIntent = shadowOf(aRoot).getNextStartedActivity();
		assertEquals(XecureSmartCertDetailInfo.class.getName(), aIntent.getComponent().getClassName());
		// Index 7 of the parsed detail data handed to the detail window is expected to hold the
		// root's distinguished name.
		assertEquals("CN=Test Root CA,O=testroot,C=KR", aIntent.getStringArrayExtra(XecureSmartCertDetailInfo.mParsedXDetailDataKey)[7]);
	}

	@Test
	public void infoClosesOnTouch() {
		XecureSmartInfo aInfo = Robolectric.buildActivity(XecureSmartInfo.class).setup().get();
		// A single ACTION_DOWN at (1,1) is enough for the info screen to finish with RESULT_OK.
		aInfo.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertTrue(aInfo.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aInfo).getResultCode());
	}
}
