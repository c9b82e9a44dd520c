/*
 * Wraps a remote certificate service that is reached as an Android bound service. bindSmartCert
 * chooses one of two fixed components, or a service resolved from an action, by carrier name or
 * model suffix, then binds it through RemoteServiceConnection and reports a failed bind to the
 * SmartCertListener. Once the connection holds a service reference, the pass-through methods
 * forward to it, many adding the caller's package name that was captured while binding.
 * isServiceValid records the last validity result and the update state, and startJoinMember later
 * reads that result to launch a registration activity. Package, class, action, key and
 * service-name strings are built at run time by decodeString from the encodedStrings table.
 */
package com.soltato.usim.smartcert3rd.client;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.soltato.usim.smartcert3rd.SmartCertBag;
import com.soltato.usim.smartcert3rd.SmartCertFilterType;
import com.soltato.usim.smartcert3rd.SmartCertInfoType;
import com.soltato.usim.smartcert3rd.SmartCertKeyPairAlg;
import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignAlg;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;

/**
 * The context given to either constructor must be an Activity, because binding, unbinding and
 * startJoinMember cast it to Activity.
 */
public class SmartCertAidl {
	
	/**
	 * The two packages pair with the same decoded class name to form primaryComponent and
	 * secondaryComponent, which bindSmartCert targets for telecom values 1 and 0.
	 */
	private final String primaryPackage;
	private final String secondaryPackage;
	private final ComponentName primaryComponent;
	private final ComponentName secondaryComponent;
	
	/**
	 * Created once per instance and reused for bindService, unbindService and every remote call,
	 * so binding and unbinding always refer to the same connection object.
	 */
	public RemoteServiceConnection mServiceConnection = null;
	public Context mContext = null;
	
	public SmartCertListener mUsimAIDLCallback = null;
	
	/**
	 * Static, so every instance shares it, and each isServiceValid call overwrites it with the
	 * service's current update state.
	 */
	public static int isUpdateState = 0;
	
	/**
	 * Starts true and can only be turned off by disableVaccine; it is passed to isServiceValid and
	 * put into the startJoinMember intent.
	 */
	private boolean vaccineEnabled;
	/**
	 * Stays null until bindSmartCert stores the application's package name, so calls made before
	 * binding send null to the service.
	 */
	private String packageName;
	private String extraValue;
	private int extraFlags;
	/**
	 * Set only by isServiceValid; startJoinMember reads its result code and so requires
	 * isServiceValid to have run first.
	 */
	private SmartCertResult lastResult;
	private Handler mainHandler;
	
	/**
	 * Leaves extraValue as "" and extraFlags at 0, which are the values isServiceValid forwards.
	 */
	public SmartCertAidl(Context con, SmartCertListener cb) {
		super();
		
		primaryPackage = decodeString(56, 227, 24);
		primaryComponent = new ComponentName(primaryPackage, decodeString(56, 14, 54));
		secondaryPackage = decodeString(56, 252, 25);
		secondaryComponent = new ComponentName(secondaryPackage, decodeString(56, 14, 54));
		
		vaccineEnabled = true;
		packageName = null;
		extraValue = "";
		lastResult = null;
		// new Handler() attaches to the Looper of the constructing thread, so the object has to be
		// built on a thread that has one; the PIN toast is later posted there.
		mainHandler = new Handler();
		
		mContext = con;
		mUsimAIDLCallback = cb;
		mServiceConnection = new RemoteServiceConnection(mUsimAIDLCallback);
	}
	
	/**
	 * Same setup as the two-argument constructor, except that extra and flags replace the defaults
	 * that isServiceValid forwards.
	 */
	public SmartCertAidl(Context con, SmartCertListener cb, String extra, int flags) {
		super();
		
		primaryPackage = decodeString(56, 227, 24);
		primaryComponent = new ComponentName(primaryPackage, decodeString(56, 14, 54));
		secondaryPackage = decodeString(56, 252, 25);
		secondaryComponent = new ComponentName(secondaryPackage, decodeString(56, 14, 54));
		
		vaccineEnabled = true;
		packageName = null;
		extraValue = "";
		lastResult = null;
		mainHandler = new Handler();
		
		mContext = con;
		mUsimAIDLCallback = cb;
		mServiceConnection = new RemoteServiceConnection(mUsimAIDLCallback);
		extraValue = extra;
		extraFlags = flags;
	}
	
