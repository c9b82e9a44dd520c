// Stand-in for outside code: the KFTC mobile token library, which talks to an NFC security token
// (SecurityToken) through the IsoDep of its tag.
package kr.or.kftc.mobiletoken_lib.device_control;

import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.util.Log;

import kr.or.kftc.smartcard.SecurityToken;

/**
 * The connection to the token behind one IsoDep. Transmit hands a request Bundle to the token
 * and fills the response Bundle (see SecurityToken for the requests); without a connection the
 * answer is RESULT_CODE "6F01".
 */
public class TokenControl {
	private final IsoDep mIsoDep;
	private SecurityToken mToken = null;
	private boolean mDebug = false;

	public TokenControl(IsoDep aIsoDep) {
		mIsoDep = aIsoDep;
	}

	/** Connects to the token of the tag; false when the tag is gone or is no security token. */
	public boolean Connect() {
		try {
			mIsoDep.connect();
		} catch (Exception e) {
			return false;
		}
		mToken = SecurityToken.find(mIsoDep.getTag().getId());
		return mToken != null;
	}

	public void SetDebug(boolean aDebug) {
		mDebug = aDebug;
	}

	public void Transmit(Bundle aRequest, Bundle aResponse) {
		if (mToken == null || !mIsoDep.isConnected()) {
			aResponse.clear();
			aResponse.putString("RESULT_CODE", "6F01");
			aResponse.putString("ERROR_MESSAGE", "보안토큰이 연결되지 않았습니다.");
			return;
		}
		mToken.answer(aRequest, aResponse);
		if (mDebug) {
			Log.d("TokenControl", aRequest.getString("REQUEST_ACTION") + " -> " + aResponse.getString("RESULT_CODE"));
		}
	}

	public void Disconnect() {
		mToken = null;
		try {
			mIsoDep.close();
		} catch (Exception e) {
			Log.d("TokenControl", "close: " + e.getMessage());
		}
	}
}
