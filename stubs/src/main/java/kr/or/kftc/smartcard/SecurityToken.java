// Stand-in for a device: an NFC security token (the KFTC mobile token), which keeps certificates and
// their keys behind a PIN. The phone reaches it through TokenControl when it is held to the phone.
package kr.or.kftc.smartcard;

import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The token: certificates (CERTIFICATE_INDEX 1, 2, ...) with their RSA keys and a PIN that locks
 * after five wrong tries. Requests are Bundles with "REQUEST_ACTION"; every answer has
 * "RESULT_CODE" ("0000" success, else a status word with "ERROR_MESSAGE"):
 * <ul>
 * <li>"GET_CERTIFICATE_LIST": "CERT_COUNT" (int).</li>
 * <li>"GET_CERTIFICATE" with "CERTIFICATE_INDEX" (int): "CERTIFICATE" (DER).</li>
 * <li>"SIGN_DATA" with "PIN" (String), "CERTIFICATE_INDEX" (int) and "DATA" (byte[]):
 * "SIGNATURE", the SHA256withRSA (PKCS#1 v1.5) signature of DATA by that certificate's key. A
 * wrong PIN answers "63Cn" (n tries left), a locked PIN "6983".</li>
 * </ul>
 */
public class SecurityToken {
	private static final int mMaxPinTries = 5;
	private static final Map<ByteBuffer, SecurityToken> mTokens = new HashMap<ByteBuffer, SecurityToken>();
	private static int mNextTagID = 1;

	private final ArrayList<X509Certificate> mCertificates = new ArrayList<X509Certificate>();
	private final ArrayList<PrivateKey> mPrivateKeys = new ArrayList<PrivateKey>();
	private final String mPin;
	private int mRetryPinCount = mMaxPinTries;
	private final byte[] mTagID;

	public SecurityToken(String aPin) {
		mPin = aPin;
		synchronized (mTokens) {
			mTagID = ByteBuffer.allocate(4).putInt(mNextTagID++).array();
			mTokens.put(ByteBuffer.wrap(mTagID), this);
		}
	}

	/** Puts a certificate and its key on the token, after those already there. */
	public void addCertificate(X509Certificate aCertificate, PrivateKey aPrivateKey) {
		mCertificates.add(aCertificate);
		mPrivateKeys.add(aPrivateKey);
	}

	/** The NFC tag (IsoDep) that the phone sees when this token is held to it. */
	public Tag touch() {
		return Tag.createMockTag(mTagID, new int[] { TagTechnology.ISO_DEP }, new Bundle[] { new Bundle() }, 0L);
	}

	/** The token whose tag has this id, or null. */
	public static SecurityToken find(byte[] aTagID) {
		synchronized (mTokens) {
			return mTokens.get(ByteBuffer.wrap(aTagID));
		}
	}

	private static void fail(Bundle aResponse, String aCode, String aMessage) {
		aResponse.putString("RESULT_CODE", aCode);
		aResponse.putString("ERROR_MESSAGE", aMessage);
	}

	/** Answers one request into aResponse, which is emptied first. */
	public synchronized void answer(Bundle aRequest, Bundle aResponse) {
		aResponse.clear();
		String aAction = aRequest.getString("REQUEST_ACTION");
		int aIndex = aRequest.getInt("CERTIFICATE_INDEX", 0) - 1;

		if ("GET_CERTIFICATE_LIST".equals(aAction)) {
			aResponse.putString("RESULT_CODE", "0000");
			aResponse.putInt("CERT_COUNT", mCertificates.size());
			return;
		}
		if (!"GET_CERTIFICATE".equals(aAction) && !"SIGN_DATA".equals(aAction)) {
			fail(aResponse, "6D00", "지원하지 않는 요청입니다: " + aAction);
			return;
		}
		if (aIndex < 0 || aIndex >= mCertificates.size()) {
			fail(aResponse, "6A82", "인증서가 없습니다: " + (aIndex + 1));
			return;
		}
		try {
			if ("GET_CERTIFICATE".equals(aAction)) {
				aResponse.putByteArray("CERTIFICATE", mCertificates.get(aIndex).getEncoded());
			} else {
				if (mRetryPinCount == 0) {
					fail(aResponse, "6983", "PIN이 잠겼습니다.");
					return;
				}
				if (!mPin.equals(aRequest.getString("PIN"))) {
					mRetryPinCount--;
					fail(aResponse, "63C" + mRetryPinCount, "PIN이 일치하지 않습니다. 남은 횟수: " + mRetryPinCount);
					return;
				}
				mRetryPinCount = mMaxPinTries;
				Signature aSignature = Signature.getInstance("SHA256withRSA");
				aSignature.initSign(mPrivateKeys.get(aIndex));
				aSignature.update(aRequest.getByteArray("DATA"));
				aResponse.putByteArray("SIGNATURE", aSignature.sign());
			}
			aResponse.putString("RESULT_CODE", "0000");
		} catch (Exception e) {
			fail(aResponse, "6F00", "토큰 오류: " + e.getMessage());
		}
	}
}