	/**
	 * The bind flag is not used to decide whether to bind; it only travels to the service as an
	 * intent extra.
	 */
	public void bindSmartCert(boolean bind) {
		int telecom = 0;
		String carrier;
		
		// 통신사 이름 또는 모델명의 마지막 글자로 연결할 서비스를 고른다
		TelephonyManager manager = (TelephonyManager)mContext.getApplicationContext().getSystemService(decodeString(69, 0, 4));
		
		carrier = manager.getNetworkOperatorName();
		
		// Carrier matches are tried in order and the first one wins, so a name matching both the
		// first and the later patterns gets telecom 0.
		if (carrier.toLowerCase().contains(decodeString(40, 251, 1).toLowerCase())) {
			telecom = 0;
		} else if ((carrier.toLowerCase()).contains((decodeString(32, 277, 1)).toLowerCase())
				|| (carrier.toLowerCase()).contains((decodeString(68, 291, 4)).toLowerCase())
				) {
			telecom = 1;
		} else if ((carrier.toLowerCase()).contains((decodeString(33, 290, 1)).toLowerCase())) {
			telecom = 2;
		} else {
			// The first character built by decodeString depends only on code, so each
			// one-character suffix compared here is the first character of the pattern with the
			// same code used in the carrier test above.
			String model = Build.MODEL;
			
			String suffix = model.substring(model.length() - 1, model.length());
			
			if (suffix.equalsIgnoreCase(decodeString(40, 251, 0))) {
				telecom = 0;
			}
			else if (suffix.equalsIgnoreCase(decodeString(32, 212, 0))) {
				telecom = 1;
			}
			else if (suffix.equalsIgnoreCase(decodeString(33, 180, 0))) {
				telecom = 2;
			}
			else {
				// Any unmatched suffix falls back to 0, so unknown devices bind
				// secondaryComponent.
				telecom = 0;
			}
		}
		
		Intent intent = new Intent ();
		// Captured here and reused by every later call that passes packageName, which is why
		// binding has to come before those calls.
		packageName = (mContext.getApplicationContext ()).getPackageName();
		
		// telecom 0 binds secondaryComponent and telecom 1 binds primaryComponent; only telecom 2
		// looks up its service by action.
		if (telecom == 0) 
			intent.setComponent (secondaryComponent);
		else if (telecom == 1)
			intent.setComponent (primaryComponent);
		else {
			intent.setAction(decodeString(56, 109, 59));
			// Android 5.0 and later bind only an explicit intent, so the service that answers the
			// action is named. If none answers, the intent keeps no component and the bind fails.
			ResolveInfo service = mContext.getPackageManager().resolveService(intent, 0);
			if (service != null)
				intent.setComponent(new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name));
		}

		// Put on the intent for every branch, after the component is chosen, so the bound service
		// receives the caller's bind flag.
		intent.putExtra(decodeString(72, 212, 15), bind);
		
