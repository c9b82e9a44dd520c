package com.nortevia.xecure;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.keypad.RequestCertificateWithXK;
import com.nortevia.xecure.ui.crypto.SignCertSelectWindow;
import com.nortevia.xecure.ui.crypto.VerifyErrorWindow;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartFileSign;
import com.nortevia.xecure.ui.crypto.XecureSmartFileUpload;
import com.nortevia.xecure.ui.crypto.XecureSmartInputVID;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;

/**
 * The calls that the browser's pages make through the JavaScript interface "XecureWeb". Each runs
 * on the page's thread: it opens its window through BlockerActivityUtil, waits for it, then does
 * the work with CertMgr. Binary results are Base64. A cancelled window gives "", a failure a text
 * that starts with "ERROR:".
 */
public class XecureSmart {
	public static int mDefaultMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
	/** CertMgr.verifyCert's location of the server certificate of session i (getSessionList order): this + i. */
	public static final int mSessionCertLocation = 100000;

	private static final String mError = "ERROR: ";

	private static XecureSmart mXecureSmart = null;
	private static IsoDep mIsoDep = null;
	private static int mICCardCertIndex = 0;

	private final List<Session> mSessionList = new ArrayList<Session>();
	private long mLastSessionID = 0;

	/** A session that the page opened with a server certificate. */
	public static class Session {
		public final long mID;
		public final String mXaddr;
		public final byte[] mServerCert;

		Session(long aID, String aXaddr, byte[] aServerCert) {
			mID = aID;
			mXaddr = aXaddr;
			mServerCert = aServerCert;
		}
	}

	public static synchronized XecureSmart getInstance() {
		if (mXecureSmart == null) {
			mXecureSmart = new XecureSmart();
		}
		return mXecureSmart;
	}

	/** SignCertSelectWindow hands over the IC card it read and the chosen certificate (from 1). */
	public static void setmToken(IsoDep aIsoDep, int aCertIndex) {
		mIsoDep = aIsoDep;
		mICCardCertIndex = aCertIndex;
	}

