package com.nortevia.xecure.yessign;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.nortevia.sample.R;
import com.nortevia.xecure.util.XSLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * 공용앱 연동 도구: 신뢰 앱 목록 조회, 공용앱 호출 Intent 와 받은 Intent 의 검증, 인증서 주체 DN, Intent 기록.
 * <p>
 * 신뢰 앱 목록은 UTF-8 JSON 이다.
 * <pre>
 * {"applications":[{"package":"com.yessign.cert.android","certs":["&lt;서명 인증서 SHA-256, 16진수&gt;", ...]}, ...]}
 * </pre>
 * 목록에 패키지 이름이 있고, 설치된 그 앱의 서명 인증서 SHA-256 값이 항목의 certs 중 하나와 같으면 신뢰한다.
 * 목록 주소는 시스템 속성 {@link #mListURLKey} (운영) 과 {@link #mListTestURLKey} (테스트) 가 정하며,
 * 없으면 이 기기(127.0.0.1)의 목록 서버를 쓴다.
 */
public class YessignApplicationUtil {

	public interface OnCompleteListener<T> {
		void onComplete(T result, Exception exception);
	}

	public static final String mListURLKey		= "yessign.trusted.list.url";
	public static final String mListTestURLKey	= "yessign.trusted.list.test.url";
	private static final String mDefaultListURL		= "http://127.0.0.1:18210/trusted_app_list";
	private static final String mDefaultListTestURL	= "http://127.0.0.1:18210/test/trusted_app_list";
	private static final int mTimeout = 10000;

	/**
	 * 신뢰 앱 목록을 목록 서버에서 받아 온다. 결과는 메인 스레드에서 알린다: 성공이면 목록 바이트, 실패면 예외.
	 */
	public static void queryTrustedApplicationList(final Context pContext, final boolean pTest, final OnCompleteListener<byte[]> pListener) {
		final String aURL = pTest ? System.getProperty(mListTestURLKey, mDefaultListTestURL)
								  : System.getProperty(mListURLKey, mDefaultListURL);
		final Handler aMainHandler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] aList = null;
				Exception aException = null;
				try {
					aList = download(aURL);
					parseList(aList);
				} catch (Exception e) {
					XSLog.e("trusted list " + aURL + " : " + e);
					aList = null;
					aException = new Exception(pContext.getString(R.string.message_fail_trusted_list), e);
				}
				final byte[] fList = aList;
				final Exception fException = aException;
				aMainHandler.post(new Runnable() {
					@Override
					public void run() {
						pListener.onComplete(fList, fException);
					}
				});
			}
		}).start();
	}

	/**
	 * 설치되어 있고 목록이 신뢰하는 앱 가운데 pIntent 를 처리하는 화면을 지정한 Intent. 없으면 null.
	 *
	 * @param pPackageName null 이 아니면 이 패키지만 찾는다
	 */
	public static Intent getExplicitIntent(Context pContext, byte[] pList, Intent pIntent, String pPackageName) {
		List<ResolveInfo> aInfos = pContext.getPackageManager().queryIntentActivities(pIntent, 0);
		for (ResolveInfo aInfo : aInfos) {
			ActivityInfo aActivity = aInfo.activityInfo;
			if (pPackageName != null && !pPackageName.equals(aActivity.packageName)) {
				continue;
			}
			if (isTrustedApplication(pContext, pList, aActivity.packageName)) {
				Intent aExplicit = new Intent(pIntent);
				aExplicit.setClassName(aActivity.packageName, aActivity.name);
				return aExplicit;
			}
		}
		return null;
	}

	/**
	 * 받은 Intent 가 있고, 그것을 보낸 앱이 목록이 신뢰하는 앱일 때 true.
	 */
	public static boolean checkReceivedIntent(Context pContext, byte[] pList, String pCallingPackage, Intent pIntent) {
		if (pIntent == null || pCallingPackage == null) {
			return false;
		}
		return isTrustedApplication(pContext, pList, pCallingPackage);
	}

	/**
	 * DER 인증서의 주체 DN. 인증서가 아니면 null.
	 */
	public static String getCertSubjectDn(byte[] pCertificateDER) {
		try {
			X509Certificate aCert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(pCertificateDER));
			return aCert.getSubjectX500Principal().getName();
		} catch (CertificateException e) {
			return null;
		}
	}

	/**
	 * Intent 를 기록한다. 바이트 배열 값은 길이만 남긴다.
	 */
	public static void printIntent(String pTag, Intent pIntent) {
		StringBuilder aText = new StringBuilder(pTag);
		aText.append(" action=").append(pIntent.getAction()).append(" data=").append(pIntent.getDataString());
		Bundle aExtras = pIntent.getExtras();
		if (aExtras != null) {
			for (String aKey : aExtras.keySet()) {
				Object aValue = aExtras.get(aKey);
				aText.append(' ').append(aKey).append('=');
				aText.append(aValue instanceof byte[] ? "byte[" + ((byte[]) aValue).length + "]" : String.valueOf(aValue));
			}
		}
		XSLog.d(aText.toString());
	}

	private static boolean isTrustedApplication(Context pContext, byte[] pList, String pPackageName) {
		try {
			JSONArray aCerts = null;
			JSONArray aApps = parseList(pList);
			for (int i = 0; i < aApps.length(); i++) {
				if (pPackageName.equals(aApps.getJSONObject(i).optString("package"))) {
					aCerts = aApps.getJSONObject(i).getJSONArray("certs");
				}
			}
			if (aCerts == null) {
				return false;
			}
			PackageInfo aPackage = pContext.getPackageManager().getPackageInfo(pPackageName, PackageManager.GET_SIGNATURES);
			if (aPackage.signatures == null) {
				return false;
			}
			MessageDigest aDigest = MessageDigest.getInstance("SHA-256");
			for (Signature aSignature : aPackage.signatures) {
				String aHash = toHex(aDigest.digest(aSignature.toByteArray()));
				for (int i = 0; i < aCerts.length(); i++) {
					if (aHash.equalsIgnoreCase(aCerts.getString(i))) {
						return true;
					}
				}
			}
		} catch (JSONException | PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			XSLog.e("trusted application check " + pPackageName + " : " + e);
		}
		return false;
	}

	private static JSONArray parseList(byte[] pList) throws JSONException {
		return new JSONObject(new String(pList, StandardCharsets.UTF_8)).getJSONArray("applications");
	}

	private static byte[] download(String pURL) throws IOException {
		HttpURLConnection aConnection = (HttpURLConnection) new URL(pURL).openConnection();
		aConnection.setConnectTimeout(mTimeout);
		aConnection.setReadTimeout(mTimeout);
		try {
			if (aConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + aConnection.getResponseCode());
			}
			InputStream aIn = aConnection.getInputStream();
			ByteArrayOutputStream aOut = new ByteArrayOutputStream();
			byte[] aBuffer = new byte[4096];
			int aRead;
			while ((aRead = aIn.read(aBuffer)) > 0) {
				aOut.write(aBuffer, 0, aRead);
			}
			return aOut.toByteArray();
		} finally {
			aConnection.disconnect();
		}
	}

	private static String toHex(byte[] pBytes) {
		StringBuilder aHex = new StringBuilder();
		for (byte b : pBytes) {
			aHex.append(String.format("%02X", b));
		}
		return aHex.toString();
	}
}