		// The && short-circuits, so with no component bindService is never called and result is
		// false; binding uses the application context, which unbindSmartCert also uses.
		boolean result = intent.getComponent() != null && ((Activity)mContext).getApplication().getApplicationContext().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		
		if (!result) {
			// Only a failed bind is reported here, with result code 9002; a successful bind
			// returns without calling the listener.
			SmartCertResult resCode = new SmartCertResult(decodeString(50569, 78, 11), 9002);
			mUsimAIDLCallback.onSmartCertBind(resCode);
			return;
		}
	}
	
	/**
	 * Unbinds through the same application context and connection object that bindSmartCert used.
	 */
	public void unbindSmartCert() {
		if (null != mServiceConnection)
			((Activity)mContext).getApplication().getApplicationContext().unbindService(mServiceConnection);
	}

	/**
	 * Each remote wrapper starts with this check and throws RemoteException until the connection
	 * holds a service reference, so callers see one exception type for "not connected".
	 */
	public SmartCertResult getResultCode () throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException ();
		}
		
		return mServiceConnection.mUSimCertAidlService.getResultCode();
	}

	public void disableVaccine() {
		vaccineEnabled = false;
	}

	/**
	 * Synchronized so that concurrent callers cannot interleave their writes of lastResult and
	 * isUpdateState.
	 */
	public synchronized SmartCertResult isServiceValid() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		lastResult = mServiceConnection.mUSimCertAidlService.isServiceValid(vaccineEnabled, packageName, extraValue, extraFlags);
		
		// 비밀번호가 초기화된 상태이면 안내 메시지를 띄운다
		boolean isInit = mServiceConnection.mUSimCertAidlService.isInitPin();
		// Read right after the validity call, so callers inspecting isUpdateState after this
		// method see the state from this call.
		isUpdateState = mServiceConnection.mUSimCertAidlService.getUpdateState();
		
		if (isInit) {
			// The toast is posted to mainHandler instead of being shown directly, because this
			// method may run on a thread without a Looper; exceptions inside the runnable are
			// printed and not rethrown.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						Toast.makeText(mContext, "스마트인증 비밀번호가 초기화 되어 있습니다.\n스마트공인인증을 실행하여 비밀번호를 설정하여 주세요.", Toast.LENGTH_LONG).show();
						Toast.makeText(mContext, "스마트인증 비밀번호가 초기화 되어 있습니다.\n스마트공인인증을 실행하여 비밀번호를 설정하여 주세요.", Toast.LENGTH_LONG).show();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});
		}

		return lastResult;
	}

	/**
	 * Needs a connected service and a previous isServiceValid call, since lastResult is
	 * dereferenced right away; CODE is handed to startActivityForResult so the caller can match
	 * the returned result.
	 */
	public void startJoinMember(int CODE) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		int errorCode = lastResult.getResultCode();
		String appPkgName = (mContext.getApplicationContext()).getPackageName();
		
		Intent intent = new Intent();
		// The intent has an action only, so Android picks whichever activity handles it; the
		// extras carry the phone number, the last result code, the registration URL, the timeout,
		// the vaccine flag and the caller's package.
		intent.setAction(decodeString(56, 180, 32));
		String key = decodeString(69, 68, 10);
		
		TelephonyManager manager = (TelephonyManager) mContext.getSystemService(decodeString(69, 0, 4));
		// Every occurrence of the three-character decoded pattern is replaced with a single
		// decoded character. The contains test only skips the replace when the pattern is absent.
		// A SIM that does not store its number gives null, which is passed on as it is.
		String phone = manager.getLine1Number();
		if (phone != null && phone.contains(decodeString(0, 107, 2)))
			phone = phone.replace(decodeString(0, 107, 2), decodeString(5, 107, 0));
		
		intent.putExtra(key, phone);
		intent.putExtra(decodeString(72, 100, 7), true);
		
		intent.putExtra(decodeString(62, 168, 12), errorCode);
		intent.putExtra(decodeString(63, 278, 6), mServiceConnection.mUSimCertAidlService.getRegisterURL());
		// The service's timeout is multiplied by 1000 before it is sent, so a value of 30 is sent
		// as 30000.
		int sessionTimeout = mServiceConnection.mUSimCertAidlService.getRegisterSessionTimout() * 1000;
		intent.putExtra(decodeString(73, 284, 6), sessionTimeout);
		
		intent.putExtra(decodeString(62, 89, 11), vaccineEnabled);
		intent.putExtra(decodeString(69, 4, 10), appPkgName);
		((Activity)mContext).startActivityForResult(intent, CODE);
	}
	
	/**
	 * Forwards the caller's package name, so the count the service returns is tied to that
	 * package.
	 */
	public int getCertCount() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getCertCount(packageName);
	}
	
	/**
	 * Looks a certificate up by issuer DN, serial and subject DN together, and the package name
	 * goes with them as with the other per-certificate calls.
	 */
	public int findCertIndex(String issuerDN, String serial, String subjectDN) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.findCertIndex(issuerDN, serial, subjectDN, packageName);
	}
	
	public int getMaxCertCount() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getMaxCertCount();
	}
	
	/**
	 * Like the getters after it, this takes a certificate index and passes it unchanged, with
	 * packageName, to the service.
	 */
	public byte[] getCertificate(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getCertificate(index, packageName);
	}
	
	public String getIssuerDN(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getIssuerDN(index, packageName);
	}
	
	/**
	 * Unlike the index-based getters, the two DN attribute methods send no package name and act
	 * only on the DN string given.
	 */
	public String getDNAttributeValue(String type, String dn) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getDNAttributeValue(type, dn);
	}
	
	public String[] getDNAttributeValues(String type, String dn) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getDNAttributeValues(type, dn);
	}
	
	public String getSerialNumber(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getSerialNumber(index, packageName);
	}
	
	public String getSubjectDN(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getSubjectDN(index, packageName);
	}
	
	public String getSubjectAltName(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getSubjectAltName(index, packageName);
	}
	
	public String getValidStartDate(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getValidStartDate(index, packageName);
	}
	
	public String getExpiredDate(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getExpiredDate(index, packageName);
	}
	
	public String getCertificatePolicy(int index, boolean is2968) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getCertificatePolicy(index, is2968, packageName);
	}
	
	public int getMaxPinLen() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getMaxPinLen();
	}
	
	public String getTokenInfo(SmartCertInfoType infoType) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getTokenInfo(infoType);
	}
	
	public int getMinPinLen() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		mServiceConnection.mUSimCertAidlService.getMinPinLen();
		
		return 8;
	}
	
	public boolean isPinLocked() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.isPinLocked();
	}
	
	public int getRetryPinCount() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getRetryPinCount();
	}
	
	/**
	 * The PIN bytes go to the service as given; the outcome comes back as a SmartCertResult.
	 */
	public SmartCertResult login(byte[] pin) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.login(pin);
	}
	
	public void logout() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		mServiceConnection.mUSimCertAidlService.logout();
	}
	
	public void addUnSignedAttribute(String attr, byte[] value) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		mServiceConnection.mUSimCertAidlService.addUnSignedAttribute(attr, value);
	}
	
	/**
	 * The byte and Base64 variants take the same arguments and both append packageName, so they
	 * differ only in the form of the returned signature.
	 */
	public byte[] getSignedData(int index, SmartCertSignType signType, SmartCertSignOption signOption, byte[] policy, String OID) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getSignedData(index, signType, signOption, policy, OID, packageName);
	}
	
	public String getSignedDataBase64(int index, SmartCertSignType signType, SmartCertSignOption signOption, byte[] policy, String OID) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getSignedDataBase64(index, signType, signOption, policy, OID, packageName);
	}
	
	public byte[] addUnSignedAttributeWithSignedData(byte[] data) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.addUnSignedAttributeWithSignedData(data);
	}
	
	public byte[] getVIDRandom(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getVIDRandom(index, packageName);
	}

	public String getVIDRandomBase64(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getVIDRandomBase64(index, packageName);
	}
	
	public boolean verifyID(int index, byte[] vidDecrypt) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.verifyID(index, vidDecrypt, packageName);
	}
	
	/**
	 * Sends certificate, private key and PIN with the package name; deleteCertAndPriKey below
	 * removes by index for the same package.
	 */
	public SmartCertResult writeCertAndPriKey(byte[] cert, byte[] priKey, byte[] pin) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.writeCertAndPriKey(cert, priKey, pin, packageName);
	}
	
	public SmartCertResult deleteCertAndPriKey(int index) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.deleteCertAndPriKey(index, packageName);
	}
	
	// 자체 KeyGen이 가능한 단말
	public boolean possibleKeyGen() throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.possibleKeyGen();
	}
	
	/**
	 * Only the key-pair algorithm is sent; possibleKeyGen above reports whether the device
	 * supports generating keys itself.
	 */
	public byte[] genKeyPair(SmartCertKeyPairAlg enumkeypairAlg) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.genKeyPair(enumkeypairAlg);
	}
	
	public byte[] getPublicKey(byte[] pin) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getPublicKey(pin);
	}
	
	public byte[] getSignature(byte[] data, SmartCertSignAlg useSign, byte[] pin) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.getSignature(data, useSign, pin);
	}
	
	public SmartCertResult writeCertificate(byte[] cert, byte[] priKey) throws RemoteException
	{
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.writeCertificate(cert, priKey, packageName);
	}
	
	public String addUnSignedAttributeWithSignedDataBase64(String strBase64) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.addUnSignedAttributeWithSignedDataBase64(strBase64);
	}
	
	/**
	 * Both SD methods send only their own argument, with no package name.
	 */
	public SmartCertBag readCertFromSD(String fileName) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.readCertFromSD(fileName);
	}
	
	public SmartCertResult deleteSDMemoryCert(String cNo) throws RemoteException {
		if (mServiceConnection.mUSimCertAidlService == null) {
			throw new RemoteException();
		}
		
		return mServiceConnection.mUSimCertAidlService.deleteSDMemoryCert(cNo);
	}
	
	/**
	 * This method and setFilter skip the connected check that the other calls make, so they must
	 * only be called once the service reference is set.
	 */
	@Deprecated
	public void setOIDPolicy(String OID) throws RemoteException {
		mServiceConnection.mUSimCertAidlService.setOIDPolicy(OID, packageName);
	}

	public void setFilter(SmartCertFilterType type, String name) throws RemoteException {
		mServiceConnection.mUSimCertAidlService.setFilter(type, name, packageName);
	}

	// Builds (last + 1) characters: starts at (code + 43), then each next
	// character is the previous one minus encodedStrings[index] plus 198.
	private static String decodeString (int code, int index, int last) {
		// Deltas are read starting at encodedStrings[index + 4]: the first character comes from
		// code alone, then each following character uses the next table entry.
		index += 4;
		last++;
		int pos = -1;
		short[] buffer = encodedStrings;
		code += 43;
		// The array is sized before last is decremented, so last then serves as the final write
		// position.
		char[] s = new char[last];
		last--;

		int previous = 0;
		int delta = 0;
		boolean emit;
		if (buffer == null) {
			previous = last;
			delta = code;
			emit = false;
		} else {
			emit = true;
		}

		while (true) {
			if (emit) {
				pos++;
				s[pos] = (char) code;
				if (pos == last)
					return new String(s).intern();
				previous = code;
				delta = buffer[index];
				emit = false;
				continue;
			}
			// With previous 100 and delta 198, the next character is 100 - 198 + 198 = 100; a
			// delta under 198 raises the next character and one above lowers it.
			code = previous - delta + 198;
			index++;
			emit = true;
		}
	}

	/**
	 * Entries are read in sequence from index + 4, and each call consumes as many entries as
	 * characters it builds after the first one.
	 */
	private static final short encodedStrings[] = {
			12, 113, 64, 33, 206, 191, 199, 207, 213, 196, 190, 208, 192, 200, 221, 179, 186,
			206, 186, 200, 261, 144, 184, 211, 202, 186, 192, 212, 200, 180, 201, 207, 187, 193, 273, 127, 200, 208,
			194, 261, 129, 204, 210, 181, 196, 215, 196, 185, 196, 263, 135, 212, 252, 179, 151, 198, 194, 203, 244,
			151, 198, 245, 190, 203, 190, 191, 180, 185, 194, 211, 204, 196, 206, 191, 199, 207, 221, 159, 206, 209,
			195, 185, -3730, 7206, -5262, 2130, 1762, -15874, 14549, 1866, -15821, 15874, -3966, 188, 228, 168, 212,
			213, 187, 196, 198, 192, 193, 207, 212, 189, 208, 233, 190, 203, 190, 185, 204, 186, 200, 261, 144, 184,
			211, 202, 186, 192, 212, 200, 180, 201, 207, 187, 193, 273, 127, 200, 208, 194, 261, 129, 204, 210, 181,
			196, 215, 196, 185, 196, 263, 135, 212, 252, 179, 151, 198, 194, 203, 244, 151, 198, 245, 190, 203, 190,
			191, 180, 185, 194, 211, 204, 196, 253, 178, 191, 193, 208, 188, 230, 180, 185, 194, 211, 204, 196, 232,
			154, 209, 197, 186, 200, 261, 144, 184, 211, 202, 186, 192, 212, 200, 180, 201, 207, 187, 193, 273, 127,
			200, 208, 194, 261, 170, 193, 204, 193, 199, 206, 190, 209, 195, 185, 209, 191, 190, 239, 165, 193, 209,
			201, 195, 204, 200, 179, 209, 192, 199, 186, 200, 261, 144, 184, 211, 202, 186, 192, 212, 200, 180, 201,
			207, 187, 193, 273, 137, 189, 268, 127, 200, 208, 194, 206, 186, 200, 261, 144, 184, 211, 202, 186, 192,
			212, 200, 180, 201, 207, 187, 193, 273, 129, 206, 189, 268, 127, 200, 208, 194, 189, 193, 204, 193, 223,
			201, 204, 209, 194, 206, 220, 160, 199, 203, 201, 198, 205, 195
	};
}
