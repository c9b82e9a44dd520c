/*
 * Robolectric tests of SmartCertAidl. With no service bound, each call throws RemoteException.
 * Under a network operator name taken from SmartCertAidl's own string table, binding reports 9002
 * until a matching service exists and then binds that service. startJoinMember starts an activity
 * for result once a proxy service is in place.
 */
package com.soltato.usim.smartcert3rd.client;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import com.soltato.usim.smartcert3rd.SmartCertAidlService;
import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SmartCertAidlTest {
	@Test
	public void callsBeforeBindingThrowRemoteException() {
		SmartCertAidl aAidl = new SmartCertAidl(Robolectric.buildActivity(Activity.class).setup().get(), new SmartCertListener() {
			public void onSmartCertBind(SmartCertResult result) {
			}

			public void onSmartCertIntalled(SmartCertResult result) {
			}
		});

		// Before any bind the connection holds no service, and the test expects RemoteException
		// rather than NullPointerException; SmartUsim relies on that exception to record 9002.
		assertThrows(RemoteException.class, () -> aAidl.isServiceValid());
		assertThrows(RemoteException.class, () -> aAidl.getCertCount());
		assertThrows(RemoteException.class, () -> aAidl.getCertificate(0));
		assertThrows(RemoteException.class, () -> aAidl.login(new byte[4]));
		assertThrows(RemoteException.class, () -> aAidl.getSignedDataBase64(0, SmartCertSignType.SIGNED_DATA, SmartCertSignOption.SHA256, new byte[1], null));
	}

	/** A string as SmartCertAidl's own table gives it. */
	private static String decoded(int aCode, int aIndex, int aLast) throws Exception {
		// decodeString is private and static, so it is reached by reflection, made accessible and
		// invoked with a null target.
		Method aDecode = SmartCertAidl.class.getDeclaredMethod("decodeString", int.class, int.class, int.class);
		aDecode.setAccessible(true);
		return (String) aDecode.invoke(null, aCode, aIndex, aLast);
	}

	@Test
	public void thirdCarrierBindsTheServiceThatAnswersOrReportsFailure() throws Exception {
		Activity aActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<Integer> aCodes = new ArrayList<Integer>();
		SmartCertAidl aAidl = new SmartCertAidl(aActivity, new SmartCertListener() {
			public void onSmartCertBind(SmartCertResult result) {
				aCodes.add(result.getResultCode());
			}

			public void onSmartCertIntalled(SmartCertResult result) {
			}
		});
		shadowOf(aActivity.getSystemService(TelephonyManager.class)).setNetworkOperatorName(decoded(33, 290, 1));

		aAidl.bindSmartCert(true);
		// No service answers the intent yet, so the listener gets 9002 during bindSmartCert
		// itself.
		assertEquals(9002, (int) aCodes.get(0));

		ComponentName aService = new ComponentName("com.example.usim", "com.example.usim.CertService");
		shadowOf(aActivity.getPackageManager()).addServiceIfNotPresent(aService);
		shadowOf(aActivity.getPackageManager()).addIntentFilterForService(aService, new IntentFilter(decoded(56, 109, 59)));
		aAidl.bindSmartCert(true);
		// Once the service resolves, no further bind result arrives during the call, so there is
		// still one code, and the matching component is the one recorded as started.
		assertEquals(1, aCodes.size());
		assertEquals(aService, shadowOf(aActivity.getApplication()).getNextStartedService().getComponent());
	}

	@Test
	public void joinStartsWithoutALineNumber() throws Exception {
		Activity aActivity = Robolectric.buildActivity(Activity.class).setup().get();
		SmartCertAidl aAidl = new SmartCertAidl(aActivity, null);
		// The proxy answers int with 0, boolean with false, SmartCertResult with code 0, and every
		// other return type with null.
		aAidl.mServiceConnection.mUSimCertAidlService = (SmartCertAidlService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { SmartCertAidlService.class }, (aProxy, aMethod, aArgs) -> aMethod.getReturnType() == int.class ? 0
						: aMethod.getReturnType() == boolean.class ? false : aMethod.getReturnType() == SmartCertResult.class ? new SmartCertResult("", 0) : null);
		// isServiceValid runs against the proxy before the join, and its result is not checked.
		aAidl.isServiceValid();

		aAidl.startJoinMember(7);
		assertEquals(7, shadowOf(aActivity).getNextStartedActivityForResult().requestCode);
	}
}
