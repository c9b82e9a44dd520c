/*
 * Checks whether a SIM-based certificate service can be used, and launches installation of the
 * carrier apps it needs. The service check builds a request body from the caller's password, the
 * calling package name, the network operator name and the line number. It posts that body over
 * HTTPS and maps the reply's error code and message into a SmartCertResult or a two-entry map.
 * getTelecom picks carrier code 0, 1 or 2 and installSmartCert uses it with
 * SmartCertAidl.isUpdateState to choose which app or agent install screen to open. Each install
 * launch sets the static isAPKInstall flag and posts a delayed message on the static
 * mTimeOutHandler that clears it, so setServiceTimeOut must create that handler before any launch.
 * All literal text comes from decodeString over the shared delta table.
 */
package com.soltato.usim.smartcert3rd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.soltato.usim.smartcert3rd.client.SmartCertAidl;
import com.soltato.usim.smartcert3rd.client.SmartCertInstalledListener;
import com.soltato.usim.smartcert3rd.client.SmartCertListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Hashtable;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({ "deprecation"})
public class SmartUsimInstallFunc {
	// Delta table read by decodeString: a string of n characters consumes n-1 consecutive entries
	// starting at index 1072 minus the offset argument, so separate strings share one array by
	// using different offsets.
	private static final short[] encodedChars = {89, -107, 107, -101, -13, 10, -14, 3, 6, 5, 54, -59, -5, -6, 15, -9, -6, 70, -53,
			2, -19, 15, -2, -8, -3, -7, 75, -22, -1, -1, 5, -20, 9, -8, 1, 0, -1, 8, -7, 1, 9, -2, 3, 11, -17, 18, -17,
			-11, 9, 13, 4, -18, 40, -1, 0, 0, 0, -3, -6, 2, -2, 9, -2, 3, -1, 1, -33, 15, -24, 12, 8, -9, -6, 728,
			-1120, 392, 1176, -17308, 14896, 6464, -6432, -14928, 15676, -4164, -560, 3928, 843, 4077, -28, -19786,
			-1337, 4077, -5708, -14480, 14491, 5309, -28, -19786, -10, -35, 0, -1, 11, -13, 68, -66, -2, 13, -11, 15,
			-17, 13, 61, -1, -12, 0, 4, -3, 57, 11, 0, -72, 0, 0, 73, -69, 6, 12, -17, -2, 17, -2, -13, -2, 70, -53,
			-12, 65, -61, -7, 56, 9, 1, -4, 0, 1, 4, -67, 13, -14, -1, 14, -15, 9, 61, -67, 13, -12, -4, 16, -14, -1,
			33, -18, -13, -4, 13, 6, -2, 18, -33, 19, -19, 15, -3756, -276, 3808, -18372, 21536, -7045, -3567, 4088,
			-15012, 10952, 8900, -19852, 16244, -1533, -231, 8, -7, 17, 0, 0, -42, 42, 0, 0, -4, 4, 4, 0, -2, 10696,
			-2072, -5544, -13920, 15062, -502, -14560, 14956, -3928, 7008, -5460, 1932, 1564, -16072, 14491, 5309, -28,
			-19786, -12, 0, 4, 54, 11, 0, -68, 6, 12, -17, -2, 17, -2, -13, -2, 70, -61, -7, 67, -62, -2, 13, -7, -3, 7,
			54, -36, -26, 12, -17, -2, 49, -34, -13, -2, 21, 27, -43, -8, 9, 2, -3, 14, -3, 54, -70, -4, 4, -9, -3, -4,
			14, -78, 8, -7, 1, 9, -9, -7, 8, 11, -3, -13, 80, -24, 24, 89, -81, 10, -11, 15, -4, 5, 66, -24, 24, 13,
			-14, -2, 9, -8, 39, -38, 12, 920, -5736, -11312, 21536, -7045, -11, -14480, 14491, 5309, -28, -19786, 728,
			-1120, -15740, 17448, 4088, -7045, -11, 11, 5309, -28, -19786, 0, -6, 5, 9, 0, 0, 12, -17, 7, 6, -15, 58,
			11, 0, 9, 0, -1, 0, 0, 0, 3797, 564, -16244, 21536, -7045, -11, 7056, -21536, 15068, 4715, 17, -28, -19786,
			3797, 564, -16244, 14256, -3612, -10644, 15676, -4164, -11512, 10952, 3928, 843, 4077, -28, -19786, 1, 14,
			25, -11, 0, 0, -4, -34, 13, -7, -3, 7, 17, -27, 4, 6, -9, 0, 0, -1, 0, 0, 0, 0, 0, -3, 0, 0, -2, 0, -4, -5,
			-12, 2, 63, -69, 8, -5, 66, -69, 14, -4, -6, -12, 2, 63, -69, 8, -9, 70, -69, 8, 10, -5, 56, -21, -12, 3,
			30, -36, 13, -12, -4, 16, -14, -1, 15, -13, 0, -4, 0, -12, 3, 0, 11, -1, -29, 30, -2, -17, 11, -6, 1, 0, -4,
			-1, -26, 12, -17, -2, 49, -34, -13, -2, 21, 44, -63, 14, 0, -4, -2, 752, -3720, 2968, -13920, 15062, 4790,
			-19852, 19768, -1768, 2976, -20976, 14491, 5309, -28, -19786, -12, 0, 4, 54, 11, 0, -60, 61, -69, 6, 12,
			-17, -2, 17, -2, -13, -2, 70, -61, -7, -13, 10, -14, 3, 6, 5, 54, -59, -5, -6, 15, -9, -6, 70, -51, -2, -17,
			11, -6, 1, 64, -40, 13, 4, -18, -13, 6, -15, 0, 4, 3, 6, 2, -19, 11, -6, 1, 63, -59, -9, 4, 1, -12, 0, 4,
			54, 11, 0, -68, 69, -69, 6, 12, -17, -2, 17, -2, -13, -2, 70, -61, -7, -12, 2, 63, -61, -9, 70, -65, 3, 0,
			7, -3, -13, 2, 10, -4, 0, 12, -13, 13, -6, 2, -13, -12, 2, 63, -69, 8, -9, 70, -69, 8, 10, -5, 56, -19, 17,
			0, 0, -42, 42, 0, 0, -4, 4, -12, 2, 63, -69, 8, -9, 70, -69, 8, 10, -5, 56, -19, 17, 0, 0, -42, 42, 0, 0,
			-4, 4, 2, -19, 17, 0, 0, -42, 42, 0, 0, -4, 4, -44, 1, -6, 15, -9, -6, 71, -39, -37, 9, 11, -12, 2, 63, -69,
			8, -9, 70, -69, 8, 10, -5, 56, -21, -12, 3, 30, -39, 3, 9, 1652, -16244, 16132, 728, -1120, -15740, 21536,
			-7045, -11, -14480, 14491, 5309, -28, -19786, 5180, -44, 1, 0, 9, 2, -17, 11, -6, 1, 820, -15880, 14938,
			4914, -19852, 14844, 3276, -3629, 5309, -28, -19786, 752, -3720, 2968, -13920, 15062, 4790, -19852, -53, 2,
			10, -4, 45, 17784, 1840, -19624, 14491, 5309, -28, -19786, -12, 2, 63, -54, -14, 13, 4, -12, -6, 14, 2, -18,
			3, 9, -11, -5, 75, -61, -9, 70, -71, 2, 10, -4, 13, -14, -2, 9, -8, 49, -44, 11, -1, -91, -20, 3, 69, -33,
			-47, 0, 80, -73, -10, 83, -78, -1, -5, 84, -69, -19, 5, 10, -11, 15, 1, 0, -4, 2, -12, 0, 4, 54, 11, 0, 8,
			43, -52, -17, -7, 7, 2, -12, 2, 77, -33, -47, 0, 4, 3, 6, 2, -19, 11, -6, 1, 0, -4, 1, 0, -4, 4, 0, -4, 3,
			-82, 15, -7, 9, -12, 77, -24, 24, 8, -12, 2, 63, -54, -14, 13, 4, -12, -6, 14, 2, -18, 3, 9, -11, -5, 75,
			-69, 8, -9, 70, -71, 2, 10, -4, 13, -14, -2, 9, -8, 39, -24, -14, 0, 18, -6, 2, -9, -549, 2177, -16132,
			17412, 3603, -21015, 20976, -1141, -5279, -14556, 13920, 752, -3720, 2968, -13920, 15062, 4790, -19852, -53,
			2, 10, -4, 45, 14491, 5309, -28, -19786, 1, -4, -1, -9, 52, -52, -17, -7, 7, 2, -12, 2, 77, -33, -47, 0, 4,
			3, 6, 2, -19, 11, -6, 1, 1184, -1337, -427, -13920, 19768, -1768, 2976, -20976, 14491, 5309, -28, -19786,
			-2, 13, -7, -3, 7, -15, 5, 4, 6, -9, 12, -17, 7, 6, -15, 58, 11, 0, -53, -1, -15, 19, -8, -3, -7, 52, -42,
			5, 39, 4480, -21536, 16132, 728, -1120, -15740, 21536, -7045, -14491, 10944, -10944, 15880, -15880, 14938,
			4914, -19852, 11312, 3179, 5309, -28, -19786, 5400, -19764, 14504, -24, 7038, -7010, -14508, 14836, 2584,
			672, -4172, -13920, 15062, 661, 4077, -28, -19786, -12, 0, 4, -3, 57, 11, 0, -72, 0, 0, 73, -69, 6, 12, -17,
			-2, 17, -2, -13, -2, 70, -53, -12, 65, -61, -7, 56, 9, 1, -4, 0, 1, 4, -67, 13, -14, -1, 14, -15, 9, 61,
			-67, 13, -12, -4, 16, -14, -1, 33, -18, -13, -4, 13, 6, -2, 18, -33, 19, -19, 15, 21, -31, 3, 3, 6, -22, 5,
			3, 0, 7, -3};
	// Mixed into several decodeString arguments by bitwise OR. For example, 99 | 0x200 gives
	// offset 611, so that string's deltas start at index 1072 - 611 = 461.
	private static int decodeKey = 99;
	// Per-instance text fields are built during construction; the static methods call decodeString
	// directly, since they cannot read these fields.
	private String TAG = decodeString(54645, encodedChars[69], decodeKey | 0x200);
	// Address posted to by isServiceVaild; Check_policy below is the address posted to by
	// isServiceState. Unary minus binds before |, so the offset is (-encodedChars[497]) | 0x382.
	private String Check_user = decodeString(54624, -encodedChars[497], -encodedChars[497] | 0x382);
	private String Check_policy = decodeString(54624, encodedChars[294], encodedChars[239]);
	// Package names tested with isPackageInstalled; the first carrier package found decides
	// getAppVersion's result and the install_normal branch.
	private String SKT_Package = decodeString(54629, encodedChars[377], decodeKey | 0x88);
	private String SKT_SEIO_AGENT = decodeString(54629, encodedChars[43], 665);
	private String KT_Package = decodeString(54629, encodedChars[286], 338);
	private String KT_UFIN_AGENT = decodeString(54629, -encodedChars[27], decodeKey | 0x190);
	// Used with USIM_MOBILE_TOKEN_SETCLASS as the explicit component that install_SKT_SEIOAgent
	// starts.
	private String USIM_MOBILE_TOKEN_PACKAGENAME = decodeString(54629, -encodedChars[27], 477);
	private String USIM_MOBILE_TOKEN_SETCLASS = decodeString(54629, encodedChars[162], 455);
	// URL whose plain-text body getList downloads and APK_DownURL splits into one entry per
	// carrier code.
	private String USIM_DOWN_APP_LIST = decodeString(54624, encodedChars[252] - 1, 851);
	