	/**
	 * Signs aPlainText with a certificate the user picks. aMode is "sign", "logon", "renew" or
	 * "revoke" (the window's call mode); renew signs with the old password. aSearchValue limits
	 * the list to an issuer ("" for all), aOption is the page's sign option.
	 */
	@JavascriptInterface
	public String signData(String aXaddr, String aMode, String aSearchValue, String aPlainText, int aOption) {
		String aCallMode = null;
		if ("sign".equals(aMode)) {
			aCallMode = SignCertSelectWindow.mCallModeSign;
		} else if ("logon".equals(aMode)) {
			aCallMode = SignCertSelectWindow.mCallModeBlockEncCallBack;
		} else if ("renew".equals(aMode)) {
			aCallMode = SignCertSelectWindow.mCallModeRenew;
		} else if ("revoke".equals(aMode)) {
			aCallMode = SignCertSelectWindow.mCallModeRevoke;
		} else {
			return mError + "unknown mode " + aMode;
		}
		Intent aIntent = newSelectIntent(aXaddr, aCallMode, aSearchValue);
		aIntent.putExtra(SignCertSelectWindow.mPainTextKey, aPlainText);
		aIntent.putExtra(SignCertSelectWindow.mSignOption, aOption);

		Intent aResult = startWindow(aIntent);
		if (aResult == null) {
			return "";
		}
		int aMediaID = aResult.getIntExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID);
		byte[] aData = aPlainText.getBytes(StandardCharsets.UTF_8);
		if (aMediaID == XecureSmartCertMgr.mCERT_DREAMSECURE_USIM || aMediaID == XecureSmartCertMgr.mCERT_DALLERIA_USIM) {
			// The USIM signed the text itself.
			return aResult.getStringExtra("usim_sign_cert_result");
		}
		if (aMediaID == XecureSmartCertMgr.mCERT_LOCATION_ICCARD) {
			return signWithICCard(new String(aResult.getByteArrayExtra("password_key")), aData);
		}
		String aPassword = getPassword(aResult, aCallMode.equals(SignCertSelectWindow.mCallModeRenew) ? "old_password_key" : "password_key");
		byte[] aSigned = CertMgr.getInstance().signData(aMediaID, aResult.getStringExtra("subject_rdn_key"), aPassword, aData);
		return encodeResult(aSigned);
	}

	/** Envelopes aPlainText (CMS EnvelopedData) to a certificate the user picks. */
	@JavascriptInterface
	public String envelopData(String aXaddr, String aPlainText) {
		Intent aResult = startWindow(newSelectIntent(aXaddr, SignCertSelectWindow.mCallModeEnvelop, ""));
		if (aResult == null) {
			return "";
		}
		CertMgr aCertMgr = CertMgr.getInstance();
		int aMediaID = aResult.getIntExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID);
		X509Certificate aCert = null;
		try {
			if (aMediaID == XecureSmartCertMgr.mCERT_LOCATION_ICCARD) {
				// The certificate chosen on the IC card (the PIN it asked is not needed here).
				TokenControl aToken = new TokenControl(mIsoDep);
				if (!aToken.Connect()) {
					return mError + "IC card not connected";
				}
				try {
					aCert = readICCardCertificate(aToken);
				} finally {
					aToken.Disconnect();
				}
			} else {
				aCert = aCertMgr.getCertificate(aMediaID, aResult.getStringExtra("subject_rdn_key"));
			}
			if (aCert == null) {
				return mError + XCoreUtil.lastErrMsg();
			}
			return encodeResult(aCertMgr.envelopData(aCert.getEncoded(), aPlainText.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			return mError + e.getMessage();
		}
	}

	/** Opens aEnvelopedData (Base64 CMS EnvelopedData) with the key of a certificate the user picks. */
	@JavascriptInterface
	public String decryptData(String aXaddr, String aEnvelopedData) {
		Intent aResult = startWindow(newSelectIntent(aXaddr, SignCertSelectWindow.mCallModeDecryption, ""));
		if (aResult == null) {
			return "";
		}
		byte[] aPlain = null;
		try {
			aPlain = CertMgr.getInstance().decryptData(aResult.getIntExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID),
					aResult.getStringExtra("subject_rdn_key"), getPassword(aResult, "password_key"),
					Base64.decode(aEnvelopedData, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			XCoreUtil.setError(CertMgr.mErrFile, "Base64 형식이 아닙니다.");
		}
		if (aPlain == null) {
			return mError + XCoreUtil.lastErrMsg();
		}
		return new String(aPlain, StandardCharsets.UTF_8);
	}

	/** Signs the file aInFilePath with a certificate the user picks; returns the signed file's path. */
	@JavascriptInterface
	public String fileSign(String aXaddr, String aInFilePath, String aOutDir, int aOption) {
		Intent aResult = startWindow(newSelectIntent(aXaddr, SignCertSelectWindow.mCallModeFilsSignInfo, ""));
		if (aResult == null) {
			return "";
		}
		Intent aIntent = new Intent(getContext(), XecureSmartFileSign.class);
		aIntent.putExtra(XecureSmartFileSign.mSessionIDKey, findSessionID(aXaddr));
		aIntent.putExtra(XecureSmartFileSign.mXaddrKey, aXaddr);
		aIntent.putExtra(XecureSmartFileSign.mInFilePathKey, aInFilePath);
		aIntent.putExtra(XecureSmartFileSign.mOutDirKey, aOutDir);
		aIntent.putExtra(XecureSmartFileSign.mSignOptionKey, aOption);
		aIntent.putExtra(XecureSmartFileSign.mMediaIDKey, aResult.getIntExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID));
		aIntent.putExtra(XecureSmartFileSign.mSubjectDNKey, aResult.getStringExtra("subject_rdn_key"));
		aIntent.putExtra(XecureSmartFileSign.mPasswordKey, getPassword(aResult, "password_key").getBytes());

		Intent aSignResult = startWindow(aIntent);
		return aSignResult == null ? "" : aSignResult.getStringExtra(XecureSmartFileSign.mResultKey);
	}

	/** Uploads aInFilePath to http://aHostName:aPort/aPath?aQueryString; returns the server's reply. */
	@JavascriptInterface
	public String fileUpload(String aXaddr, String aPath, String aQueryString, String aHostName, int aPort,
			String aInFilePath, String aEncString, String aCookie) {
		Intent aIntent = new Intent(getContext(), XecureSmartFileUpload.class);
		aIntent.putExtra(XecureSmartFileUpload.mSessionIDKey, findSessionID(aXaddr));
		aIntent.putExtra(XecureSmartFileUpload.mXaddrKey, aXaddr);
		aIntent.putExtra(XecureSmartFileUpload.mPathKey, aPath);
		aIntent.putExtra(XecureSmartFileUpload.mQueryStringKey, aQueryString);
		aIntent.putExtra(XecureSmartFileUpload.mHostNameKey, aHostName);
		aIntent.putExtra(XecureSmartFileUpload.mPortKey, aPort);
		aIntent.putExtra(XecureSmartFileUpload.mInFilePathKey, aInFilePath);
		aIntent.putExtra(XecureSmartFileUpload.mEncStringKey, aEncString);
		aIntent.putExtra(XecureSmartFileUpload.mCookieKey, aCookie);

		BlockerActivityResult aBlocker = BlockerActivityUtil.startBlockerActivity(getContext(), aIntent);
		String aReply = aBlocker.getResultIntent() == null ? null : aBlocker.getResultIntent().getStringExtra(XecureSmartFileUpload.mResultKey);
		// A failed upload gives its reason; only a cancel gives "".
		return aReply == null || "CANCEL".equals(aReply) ? "" : aReply;
	}

	/** Asks the user for a VID. */
	@JavascriptInterface
	public String inputVID() {
		Intent aResult = startWindow(new Intent(getContext(), XecureSmartInputVID.class));
		return aResult == null ? "" : new String(aResult.getByteArrayExtra("vid_key"));
	}

	/**
	 * Asks for a new password and makes a key pair kept under it in aMediaID; returns the PKCS#10
	 * request for aSubjectDN.
	 */
	@JavascriptInterface
	public String requestCertificate(String aSubjectDN, int aMediaID) {
		Intent aIntent = new Intent(getContext(), RequestCertificateWithXK.class);
		aIntent.putExtra(RequestCertificateWithXK.mMediaIDKey, aMediaID);
		Intent aResult = startWindow(aIntent);
		if (aResult == null) {
			return "";
		}
		String aPassword;
		String aEncrypted = aResult.getStringExtra(RequestCertificateWithXK.mEncryptedDataKey);
		if (aEncrypted != null) {
			// With keypad encryption the password key carries the random value.
			aPassword = decrypt(aEncrypted, aResult.getByteArrayExtra(RequestCertificateWithXK.mPasswordKey));
		} else {
			aPassword = new String(aResult.getByteArrayExtra(RequestCertificateWithXK.mPasswordKey));
		}
		return encodeResult(CertMgr.getInstance().generateCertRequest(
				aResult.getIntExtra(RequestCertificateWithXK.mMediaIDKey, aMediaID), aSubjectDN, aPassword));
	}

	/**
	 * Opens a session with the server certificate aServerCert (Base64 DER). One that does not
	 * verify is shown in VerifyErrorWindow, where the user may continue or stop. Returns the
	 * session's id, or "" when stopped.
	 */
	@JavascriptInterface
	public String openSession(String aXaddr, String aServerCert) {
		byte[] aCertDer;
		try {
			aCertDer = Base64.decode(aServerCert, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			return mError + e.getMessage();
		}
		int aVerifyResult = CertMgr.getInstance().verifyCertificate(aCertDer);
		if (aVerifyResult != 0 && aVerifyResult != 1) {
			String aErrorMsg = XCoreUtil.lastErrMsg();
			// Full data of the certificate; "" when it is no certificate at all.
			String aCertInfo = new ICCardMgr().makeCertificateListFromByteArray(aCertDer, 0);
			if (aCertInfo.length() == 0) {
				return mError + aErrorMsg;
			}
			Intent aIntent = new Intent(getContext(), VerifyErrorWindow.class);
			aIntent.putExtra(VerifyErrorWindow.mCertInfoKey, aCertInfo);
			aIntent.putExtra(VerifyErrorWindow.mErrorMsgKey, aErrorMsg);
			if (startWindow(aIntent) == null) {
				return "";
			}
		}
		synchronized (mSessionList) {
			Session aSession = new Session(++mLastSessionID, aXaddr, aCertDer);
			mSessionList.add(aSession);
			return String.valueOf(aSession.mID);
		}
	}

	/** The sessions opened so far, oldest first. */
	public List<Session> getSessionList() {
		synchronized (mSessionList) {
			return new ArrayList<Session>(mSessionList);
		}
	}

	/** The id of aXaddr's latest session, -1 when it has none. */
	private long findSessionID(String aXaddr) {
		List<Session> aSessionList = getSessionList();
		for (int i = aSessionList.size() - 1; i >= 0; i--) {
			if (aSessionList.get(i).mXaddr.equals(aXaddr)) {
				return aSessionList.get(i).mID;
			}
		}
		return -1;
	}

	private static Context getContext() {
		return XApplication.getContext();
	}

	private Intent newSelectIntent(String aXaddr, String aCallMode, String aSearchValue) {
		Intent aIntent = new Intent(getContext(), SignCertSelectWindow.class);
		aIntent.putExtra(SignCertSelectWindow.mCallModeKey, aCallMode);
		aIntent.putExtra(SignCertSelectWindow.mXaddrKey, aXaddr);
		aIntent.putExtra(SignCertSelectWindow.mPluginSessionIDKey, findSessionID(aXaddr));
		aIntent.putExtra(SignCertSelectWindow.mMediaIDKey, mDefaultMediaID);
		aIntent.putExtra(SignCertSelectWindow.mSearchValueKey, aSearchValue == null ? "" : aSearchValue);
		return aIntent;
	}

	/** Opens a window and waits for it: its result intent, or null when it did not end with OK. */
	private Intent startWindow(Intent aIntent) {
		BlockerActivityResult aResult = BlockerActivityUtil.startBlockerActivity(getContext(), aIntent);
		if (aResult.getResultCode() != Activity.RESULT_OK || aResult.getResultIntent() == null) {
			XSLog.i("[XecureSmart] window ended with " + aResult.getResultCode());
			return null;
		}
		return aResult.getResultIntent();
	}

	/** The password of SignCertSelectWindow's result, taken back from the keypad's encryption when used. */
	private String getPassword(Intent aResult, String aPasswordKey) {
		String aEncrypted = aResult.getStringExtra("e_ncrypted_data_key");
		if (aEncrypted != null) {
			// With keypad encryption (renew too) the password to use is e_ncrypted_data_key.
			return decrypt(aEncrypted, aResult.getByteArrayExtra("random_value_key"));
		}
		byte[] aPassword = aResult.getByteArrayExtra(aPasswordKey);
		return aPassword == null ? "" : new String(aPassword);
	}

	private static String decrypt(String aEncrypted, byte[] aRandomValue) {
		byte[] aPlain = XKCoreWrapperToJni.decryptData(aEncrypted, aRandomValue);
		return aPlain == null ? "" : new String(aPlain, StandardCharsets.UTF_8);
	}

	private static String encodeResult(byte[] aResult) {
		if (aResult == null) {
			return mError + XCoreUtil.lastErrMsg();
		}
		return Base64.encodeToString(aResult, Base64.NO_WRAP);
	}

	/**
	 * Signs on the IC card that SignCertSelectWindow handed over: its certificate goes into a CMS
	 * SignedData whose signature the card makes over the signed attributes.
	 */
	private String signWithICCard(String aPin, byte[] aData) {
		final TokenControl aToken = new TokenControl(mIsoDep);
		if (!aToken.Connect()) {
			return mError + "IC card not connected";
		}
		try {
			X509Certificate aCert = readICCardCertificate(aToken);
			ICCardSigner aSigner = new ICCardSigner(aToken, aPin);
			CMSSignedDataGenerator aGenerator = new CMSSignedDataGenerator();
			aGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(aSigner, aCert));
			aGenerator.addCertificate(new JcaX509CertificateHolder(aCert));
			byte[] aSigned = aGenerator.generate(new CMSProcessableByteArray(aData), true).getEncoded();
			if (aSigner.mError != null) {
				return mError + aSigner.mError;
			}
			return Base64.encodeToString(aSigned, Base64.NO_WRAP);
		} catch (Exception e) {
			return mError + e.getMessage();
		} finally {
			aToken.Disconnect();
		}
	}

	/** The chosen certificate of the connected IC card; the card's error message when it has none. */
	private static X509Certificate readICCardCertificate(TokenControl aToken) throws Exception {
		Bundle aRequest = new Bundle();
		Bundle aResponse = new Bundle();
		aRequest.putString("REQUEST_ACTION", "GET_CERTIFICATE");
		aRequest.putInt("CERTIFICATE_INDEX", mICCardCertIndex);
		aToken.Transmit(aRequest, aResponse);
		if (!"0000".equals(aResponse.getString("RESULT_CODE"))) {
			throw new Exception(aResponse.getString("ERROR_MESSAGE"));
		}
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(aResponse.getByteArray("CERTIFICATE")));
	}

	/** Has the IC card sign (SHA256withRSA) what BouncyCastle writes to it. */
	private static class ICCardSigner implements ContentSigner {
		private final TokenControl mToken;
		private final String mPin;
		private final ByteArrayOutputStream mData = new ByteArrayOutputStream();
		private String mError = null;

		ICCardSigner(TokenControl aToken, String aPin) {
			mToken = aToken;
			mPin = aPin;
		}

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
		}

		public OutputStream getOutputStream() {
			return mData;
		}

		public byte[] getSignature() {
			Bundle aRequest = new Bundle();
			Bundle aResponse = new Bundle();
			aRequest.putString("REQUEST_ACTION", "SIGN_DATA");
			aRequest.putString("PIN", mPin);
			aRequest.putInt("CERTIFICATE_INDEX", mICCardCertIndex);
			aRequest.putByteArray("DATA", mData.toByteArray());
			mToken.Transmit(aRequest, aResponse);
			if (!"0000".equals(aResponse.getString("RESULT_CODE"))) {
				mError = aResponse.getString("ERROR_MESSAGE");
				return new byte[0];
			}
			return aResponse.getByteArray("SIGNATURE");
		}
	}
}
