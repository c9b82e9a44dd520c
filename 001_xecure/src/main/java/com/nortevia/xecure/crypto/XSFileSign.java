package com.nortevia.xecure.crypto;

import com.nortevia.xecure.util.XCoreUtil;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSSignedDataStreamGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Signs one file for XecureSmartFileSign. The file is streamed through the digest into a CMS
 * SignedData file (content attached, signer certificate included) named after it with ".sig" in
 * the output folder. Progress and cancel are read and set from other threads.
 */
public class XSFileSign {
	private static final int mProgressMakeDigest = 1;
	private static final int mProgressSaveFile = 2;
	private static final int mBufferSize = 8192;

	private long mSessionID;
	private volatile int mProgressStatus = 0;
	private volatile int mPercent = 0;
	private volatile String mFileName = "";
	private volatile boolean mCanceled = false;

	public XSFileSign(long aSessionID) {
		mSessionID = aSessionID;
	}

	/**
	 * Returns the signed file's path, "CANCEL" after cancel(), or a text starting with "ERROR:".
	 * aSignOption and aXaddr are kept for the page's call and not used.
	 */
	public String fileSign(int aSignOption, String aXaddr, String aInFilePath, String aOutDir, int aMediaID,
			String aSubjectRDN, byte[] aPassword) {
		File aInFile = new File(aInFilePath);
		mFileName = aInFile.getName();

		CertMgr aCertMgr = CertMgr.getInstance();
		PrivateKey aKey = aCertMgr.getPrivateKey(aMediaID, aSubjectRDN, aPassword == null ? "" : new String(aPassword));
		X509Certificate aCert = aCertMgr.getCertificate(aMediaID, aSubjectRDN);
		if (aKey == null || aCert == null) {
			return "ERROR: " + XCoreUtil.lastErrMsg();
		}

		File aOutFile = new File(aOutDir, mFileName + ".sig");
		try {
			CMSSignedDataStreamGenerator aGenerator = new CMSSignedDataStreamGenerator();
			aGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(aKey), aCert));
			aGenerator.addCertificate(new JcaX509CertificateHolder(aCert));

			long aTotal = Math.max(aInFile.length(), 1);
			long aDone = 0;
			mProgressStatus = mProgressMakeDigest;
			try (InputStream aIn = new FileInputStream(aInFile);
					OutputStream aOut = new BufferedOutputStream(new FileOutputStream(aOutFile))) {
				OutputStream aSignedOut = aGenerator.open(aOut, true);
				byte[] aBuffer = new byte[mBufferSize];
				int aRead;
				while ((aRead = aIn.read(aBuffer)) > 0) {
					if (mCanceled) {
						break;
					}
					aSignedOut.write(aBuffer, 0, aRead);
					aDone += aRead;
					mPercent = (int) (aDone * 100 / aTotal);
				}
				if (!mCanceled) {
					// Closing signs the digest and writes the signer information.
					mProgressStatus = mProgressSaveFile;
					aSignedOut.close();
				}
			}
			if (mCanceled) {
				aOutFile.delete();
				return "CANCEL";
			}
			mPercent = 100;
			return aOutFile.getAbsolutePath();
		} catch (Exception e) {
			aOutFile.delete();
			return "ERROR: " + e.getMessage();
		}
	}

	public int getProgressStatus() {
		return mProgressStatus;
	}

	public int getPercent() {
		return mPercent;
	}

	public String getFileName() {
		return mFileName;
	}

	public void cancel() {
		mCanceled = true;
	}
}