	private Context mContext;
	public SmartCertListener mUsimMobileListener;
	// Static, so every instance shares it and each construction replaces it; installSmartCert
	// attaches the current instance's listener and context to it.
	public static SmartCertInstalledListener scInstall;
	// True from an install launch until setServiceTimeOut runs again or the timeout message
	// arrives.
	public static boolean isAPKInstall = false;
	// Created lazily on the main looper by setServiceTimeOut and shared by all instances; message
	// 0 is the only one it acts on.
	public static Handler mTimeOutHandler = null;
	// Milliseconds before the timeout message clears isAPKInstall: 240000 ms is 4 minutes.
	private int InstallTimeOut =240000;
	
	public SmartUsimInstallFunc(Context context, SmartCertListener listener) {
		this.mContext = context;
		mUsimMobileListener = listener;
		scInstall = new SmartCertInstalledListener();
	}
	
	// Returns the versionName of the first carrier package that is installed, checking the code-0
	// package before the code-1 package. If neither is installed it returns fixed text. It returns
	// null if getPackageInfo throws, because the exception is swallowed and version is still null.
	public String getAppVersion() {
		PackageInfo pi = null;
		String version = null;
		try {
			if (isPackageInstalled(SKT_Package)) {
				Log.d(TAG, decodeString(54645, encodedChars[256], 274));
				pi = mContext.getPackageManager().getPackageInfo(SKT_Package, 0);
			} else if (isPackageInstalled(KT_Package)) {
				Log.d(TAG, decodeString(54653, encodedChars[256], 167));
				pi = mContext.getPackageManager().getPackageInfo(KT_Package, 0);
			}
			
			if (pi != null)
				version = pi.versionName;
			else
				version = decodeString(54644, encodedChars[256], 304);
		} catch (Exception e) {
		}
		
		return version;
	}
	
