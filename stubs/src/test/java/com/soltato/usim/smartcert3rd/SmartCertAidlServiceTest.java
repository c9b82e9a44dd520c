/*
 * Checks that arguments and results cross a SmartCertAidlService proxy built over a RemoteBinder.
 * An anonymous UsimCertDevice records each enum it receives, and the test compares that list with
 * the values it sent. It then compares the marshalled bytes of the login and readCertFromSD
 * results from the proxy with locally built ones.
 */
package com.soltato.usim.smartcert3rd;

import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import com.soltato.usim.device.RemoteBinder;
import com.soltato.usim.device.UsimCertDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each Parcelable crosses SmartCertAidlService's Proxy and Stub (as between two processes) intact. */
@RunWith(RobolectricTestRunner.class)
public class SmartCertAidlServiceTest {
	private final List<Object> mReceived = new ArrayList<Object>();

	private final SmartCertAidlService.Stub mService = new UsimCertDevice("1234") {
		@Override
		public byte[] getSignedData(int aIndex, SmartCertSignType aType, SmartCertSignOption aOption, byte[] aData, String a1, String a2) {
			mReceived.addAll(Arrays.asList(aType, aOption));
			return aData;
		}

		@Override
		public byte[] genKeyPair(SmartCertKeyPairAlg aAlg) {
			mReceived.add(aAlg);
			return null;
		}

		@Override
		public byte[] getSignature(byte[] aKey, SmartCertSignAlg aAlg, byte[] aData) {
			mReceived.add(aAlg);
			return null;
		}

		@Override
		public String getTokenInfo(SmartCertInfoType aType) {
			mReceived.add(aType);
			return null;
		}

		@Override
		public void setFilter(SmartCertFilterType aType, String a1, String a2) {
			mReceived.add(aType);
		}

		@Override
		public SmartCertResult login(byte[] aPin) {
			return new SmartCertResult("PIN 확인", aPin.length);
		}

		@Override
		public SmartCertBag readCertFromSD(String aPath) {
			return new SmartCertBag(new byte[] { 1, 2 }, aPath.getBytes());
		}
	};

	private static byte[] marshall(Parcelable aValue) {
		Parcel aParcel = Parcel.obtain();
		aValue.writeToParcel(aParcel, 0);
		byte[] aBytes = aParcel.marshall();
		aParcel.recycle();
		return aBytes;
	}

	@Test
	public void parcelablesSurviveProxyAndStub() throws Exception {
		SmartCertAidlService aProxy = SmartCertAidlService.Stub.asInterface(new RemoteBinder(mService));
		assertNotSame(mService, aProxy);

		aProxy.getSignedData(0, SmartCertSignType.SIGNED_DATA, SmartCertSignOption.SHA256, new byte[] { 7 }, null, null);
		aProxy.genKeyPair(SmartCertKeyPairAlg.RSA_2048);
		aProxy.getSignature(null, SmartCertSignAlg.SHA256_WITH_RSA, null);
		aProxy.getTokenInfo(SmartCertInfoType.SERIAL_NUMBER);
		for (SmartCertFilterType aType : SmartCertFilterType.values()) {
			aProxy.setFilter(aType, null, null);
		}
		ArrayList<Object> aSent = new ArrayList<Object>(Arrays.asList(SmartCertSignType.SIGNED_DATA, SmartCertSignOption.SHA256,
				SmartCertKeyPairAlg.RSA_2048, SmartCertSignAlg.SHA256_WITH_RSA, SmartCertInfoType.SERIAL_NUMBER));
		aSent.addAll(Arrays.asList(SmartCertFilterType.values()));
		assertEquals(aSent, mReceived);

		SmartCertResult aResult = aProxy.login(new byte[3]);
		assertEquals(3, aResult.getResultCode());
		assertArrayEquals(marshall(new SmartCertResult("PIN 확인", 3)), marshall(aResult));
		assertArrayEquals(marshall(mService.readCertFromSD("/sdcard/a")), marshall(aProxy.readCertFromSD("/sdcard/a")));
	}
}
