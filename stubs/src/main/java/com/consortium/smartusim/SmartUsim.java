// Stand-in for outside code: the consortium's smart USIM library, which an app uses to reach the
// certificates on the USIM. It hands the work on to the vendor library 002_smartcert3rd.
package com.consortium.smartusim;

import android.app.Activity;
import android.os.RemoteException;

import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;
import com.soltato.usim.smartcert3rd.SmartUsimInstallFunc;
import com.soltato.usim.smartcert3rd.client.SmartCertAidl;
import com.soltato.usim.smartcert3rd.client.SmartCertListener;

import java.nio.charset.StandardCharsets;

/**
 * One USIM certificate client of an activity. Binding, counting, reading certificates, the PIN,
 * signing and joining go through SmartCertAidl; install through SmartUsimInstallFunc. The
 * listener hears event 1 (bind) and 3 (install). The carrier's membership check and the install
 * check are answered here, yes. A failed call returns -1, null or false and leaves its code in
 * getLastError (9002: the service is not bound).
 */
public class SmartUsim {
	private static final int mNotBound = 9002;

	private SmartUsimListener mListener;
	private SmartCertAidl mSmartCertAidl;
	private SmartUsimInstallFunc mInstallFunc;
	private SmartUsimResultCode mLastError = new SmartUsimResultCode(0, 0);

	private final SmartCertListener mSmartCertListener = new SmartCertListener() {
		public void onSmartCertBind(SmartCertResult result) {
			mListener.onSmartUsimResult(1, toResultCode(result));
		}

		public void onSmartCertIntalled(SmartCertResult result) {
			mListener.onSmartUsimResult(3, toResultCode(result));
		}
	};

	private SmartUsim(Activity aActivity, SmartUsimListener aListener) {
		mListener = aListener;
		mSmartCertAidl = new SmartCertAidl(aActivity, mSmartCertListener);
		mInstallFunc = new SmartUsimInstallFunc(aActivity, mSmartCertListener);
	}

	/** aHost, aCpCode and aVendor name the carrier's server and vendor, which this stand-in does not need. */
	public static SmartUsim getInstance(Activity aActivity, SmartUsimListener aListener, String aHost, String aCpCode, int aVendor) {
		return new SmartUsim(aActivity, aListener);
	}

	private static SmartUsimResultCode toResultCode(SmartCertResult aResult) {
		return new SmartUsimResultCode(aResult.getResultCode(), aResult.getResultCode());
	}

	private void notBound() {
		mLastError = new SmartUsimResultCode(mNotBound, mNotBound);
	}

	public SmartUsimResultCode getLastError() {
		return mLastError;
	}

	public boolean isMember() {
		mLastError = new SmartUsimResultCode(0, 0);
		return true;
	}

	public boolean isInstalled() {
		return true;
	}

	public void install() {
		mInstallFunc.installSmartCert();
	}

	/** The address of the carrier's server is not needed: the service is on the phone. */
	public void bindService(String aServerAddress, int aServerPort) {
		mSmartCertAidl.bindSmartCert(true);
	}

	public void unbindService() {
		mSmartCertAidl.unbindSmartCert();
	}

	public boolean isPossibleService() {
		try {
			mLastError = toResultCode(mSmartCertAidl.isServiceValid());
			return mLastError.getResultCode() == 0;
		} catch (RemoteException e) {
			notBound();
			return false;
		}
	}

	public void joinService(int aRequestCode) {
		try {
			mSmartCertAidl.startJoinMember(aRequestCode);
		} catch (RemoteException e) {
			notBound();
		}
	}

	public int getCertCount() {
		try {
			return mSmartCertAidl.getCertCount();
		} catch (RemoteException e) {
			notBound();
			return -1;
		}
	}

	/** The DER certificate at aIndex (0 first), or null. */
	public byte[] getCertificate(int aIndex) {
		try {
			return mSmartCertAidl.getCertificate(aIndex);
		} catch (RemoteException e) {
			notBound();
			return null;
		}
	}

	/** Logs in with the PIN; false when the PIN is wrong or locked (its code in getLastError). */
	public boolean login(String aPin) {
		try {
			mLastError = toResultCode(mSmartCertAidl.login(aPin.getBytes(StandardCharsets.UTF_8)));
			return mLastError.getResultCode() == 0;
		} catch (RemoteException e) {
			notBound();
			return false;
		}
	}

	public void logout() {
		try {
			mSmartCertAidl.logout();
		} catch (RemoteException e) {
			notBound();
		}
	}

	/** A Base64 CMS SignedData of aData by the certificate at aIndex, after login; else null. */
	public String getSignedDataBase64(int aIndex, byte[] aData) {
		try {
			return mSmartCertAidl.getSignedDataBase64(aIndex, SmartCertSignType.SIGNED_DATA, SmartCertSignOption.SHA256, aData, null);
		} catch (RemoteException e) {
			notBound();
			return null;
		}
	}
}