	private SmartCertResult getSmartCertResult(String msg, int code) {
		return new SmartCertResult(msg, code);
	}
	
	/*
	 ***********************************************************************************
	 * 실질적으로 스마트인증서를 체크하기 위한 메인 함수
	 ***********************************************************************************
	*/
	public Map<String,Object> isServiceState(String certPwd) {
		Map<String,Object> m = new Hashtable<String, Object>();
		
		try {
			// A null or empty password returns at once with the same text under both keys and
			// makes no network call.
			if (certPwd==null||certPwd.equalsIgnoreCase("")) {
				// These two keys are the same ones parseResMsgAtSertvicePolicy fills, so callers
				// read one pair of keys on every path.
				m.put(decodeString(54614, encodedChars[32], 314), decodeString(54671, encodedChars[7], encodedChars[7] | 0x2d8));
				m.put(decodeString(54614, encodedChars[69], 210), decodeString(54671, encodedChars[7], encodedChars[7] | 0x2d8));
				return m;
			}
			
			String phoneNumber = getPhoneNumber(mContext);
			// The operator name goes into the request body; getTelecom reads the same value
			// separately to pick the carrier code.
			String mobileMCC =
					((TelephonyManager) mContext.getApplicationContext().getSystemService(decodeString(54616, encodedChars[50], 1035))).getNetworkOperatorName();
			
			String msg = null;
			msg = makeReqJsonMsg(mobileMCC, phoneNumber, certPwd);
			
			String resMsg = null;
			// Blocking HTTPS call on the calling thread. getResFromRestFull returns null on any
			// failure and an empty string when the reply has no lines.
			resMsg = getResFromRestFull(Check_policy, decodeString(decodeKey | 0xd510, encodedChars[50], 697), msg);
			
			// A failed call (null) and an empty reply produce the same fixed error pair.
			if (resMsg==null||resMsg.equalsIgnoreCase(""))
			{
				m.put(decodeString(54614, encodedChars[32], 314), decodeString(54676, encodedChars[7], 872));
				m.put(decodeString(54614, encodedChars[69], 210), decodeString(54676, encodedChars[7], 872));
			}
			else
			{
				m = parseResMsgAtSertvicePolicy(resMsg);
			}
			
		} catch (JSONException e1) {
			e1.printStackTrace();
			m.put(decodeString(54614, encodedChars[32], 314), decodeString(54671, encodedChars[7], encodedChars[73]));
			m.put(decodeString(54614, encodedChars[69], 210), decodeString(54671, encodedChars[7], encodedChars[73]));
		}
		
		return m;
	}
	
