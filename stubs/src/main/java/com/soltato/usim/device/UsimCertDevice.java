// Stand-in for a device: the USIM certificate service of the carrier's certificate app, which keeps
// certificates and their keys on the USIM behind a PIN and signs with them. SmartCertAidl binds it.
package com.soltato.usim.device;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;

import com.soltato.usim.smartcert3rd.SmartCertAidlService;
import com.soltato.usim.smartcert3rd.SmartCertBag;
import com.soltato.usim.smartcert3rd.SmartCertFilterType;
import com.soltato.usim.smartcert3rd.SmartCertInfoType;
import com.soltato.usim.smartcert3rd.SmartCertKeyPairAlg;
import com.soltato.usim.smartcert3rd.SmartCertResult;
import com.soltato.usim.smartcert3rd.SmartCertSignAlg;
import com.soltato.usim.smartcert3rd.SmartCertSignOption;
import com.soltato.usim.smartcert3rd.SmartCertSignType;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;

/**
 * The USIM certificate service: certificates (index 0, 1, ...) with their RSA keys, a PIN that
 * locks after five wrong tries, and CMS signing (SHA256withRSA, content and signer certificate
 * included) while logged in. Calls it has no use for here throw UnsupportedOperationException.
 * The register page of startJoinMember comes from the system property "xecure.usim.register_url"
 * (default on 127.0.0.1).
 */
public class UsimCertDevice extends SmartCertAidlService.Stub {
	private static final int mMaxPinTries = 5;

	private final ArrayList<X509Certificate> mCertificates = new ArrayList<X509Certificate>();
	private final ArrayList<PrivateKey> mPrivateKeys = new ArrayList<PrivateKey>();
	private final byte[] mPin;
	private int mRetryPinCount = mMaxPinTries;
	private boolean mLoggedIn = false;
	private String mLastException = null;

	public UsimCertDevice(String aPin) {
		mPin = aPin.getBytes(StandardCharsets.UTF_8);
	}

	/** Puts a certificate and its key on the USIM, after those already there. */
	public void addCertificate(X509Certificate aCertificate, PrivateKey aPrivateKey) {
		mCertificates.add(aCertificate);
		mPrivateKeys.add(aPrivateKey);
	}

	/**
	 * Makes this device the service that a Robolectric run binds for any bindService that has no
	 * binding of its own (SmartCertAidl asks for the certificate app's service). Calls reach it
	 * through Parcels, as from another process.
	 */
	public static void install(Context aContext, UsimCertDevice aDevice) {
		Application aApplication = (Application) aContext.getApplicationContext();
		Shadows.shadowOf(aApplication).setComponentNameAndServiceForBindService(
				new ComponentName(UsimCertDevice.class.getPackage().getName(), UsimCertDevice.class.getName()),
				new RemoteBinder(aDevice));
	}

	private X509Certificate certAt(int aIndex) {
		if (aIndex < 0 || aIndex >= mCertificates.size()) {
			mLastException = "인증서가 없습니다: " + aIndex;
			return null;
		}
		return mCertificates.get(aIndex);
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("USIM 대역에 없는 기능입니다.");
	}

	@Override
	public SmartCertResult isServiceValid(boolean isDebug, String infoUrl, String systemID, int timeout) {
		// infoUrl carries the calling app's package; a caller that gave none is not served.
		if (infoUrl == null || infoUrl.length() == 0) {
			return new SmartCertResult("허가되지 않은 앱입니다.", 3001);
		}
		return new SmartCertResult("정상", 0);
	}

	@Override
	public boolean isInitPin() {
		return mPin.length == 0;
	}

	@Override
	public int getUpdateState() {
		return 0;
	}

	@Override
	public String getRegisterURL() {
		return System.getProperty("xecure.usim.register_url", "http://127.0.0.1:8080/usim/register");
	}

	@Override
	public int getRegisterSessionTimout() {
		return 300;
	}

	@Override
	public String getLastExceptions() {
		return mLastException;
	}

	@Override
	public int getCertCount(String policyOID) {
		return mCertificates.size();
	}

	@Override
	public byte[] getCertificate(int certType, String alias) throws RemoteException {
		X509Certificate aCertificate = certAt(certType);
		try {
			return aCertificate == null ? null : aCertificate.getEncoded();
		} catch (Exception e) {
			throw new RemoteException(e.getMessage());
		}
	}

	@Override
	public String getSubjectDN(int registeredDN, String alias) {
		X509Certificate aCertificate = certAt(registeredDN);
		return aCertificate == null ? null : aCertificate.getSubjectX500Principal().getName();
	}

	@Override
	public String getIssuerDN(int registeredDN, String alias) {
		X509Certificate aCertificate = certAt(registeredDN);
		return aCertificate == null ? null : aCertificate.getIssuerX500Principal().getName();
	}

	@Override
	public String getSerialNumber(int certType, String dn) {
		X509Certificate aCertificate = certAt(certType);
		return aCertificate == null ? null : aCertificate.getSerialNumber().toString(16);
	}

	@Override
	public String getValidStartDate(int certType, String alias) {
		X509Certificate aCertificate = certAt(certType);
		return aCertificate == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(aCertificate.getNotBefore());
	}

	@Override
	public String getExpiredDate(int certType, String alias) {
		X509Certificate aCertificate = certAt(certType);
		return aCertificate == null ? null : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(aCertificate.getNotAfter());
	}

