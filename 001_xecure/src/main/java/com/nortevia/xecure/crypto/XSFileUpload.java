package com.nortevia.xecure.crypto;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads one file by HTTP POST for XecureSmartFileUpload and returns the server's reply.
 * Progress and cancel are read and set from other threads; a cancelled upload returns "CANCEL".
 */
public class XSFileUpload {
	private static final int mBufferSize = 8192;

	private long mSessionID;
	private volatile int mPercent = 0;
	private volatile String mFileName = "";
	private volatile boolean mCanceled = false;
	private volatile HttpURLConnection mConnection = null;

	public XSFileUpload(long aSessionID) {
		mSessionID = aSessionID;
	}

	public String uploadFile(String aXaddr, String aPath, String aQueryString, String aHostName, int aPort,
			String aInFilePath, String aEncString, int aReserved) {
		return uploadFile(aXaddr, aPath, aQueryString, aHostName, aPort, aInFilePath, aEncString, null, aReserved);
	}

	/**
	 * The body is the file itself; its name goes in X-File-Name, the page's string in X-Xecure-Enc
	 * and the session in X-Xecure-Session. aReserved is kept for the page's call and not used.
	 */
	public String uploadFile(String aXaddr, String aPath, String aQueryString, String aHostName, int aPort,
			String aInFilePath, String aEncString, String aCookie, int aReserved) {
		File aInFile = new File(aInFilePath);
		mFileName = aInFile.getName();
		HttpURLConnection aConnection = null;
		try {
			String aFile = aPath;
			if (aQueryString != null && aQueryString.length() > 0) {
				aFile = aPath + "?" + aQueryString;
			}
			aConnection = (HttpURLConnection) new URL("http", aHostName, aPort, aFile).openConnection();
			mConnection = aConnection;
			aConnection.setDoOutput(true);
			aConnection.setRequestMethod("POST");
			aConnection.setFixedLengthStreamingMode(aInFile.length());
			aConnection.setRequestProperty("Content-Type", "application/octet-stream");
			aConnection.setRequestProperty("X-File-Name", URLEncoder.encode(mFileName, "UTF-8"));
			aConnection.setRequestProperty("X-Xecure-Session", String.valueOf(mSessionID));
			if (aEncString != null) {
				aConnection.setRequestProperty("X-Xecure-Enc", aEncString);
			}
			if (aCookie != null) {
				aConnection.setRequestProperty("Cookie", aCookie);
			}

			long aTotal = Math.max(aInFile.length(), 1);
			long aSent = 0;
			try (InputStream aIn = new FileInputStream(aInFile); OutputStream aOut = aConnection.getOutputStream()) {
				byte[] aBuffer = new byte[mBufferSize];
				int aRead;
				while ((aRead = aIn.read(aBuffer)) > 0) {
					if (mCanceled) {
						return "CANCEL";
					}
					aOut.write(aBuffer, 0, aRead);
					aSent += aRead;
					mPercent = (int) (aSent * 100 / aTotal);
				}
			}

			int aCode = aConnection.getResponseCode();
			if (aCode != HttpURLConnection.HTTP_OK) {
				return "ERROR: HTTP " + aCode;
			}
			ByteArrayOutputStream aReply = new ByteArrayOutputStream();
			try (InputStream aIn = aConnection.getInputStream()) {
				byte[] aBuffer = new byte[mBufferSize];
				int aRead;
				while ((aRead = aIn.read(aBuffer)) > 0) {
					aReply.write(aBuffer, 0, aRead);
				}
			}
			mPercent = 100;
			return aReply.toString("UTF-8");
		} catch (Exception e) {
			return mCanceled ? "CANCEL" : "ERROR: " + e.getMessage();
		} finally {
			if (aConnection != null) {
				aConnection.disconnect();
			}
		}
	}

	public int getPercent() {
		return mPercent;
	}

	public String getFileName() {
		return mFileName;
	}

	/** Also drops the connection, so that a write blocked on the network ends at once. */
	public void cancel() {
		mCanceled = true;
		HttpURLConnection aConnection = mConnection;
		if (aConnection != null) {
			aConnection.disconnect();
		}
	}
}