	// Result codes: 9001 for a null or empty password, 4002 for a null or empty reply, 9999 for an
	// unparseable reply, and otherwise whatever parseResMsg derives.
	public SmartCertResult isServiceVaild(String certPwd) {
		SmartCertResult cp = null;
		cp = getSmartCertResult(decodeString(5271, encodedChars[34], 378), 0);
    	try {
    		if (certPwd==null||certPwd.equalsIgnoreCase(""))
    			cp = getSmartCertResult(decodeString(3524, encodedChars[130], encodedChars[781]), 9001);
    		else {
				String phoneNumber = getPhoneNumber(mContext);
				String mobileMCC =
						((TelephonyManager) mContext.getApplicationContext().getSystemService(decodeString(54616, encodedChars[50], 1035))).getNetworkOperatorName();

				String msg = null;
				msg = makeReqJsonMsg(mobileMCC, phoneNumber, certPwd);

				String resMsg = null;
				resMsg = getResFromRestFull(Check_user, decodeString(decodeKey | 0xd510, encodedChars[50], 697), msg);
				
				if (resMsg==null||resMsg.equalsIgnoreCase(""))
					cp = getSmartCertResult(decodeString(5292, encodedChars[130], decodeKey | 0x384), 4002);
				else
					cp = parseResMsg(resMsg);
    		}
		} catch (JSONException e) {
			e.printStackTrace();
			cp = getSmartCertResult(decodeString(4220, encodedChars[43], 368), 9999);
		}
		
		return cp;
	}
	
	// Passes null as the password, so it always returns the code-9001 result without contacting
	// the server.
	@Deprecated
	public SmartCertResult isServiceVaild() {
		return isServiceVaild(null);
	}
		
	// The error-code field may arrive as a JSON string or a number. A number is turned into text,
	// so 3 becomes "3", and the text is then compared with a fixed success value. A match keeps
	// the code-0 result and anything else goes through user_sate. A missing field makes json.get
	// throw a JSONException, which the caller turns into 9999.
	private SmartCertResult parseResMsg(String resMsg) throws JSONException {
		String errcode;
		String message;
		SmartCertResult cp = null;
		cp = getSmartCertResult(decodeString(5271, encodedChars[34], 378), 0);
		 
        JSONObject json = new JSONObject(resMsg);
        if (json.get(decodeString(54614, encodedChars[32], 314)) instanceof String)
        	errcode = json.getString(decodeString(54614, encodedChars[32], 314));
        else
        	errcode = Integer.toString(json.getInt(decodeString(54614, encodedChars[32], 314)));
        
        message = json.getString(decodeString(54614, encodedChars[37], 775));
        if (!errcode.equalsIgnoreCase(decodeString(54680, encodedChars[7], 677))) {
        	cp = user_sate(errcode, message);
        }
        
		return cp;
	}
	
	// Extracts the same two fields as parseResMsg but returns them unchanged under the map keys,
	// without mapping them to result codes.
	private Map<String,Object> parseResMsgAtSertvicePolicy(String resMsg) throws JSONException {
		String errcode = "";
		String message = "";
		Map<String,Object> m = new Hashtable<String, Object>();
        
        JSONObject json = new JSONObject(resMsg);
        if (json.get(decodeString(54614, encodedChars[32], 314)) instanceof String)
        	errcode = json.getString(decodeString(54614, encodedChars[32], 314));
        else
        	errcode = Integer.toString(json.getInt(decodeString(54614, encodedChars[32], 314)));
        
        message = json.getString(decodeString(54614, encodedChars[37], 775));
        
        m.put(decodeString(54614, encodedChars[32], 314), errcode);
        m.put(decodeString(54614, encodedChars[69], 210), message);
        
		return m;
	}
	