	@Override
	public String getDNAttributeValue(String attribute, String alias) {
		// alias is the DN; attribute a short name such as CN or OU. The first value is returned.
		ASN1ObjectIdentifier aOid = BCStyle.INSTANCE.attrNameToOID(attribute);
		RDN[] aRdns = new X500Name(BCStyle.INSTANCE, alias).getRDNs(aOid);
		return aRdns.length == 0 ? null : IETFUtils.valueToString(aRdns[0].getFirst().getValue());
	}

	@Override
	public int getRetryPinCount() {
		return mRetryPinCount;
	}

	@Override
	public boolean isPinLocked() {
		return mRetryPinCount == 0;
	}

	@Override
	public SmartCertResult login(byte[] tokenPasswd) {
		mLoggedIn = false;
		if (mRetryPinCount == 0) {
			return new SmartCertResult("PIN이 잠겼습니다.", 1003);
		}
		if (tokenPasswd == null || !MessageDigest.isEqual(mPin, tokenPasswd)) {
			mRetryPinCount--;
			return new SmartCertResult("PIN이 일치하지 않습니다. 남은 횟수: " + mRetryPinCount, 1002);
		}
		mRetryPinCount = mMaxPinTries;
		mLoggedIn = true;
		return new SmartCertResult("정상", 0);
	}

	@Override
	public void logout() {
		mLoggedIn = false;
	}

	@Override
	public byte[] getSignedData(int signCertIndex, SmartCertSignType signType, SmartCertSignOption signOption,
			byte[] data_to_sign, String param1, String param2) {
		X509Certificate aCertificate = certAt(signCertIndex);
		if (aCertificate == null) {
			return null;
		}
		if (!mLoggedIn) {
			mLastException = "PIN 로그인이 필요합니다.";
			return null;
		}
		try {
			CMSSignedDataGenerator aGenerator = new CMSSignedDataGenerator();
			aGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(mPrivateKeys.get(signCertIndex)), aCertificate));
			aGenerator.addCertificates(new JcaCertStore(Collections.singletonList(aCertificate)));
			return aGenerator.generate(new CMSProcessableByteArray(data_to_sign), true).getEncoded();
		} catch (Exception e) {
			mLastException = e.getMessage();
			return null;
		}
	}

	@Override
	public String getSignedDataBase64(int signCertIndex, SmartCertSignType signType, SmartCertSignOption signOption,
			byte[] data_to_sign, String param1, String param2) {
		byte[] aSignedData = getSignedData(signCertIndex, signType, signOption, data_to_sign, param1, param2);
		return aSignedData == null ? null : Base64.getEncoder().encodeToString(aSignedData);
	}

	@Override
	public SmartCertResult getResultCode() {
		throw unsupported();
	}

	@Override
	public void setOIDPolicy(String signCertOIDs, String vidCertOIDs) {
		throw unsupported();
	}

	@Override
	public int getMaxCertCount() {
		throw unsupported();
	}

	@Override
	public int getMaxPinLen() {
		throw unsupported();
	}

	@Override
	public int getMinPinLen() {
		throw unsupported();
	}

	@Override
	public String[] getDNAttributeValues(String attribute, String alias) {
		throw unsupported();
	}

	@Override
	public String getCertificatePolicy(int certType, boolean needTitle, String langType) {
		throw unsupported();
	}

	@Override
	public byte[] getVIDRandom(int vidCertIndex, String bankCode) {
		throw unsupported();
	}

	@Override
	public String getVIDRandomBase64(int vidCertIndex, String bankCode) {
		throw unsupported();
	}

	@Override
	public boolean verifyID(int vidCertIndex, byte[] pkcs7_RandomVID, String bankCode) {
		throw unsupported();
	}

	@Override
	public SmartCertResult writeCertAndPriKey(byte[] encCertificate, byte[] optionEncKey, byte[] optionIV, String password) {
		throw unsupported();
	}

	@Override
	public boolean possibleKeyGen() {
		throw unsupported();
	}

	@Override
	public byte[] genKeyPair(SmartCertKeyPairAlg pairAlg) {
		throw unsupported();
	}

	@Override
	public byte[] getPublicKey(byte[] encPriCert) {
		throw unsupported();
	}

	@Override
	public byte[] getSignature(byte[] encPriCert, SmartCertSignAlg signAlg, byte[] data_to_sign) {
		throw unsupported();
	}

	@Override
	public SmartCertResult writeCertificate(byte[] encPriCert, byte[] encCertificate, String licenseCode) {
		throw unsupported();
	}

	@Override
	public SmartCertResult deleteCertAndPriKey(int conditionType, String password) {
		throw unsupported();
	}

	@Override
	public String getUpdateURL() {
		throw unsupported();
	}

	@Override
	public SmartCertResult getIsServiceValidState() {
		throw unsupported();
	}

	@Override
	public void addUnSignedAttribute(String oid, byte[] data_to_addUnSignedAttribute) {
		throw unsupported();
	}

	@Override
	public byte[] addUnSignedAttributeWithSignedData(byte[] signedData) {
		throw unsupported();
	}

	@Override
	public String addUnSignedAttributeWithSignedDataBase64(String signedData) {
		throw unsupported();
	}

	@Override
	public String getSubjectAltName(int certType, String alias) {
		throw unsupported();
	}

	@Override
	public int findCertIndex(String issuerDN, String serialNum, String storage, String policyOID) {
		throw unsupported();
	}

	@Override
	public String getTokenInfo(SmartCertInfoType infoType) {
		throw unsupported();
	}

	@Override
	public SmartCertBag readCertFromSD(String path) {
		throw unsupported();
	}

	@Override
	public SmartCertResult deleteSDMemoryCert(String filePath) {
		throw unsupported();
	}

	@Override
	public void setFilter(SmartCertFilterType type, String value1, String value2) {
		throw unsupported();
	}
}
