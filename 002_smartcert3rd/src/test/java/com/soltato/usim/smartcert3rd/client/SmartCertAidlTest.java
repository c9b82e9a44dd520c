package com.soltato.usim.smartcert3rd.client;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.RemoteException;

import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

		assertThrows(RemoteException.class, () -> aAidl.isServiceValid());
		assertThrows(RemoteException.class, () -> aAidl.getCertCount());
		assertThrows(RemoteException.class, () -> aAidl.getCertificate(0));
		assertThrows(RemoteException.class, () -> aAidl.login(new byte[4]));
		assertThrows(RemoteException.class, () -> aAidl.getSignedDataBase64(0, SmartCertSignType.SIGNED_DATA, SmartCertSignOption.SHA256, new byte[1], null));
	}
}