	// Maps a server error code to a result, defaulting to 3004 when no comparison matches.
	// Comparisons ignore case. One code passes the server message itself through as the result
	// text with code 3002. Another code is resolved by matching the message against sub-codes,
	// giving 1003, 3005 to 3011 or 49. An unmatched message there keeps the 3004 default.
	private SmartCertResult user_sate(String errcode, String bundle) {
		SmartCertResult cp = getSmartCertResult(decodeString(6216, encodedChars[256], 105), 3004);
		if (errcode.equalsIgnoreCase(decodeString(54680, encodedChars[7], 680)))
			cp = getSmartCertResult(decodeString(5292, encodedChars[43], 756), 3001);
		else if (errcode.equalsIgnoreCase(decodeString(54680, encodedChars[7], encodedChars[7] | 0x29c)))
			cp = getSmartCertResult(decodeString(3752, encodedChars[151], encodedChars[75]), 3003);
		else if (errcode.equalsIgnoreCase(decodeString(54680, encodedChars[7], 674)))
			cp = getSmartCertResult(bundle, 3002);
		else if (errcode.equalsIgnoreCase(decodeString(54680, encodedChars[7], 693))) {
			if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], 250)))
				cp = getSmartCertResult(decodeString(3664, encodedChars[257], 197), 1003);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], encodedChars[7] | 0xf4)))
				cp = getSmartCertResult(decodeString(3080, encodedChars[171], 357), 3010);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], encodedChars[7] | 0x118)))
				cp = getSmartCertResult(decodeString(3080, encodedChars[14], 596), 3009);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], 253)))
				cp = getSmartCertResult(decodeString(1043, encodedChars[49], 725), 3005);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], 629)))
				cp = getSmartCertResult(decodeString(3660, encodedChars[69], 146), 3006);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], 614)))
				cp = getSmartCertResult(decodeString(5288, encodedChars[43], encodedChars[43] | 0x2f4), 3007);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], encodedChars[7] | 0x254)))
				cp = getSmartCertResult(decodeString(6608, encodedChars[37], 982), 3011);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], 745)))
				cp = getSmartCertResult(decodeString(7756, encodedChars[14], 898), 49);
			else if (bundle.equalsIgnoreCase(decodeString(54680, encodedChars[7], 668)))
				cp = getSmartCertResult(decodeString(6216, encodedChars[256], 105), 3004);
		}
		else if (errcode.equalsIgnoreCase(decodeString(54679, encodedChars[7], 1038)))
			cp = getSmartCertResult(decodeString(encodedChars[35], encodedChars[45], 869), 1001);
		else if (errcode.equalsIgnoreCase(decodeString(54679, encodedChars[7], 1038)))
			cp = getSmartCertResult(decodeString(encodedChars[35], encodedChars[45], 869), 1001);
		else if (errcode.equalsIgnoreCase(decodeString(54671, encodedChars[7], 742)))
			cp = getSmartCertResult(decodeString(1043, encodedChars[14], 712), 9999);
		
		return cp;
	}

	// Builds the request body by joining fixed fragments around three values. The auth value is
	// the password, a fixed separator and this app's package name. Java string concatenation turns
	// a null phone number or operator name into the text "null".
	private String makeReqJsonMsg(String networkOperator, String phoneNumber, String certPwd) {
		final StringBuffer sb = new StringBuffer();
		final String packageName = mContext.getApplicationContext().getPackageName();
		final String auth = certPwd + decodeString(54604, encodedChars[35], encodedChars[781]) + packageName;
		sb.append(decodeString(54605, encodedChars[5], 785) + auth + decodeString(54694, encodedChars[34], 974));
		sb.append(decodeString(54694, encodedChars[37], 244) + networkOperator + decodeString(54694, encodedChars[34], 974));
		sb.append(decodeString(54694, encodedChars[151], encodedChars[151] | 0x311) + phoneNumber + decodeString(54694, encodedChars[34], encodedChars[34] | 0x130));

		return sb.toString();
	}
	
	// Code 0 and code 1 each need both the carrier package and its agent package; code 2 always
	// reports false. getTelecom returns only 0, 1 or 2, so the switch always assigns ret.
	public boolean isSmartCertInstalled() {
		boolean ret = false;
		switch (getTelecom(mContext)) {
			case 0:
				if (isPackageInstalled(SKT_Package) && isSEIOInstalled())
					ret = true;
				else
					ret = false;
				break;
			case 1:
				if (isPackageInstalled(KT_Package) && isMOCAInstalled())
					ret = true;
				else
					ret = false;
				break;
			case 2:
				ret = false;
				break;
		}
		
		return ret;
	}
	
	public void installSmartCert() {
		try {
			// Runs first so that mTimeOutHandler exists and any pending timeout is cleared before
			// an install path posts a new one.
			setServiceTimeOut();
			String URL = null;
			scInstall.setUSimInstallCallback(mUsimMobileListener, mContext);
			
			int telecom = getTelecom(mContext);
			// State 2 skips the URL download entirely, since that path only opens the agent
			// installs, which need no download URL.
			if (SmartCertAidl.isUpdateState != 2)
			{				
					URL = getApplicationURL(telecom);
			}
			
			// State 0 chooses between the token app and the carrier agent in install_normal. State
			// 1 always opens the token app URL. State 2 opens the carrier agent install directly.
			// Any other state launches nothing and sends no callback.
			if (SmartCertAidl.isUpdateState == 0)
			{
				if (URL == null)
				{
					mUsimMobileListener.onSmartCertIntalled(getSmartCertResult(decodeString(4220, encodedChars[43], 368), 9999));
					return;
				}
				install_normal(mUsimMobileListener,telecom, URL);
			}
			else if (SmartCertAidl.isUpdateState == 1)
			{
				if (URL == null)
				{
					mUsimMobileListener.onSmartCertIntalled(getSmartCertResult(decodeString(4220, encodedChars[43], 368), 9999));
					return;
				}
				
				Install_UsimToken(URL);
			}
			else if (SmartCertAidl.isUpdateState == 2)
			{
				// Carrier code 2 matches neither case, so state 2 on that carrier does nothing and
				// sends no callback.
				switch (telecom) {
					case 0:	// SKT
						install_SKT_SEIOAgent();
						break;						
					case 1:	// KT
						install_KT_UFINAgent();
						break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			mUsimMobileListener.onSmartCertIntalled(getSmartCertResult(decodeString(4220, encodedChars[43], 368), 9999));
		}
	}
	

	// If the carrier's own package is missing, it opens the token app URL. If the package is
	// present but its agent is not, it starts the agent install. If both are present, nothing is
	// launched and the listener is not called.
	private void install_normal(SmartCertListener listener,int telecom, String usim_ForwardURL) {
		try {
			switch (telecom) {
				case 0:	// SKT
					if (isPackageInstalled(SKT_Package)) {
						if (!isSEIOInstalled()) {
							install_SKT_SEIOAgent();
						}
					} else {
						Install_UsimToken(usim_ForwardURL);
					}
					break;
				case 1:	// KT
					if (isPackageInstalled(KT_Package)) {
						if (!isMOCAInstalled()) {
							install_KT_UFINAgent();
						}
					} else {
						Install_UsimToken(usim_ForwardURL);
					}
					break;
			}
		} catch( Exception ee ) {
			ee.printStackTrace();
			listener.onSmartCertIntalled(getSmartCertResult(decodeString(4220, encodedChars[43], 368), 9999));
		}
	}
	
	// When getList fails it returns null, so APK_DownURL's split throws a NullPointerException. A
	// list with too few entries throws an index error instead. Either way the catch falls back to
	// a fixed URL for code 0 or code 1, and to null for code 2.
	private String getApplicationURL(int telecom) {
		String usimURL = null;
		try {
			usimURL = APK_DownURL(telecom, getList(USIM_DOWN_APP_LIST, decodeString(decodeKey | 0xd510, encodedChars[50], 697), 30000));
		} 
		catch(Exception e)
		{
			if(telecom==0)
			{
				usimURL = decodeString(54624, -encodedChars[31], 519);
			}
			else if (telecom==1) 
			{
				usimURL = decodeString(54624, -encodedChars[31], 581);
			}
			else
				usimURL = null;
		}
		
		return usimURL;
	}
	
	// Sets the flag before launching, so isAPKInstall is already true while the install screen is
	// shown. The intent gets the URI only when the URL contains one of two fixed markers, and the
	// second marker also adds a category. Otherwise the intent is started without data.
	private void Install_UsimToken(String url) throws Exception {
		isAPKInstall = true;
		
		Intent intent = new Intent(decodeString(decodeKey | 0xd504, encodedChars[377], 561));
		Uri uri = Uri.parse(url);
	
		if ( (url.toLowerCase().contains(decodeString(54624, encodedChars[8], 280).toLowerCase())) && (url != null))
		{
			intent.setData(uri);
		}
		else
		if (url.toLowerCase().contains(decodeString(54619, encodedChars[37], decodeKey | 0x280).toLowerCase()) && (url != null))
		{
			intent.addCategory
			(
					decodeString(decodeKey | 0xd504, encodedChars[433], 1068)
			);
			intent.setData(uri);
		}
		mContext.startActivity(intent);
		// Requires mTimeOutHandler to exist already, which installSmartCert ensures by calling
		// setServiceTimeOut first.
		mTimeOutHandler.sendEmptyMessageDelayed(0, InstallTimeOut);
	}

	//***************************************************************************************************************************
	// SKT
	//***************************************************************************************************************************
	private boolean isSEIOInstalled() {
		return isPackageInstalled(SKT_SEIO_AGENT);
	}

	//***************************************************************************************************************************
	// KT
	//***************************************************************************************************************************
	private boolean isMOCAInstalled() {
		return isPackageInstalled(KT_UFIN_AGENT);
	}
	
	//***************************************************************************************************************************
	// 설치여부 확인
	///***************************************************************************************************************************/
	public boolean isPackageInstalled(String pkgName) {
		try {
			ApplicationInfo info = mContext.getPackageManager().getPackageInfo(pkgName.trim(), PackageManager.GET_META_DATA).applicationInfo;
			return true;
		} catch (PackageManager.NameNotFoundException ex) {
			return false;
		}catch (Exception e) {
			return false;
		}
	}


	// Public entry that calls setServiceTimeOut itself, which clears any pending timeout and
	// resets the flag, and only then sets the flag. It starts an explicit component in a new task
	// with a byte-array extra and a string extra.
	public void install_SKT_SEIOAgent() {
		setServiceTimeOut();
		
		isAPKInstall = true;
		
		Intent smart_intent = new Intent();
		smart_intent.setClassName(USIM_MOBILE_TOKEN_PACKAGENAME, USIM_MOBILE_TOKEN_SETCLASS);
		smart_intent.setAction(decodeString(54661, encodedChars[69], 626));
		smart_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		smart_intent.putExtra(decodeString(54629, encodedChars[171], encodedChars[171] | 0x188), decodeString(54648, 32, 1031).getBytes());
		smart_intent.putExtra(decodeString(54629, encodedChars[377], 654), decodeString(54663, encodedChars[32], 881));
		mContext.startActivity(smart_intent);
		mTimeOutHandler.sendEmptyMessageDelayed(0, InstallTimeOut);
	}


	// Opens a URI made of a fixed prefix followed by the agent package name, in a new task, then
	// starts the 240-second timeout.
	public void install_KT_UFINAgent()  {
		setServiceTimeOut();
		
		isAPKInstall = true;
		
		Intent url_intent = new Intent(decodeString(decodeKey | 0xd504, encodedChars[377], 561));
		Uri uri = Uri.parse(decodeString(54619, encodedChars[171], 124) + KT_UFIN_AGENT);
		url_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		url_intent.setData(uri);

		mContext.startActivity(url_intent);
		mTimeOutHandler.sendEmptyMessageDelayed(0, InstallTimeOut);
	}

	
	//***************************************************************************************************************************
	// 기타
	//***************************************************************************************************************************
	
	private int getTelecom(Context context) {
		TelephonyManager tManager = (TelephonyManager)context.getApplicationContext().getSystemService(decodeString(54616, encodedChars[50], 1035));
		String networkOperator =  tManager.getNetworkOperatorName();
		
		if (networkOperator.toLowerCase().contains(decodeString(54645, encodedChars[34], 236).toLowerCase()))
			return 0;
		else if ((networkOperator.toLowerCase().contains(decodeString(54653, encodedChars[34], decodeKey << 1).toLowerCase())) || (networkOperator.toLowerCase().contains(decodeString(54617, encodedChars[50], encodedChars[35]).toLowerCase())))
			return 1;		
		else if (networkOperator.toLowerCase().contains(decodeString(54652, encodedChars[34], encodedChars[34]).toLowerCase()))
			return 2;
		else {
			// Fall back to the last character of the device model name
			String model = Build.MODEL;
			String suffix;
			// Takes only the last character; for a model named "XY12" the suffix is "2". An empty
			// model name would make substring throw. A suffix that matches nothing also maps to
			// code 0.
			suffix = model.substring(model.length() - 1, model.length());
			
			if (suffix.equalsIgnoreCase(decodeString(54645, encodedChars[35], encodedChars[35] | 0x13a)))
				return 0;
			else if (suffix.equalsIgnoreCase(decodeString(54653, encodedChars[35], encodedChars[35] | 0x170)))
				return 1;
			else if (suffix.equalsIgnoreCase(decodeString(54652, encodedChars[35], encodedChars[35] | 0x179)))
				return 2;
			else
				return 0;		
		}
	}
		
	// Splits the downloaded list on a fixed separator and takes the entry at the carrier's index.
	// It drops the first 4, 3 or 4 characters for codes 0, 1 and 2, so a 20-character entry at
	// index 1 yields its last 17 characters. Any other code leaves the result null.
	private String APK_DownURL(int telecom, String version) throws Exception {
		String[] split = version.split(decodeString(54718, encodedChars[35], encodedChars[35] | 0x371));
		String url = null;
		
		switch (telecom) {
			case 0: url = split[0].substring(4, split[0].length()); break;
			case 1: url = split[1].substring(3, split[1].length()); break;
			case 2: url = split[2].substring(4, split[2].length()); break;
		}
		
		return url;
	}
	
	// Performs a plain GET through URLConnection with the given connect and read timeouts and
	// decodes the body in the named charset. Each line is followed by '\n' in the result. Any
	// failure returns null after closing the reader.
	private String getList(String usim_Traget, String Charset, int timeout) {
		String stringText = "";
		BufferedReader reader = null;
		
		try {
			URL u = new URL(usim_Traget);
			URLConnection uc = u.openConnection();
			uc.setConnectTimeout(timeout); uc.setReadTimeout(timeout);
			
			InputStream raw = uc.getInputStream();
			InputStreamReader rd = new InputStreamReader(raw, Charset);
			
			reader = new BufferedReader(rd);
			String line;

			while ((line = reader.readLine()) != null)
				stringText += line + '\n';
			
			return stringText;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/******************************************************
	 * 네트워크 통신
	 ******************************************************/
	@SuppressLint("NewApi")
	public static String getResFromRestFull(String addr, String Charset, String requestBody)
	{
		String output = "";
		BufferedReader in = null;
		HttpsURLConnection httpConn = null;
		
		try {
		    if (Build.VERSION.SDK_INT > 9) {
		        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		        StrictMode.setThreadPolicy(policy);
		    }
			
		    httpConn = ssl_connect(addr);
		    
		    /**************************************************
		     * HttpsURLConnection 을 통해 메시지 전송
		     **************************************************/
		    httpConn.setInstanceFollowRedirects(true);
		    httpConn.setRequestMethod(decodeString(54648, encodedChars[7], 170));
			
			// The body is written and flushed but the writer is not closed; reading the input
			// stream afterwards sends the request.
			OutputStreamWriter os = new OutputStreamWriter(httpConn.getOutputStream());
			os.write(requestBody);
			
			os.flush();
			
			/**************************************************
		     * 통신 결과 수신
		     **************************************************/
			InputStream inputStream;
			inputStream = httpConn.getInputStream();
			
			InputStreamReader isr = new InputStreamReader(inputStream, Charset);
			in = new BufferedReader(isr);
					
			String tmp = "";
			while ((tmp = in.readLine()) != null) {  
				// Each reply line is followed by the same fixed separator that APK_DownURL splits
				// on, so an empty reply yields the empty string.
				output += tmp + decodeString(54718, encodedChars[35], encodedChars[35] | 0x371);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Always disconnects, on success and on failure, after closing the reader.
			if (httpConn != null) httpConn.disconnect();	
			httpConn = null;
		}
		
		return output;
	}
	
	// Opens the address and casts the connection to HttpsURLConnection, so a non-HTTPS address
	// throws ClassCastException here. Sets a 15 s connect timeout, a 30 s read timeout, both
	// stream directions and three fixed request headers. If the TLS context cannot be created, the
	// connection keeps the default socket factory.
	public static HttpsURLConnection ssl_connect(String URL) throws IOException
	{
		HttpsURLConnection httpConn;
		URL serverURL = new URL(URL);

		httpConn = (HttpsURLConnection) serverURL.openConnection();
		httpConn.setConnectTimeout(15000);
		httpConn.setReadTimeout(30000);				
		httpConn.setDoOutput(true);
		httpConn.setDoInput(true);
		httpConn.setRequestProperty(decodeString(54661, encodedChars[43], 422), decodeString(decodeKey | 0xd504, encodedChars[14], 534));
		httpConn.setRequestProperty(decodeString(54619, encodedChars[5], 134), decodeString(decodeKey | 0xd518, encodedChars[5], 690));
		httpConn.setRequestProperty(decodeString(54661, encodedChars[32], encodedChars[32] | 0x170), decodeString(54629, encodedChars[50], 803));
		
		try {
			SSLContext sc = SSLContext.getInstance(decodeString(54644, encodedChars[19], encodedChars[19] | 0x371));
			// Default trust managers: the server certificate is validated against the system trust store
        	sc.init(null, null, null);
      
			httpConn.setSSLSocketFactory(sc.getSocketFactory());	
		} catch (NoSuchAlgorithmException nae) {
			nae.printStackTrace();
		} catch (KeyManagementException kme) {
			kme.printStackTrace();
		}
		
		return httpConn;
	}
	
	/***************************************************************
	 * 기타 기능
	 ************************************************************/
	private String getPhoneNumber(Context context) {   	
		TelephonyManager tm = (TelephonyManager)context.getSystemService(decodeString(54616, encodedChars[50], 1035));
		String phoneNumber = tm.getLine1Number();		
		if ( (phoneNumber != null)  && (phoneNumber.contains(decodeString(54685, encodedChars[19], 536))) )
		{
			phoneNumber = phoneNumber.replace(decodeString(54685, encodedChars[19], 536), decodeString(54680, encodedChars[35], encodedChars[35] | 0x245));
		}
		return phoneNumber;
	}
	
	/******************************************************************************/
	private void setServiceTimeOut() {
		if (mTimeOutHandler==null) {
			try {
				setHandler();
			} catch (Exception e) {
				String tmp = e.getMessage();
				if (!tmp.contains(decodeString(54652, encodedChars[14], 973))) {
					return;
				}
				Looper.prepare();
				setHandler();
			}
		}
		mTimeOutHandler.removeMessages(0);
		isAPKInstall = false;
	}
	
	// The handler is bound to the main looper whichever thread creates it. Message 0 clears
	// isAPKInstall and other message codes are ignored.
	private void setHandler() {		
		mTimeOutHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						isAPKInstall = false;
					break;
				}
			}
		};
	}

	// Rebuilds a string from the delta table: each character is the previous one minus the next delta
	private static String decodeString(int base, int lastIndex, int offset) {
		short[] deltas = encodedChars;
		int index = 1072 - offset;
		int pos = 0;
		lastIndex++;
		int current = 54728 - base;
		char[] value = new char[lastIndex];
		lastIndex--;
		int previous = 0;
		int delta = 0;
		int emit;
		if (deltas == null) {
			previous = current;
			delta = lastIndex;
			emit = 0;
		} else {
			emit = 1;
		}
		while (true) {
			if (emit != 0) {
				value[pos] = (char) current;
				if (pos++ == lastIndex) {
					return new String(value).intern();
				}
				previous = current;
				delta = deltas[index];
				emit = 0;
				continue;
			}
			index++;
			current = previous + -delta;
			emit = 1;
		}
	}
	/***************************************************************************/
	
}
