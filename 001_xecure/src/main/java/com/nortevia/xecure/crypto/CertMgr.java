package com.nortevia.xecure.crypto;

import android.content.Context;
import android.os.Environment;

import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

/**
 * The certificate store and its crypto operations. User certificates lie in
 * NPKI/&lt;CA&gt;/USER/&lt;subject RDN&gt;/ (signCert.der, signPri.key, optionally kmCert.der, kmPri.key)
 * under media 101 (external storage) or 1401 (app files); CA (cert type 1) and root (cert type 0)
 * certificates, and CRLs (*.crl), lie in the trust folders of getTrustDir. Keys are PKCS#8
 * EncryptedPrivateKeyInfo (PBES2, PBKDF2 with HMAC-SHA256, AES-256-CBC) under the certificate
 * password. Failures return null or a nonzero code and set XCoreUtil's message.
 */
public class CertMgr {
	public static final int mErrNotFound = -1;
	public static final int mErrPassword = -2;
	public static final int mErrFile = -3;
	public static final int mErrValidity = -4;
	public static final int mErrIssuer = -5;
	public static final int mErrSignature = -6;
	/** Result of verifyCert for a revoked certificate. */
	public static final int mVerifyRevoked = 2;

	private static final String mSignCertName = "signCert.der";
	private static final String mSignKeyName = "signPri.key";
	private static final String mKmCertName = "kmCert.der";
	private static final String mKmKeyName = "kmPri.key";
	private static final long mRenewPeriod = 30L * 24 * 60 * 60 * 1000;

	private static CertMgr mInstance = null;
	private final Provider mProvider = new BouncyCastleProvider();

	/** One stored certificate: its folder (user) or file (CA, root). */
	private static class Entry {
		File mFile;
		X509Certificate mCert;
	}

	public static synchronized CertMgr getInstance() {
		if (mInstance == null)
			mInstance = new CertMgr();
		return mInstance;
	}

	/** Drops the instance; the next getInstance makes a new one. */
	public static synchronized void release() {
		mInstance = null;
	}

	private Context getContext() {
		return XApplication.getContext();
	}

	/** The NPKI folder of media 101 or 1401, null for other media. */
	public File getMediaDir(int aMediaID) {
		if (aMediaID == 101)
			return new File(Environment.getExternalStorageDirectory(), "NPKI");
		if (aMediaID == 1401)
			return new File(getContext().getFilesDir(), "NPKI");
		return null;
	}

	/** The trust folder of CA certificates (cert type 1) or root certificates (cert type 0). */
	public File getTrustDir(int aCertType) {
		return new File(getContext().getFilesDir(), aCertType == 0 ? "XecureTrust/ROOT" : "XecureTrust/CA");
	}

	/** Creates the folders of the store. */
	public void prepareStore() {
		getMediaDir(101).mkdirs();
		getMediaDir(1401).mkdirs();
		getTrustDir(0).mkdirs();
		getTrustDir(1).mkdirs();
	}

	/** The media under aBase + 1 whose store exists (101 or 1401), one a line; "" when none. */
	public String getMediaList(int aBase, int aKind, int aOption) {
		File aDir = getMediaDir(aBase + 1);
		if (aDir == null || !(aDir.isDirectory() || aDir.mkdirs())) {
			XCoreUtil.setError(mErrNotFound, "저장매체를 찾을 수 없습니다.");
			return "";
		}
		return (aBase + 1) + "\n";
	}

	/**
	 * The certificates of one media and cert type (0 root, 1 CA, 2 user, 3 CA and user) that match
	 * a search: 0 all, 25 all but the expired, 14 subject RDN = aValue, 24 issuer RDN = aValue and
	 * serial = aSerial, 20 issuer CN one of aValue ("|" or "," between names) and, when aSerial is
	 * given, serial = aSerial. Content level 0 gives full data, 5 list rows (XDetailDataParser).
	 */
	public String getCertTree(int aMediaID, int aCertType, int aSearchType, int aContentLevel, String aValue, String aSerial) {
		StringBuilder aText = new StringBuilder();
		for (Entry aEntry : listEntries(aMediaID, aCertType)) {
			X509Certificate aCert = aEntry.mCert;
			boolean aMatch;
			switch (aSearchType) {
			case 0:
				aMatch = true;
				break;
			case 25:
				aMatch = !aCert.getNotAfter().before(new Date());
				break;
			case 14:
				aMatch = getRDN(aCert.getSubjectX500Principal()).equalsIgnoreCase(aValue);
				break;
			case 24:
				aMatch = getRDN(aCert.getIssuerX500Principal()).equalsIgnoreCase(aValue) && sameSerial(aCert, aSerial);
				break;
			case 20:
				aMatch = (aSerial == null || aSerial.length() == 0 || sameSerial(aCert, aSerial))
						&& Arrays.asList(String.valueOf(aValue).toLowerCase(Locale.ROOT).split("\\s*[|,]\\s*"))
							.contains(getCN(getRDN(aCert.getIssuerX500Principal())).toLowerCase(Locale.ROOT));
				break;
			default:
				XCoreUtil.setError(mErrNotFound, "지원하지 않는 검색 조건입니다.");
				return "";
			}
			if (aMatch)
				aText.append(makeRow(aCert, aContentLevel, String.valueOf(aMediaID))).append('\n');
		}
		return aText.toString();
	}

	/** 0 when aPassword opens the key of the user certificate aSubjectRDN, else an error code. */
	public int verifyPassword(int aMediaID, int aSearchType, String aSubjectRDN, String aPassword) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		if (aEntry == null)
			return mErrNotFound;
		return readKey(new File(aEntry.mFile, mSignKeyName), aPassword) == null ? mErrPassword : 0;
	}

	/** Writes the certificate and its key(s) as PKCS#12 under aPfxPassword to aPath; 0 ok. */
	public int exportCert(int aMediaID, String aSubjectRDN, String aPassword, String aPfxPassword, String aPath) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		if (aEntry == null)
			return mErrNotFound;
		PrivateKey aKey = readKey(new File(aEntry.mFile, mSignKeyName), aPassword);
		if (aKey == null)
			return mErrPassword;
		try (OutputStream aOut = new FileOutputStream(aPath)) {
			KeyStore aStore = KeyStore.getInstance("PKCS12", mProvider);
			aStore.load(null, null);
			aStore.setKeyEntry("sign", aKey, aPfxPassword.toCharArray(), new X509Certificate[] { aEntry.mCert });
			File aKmCert = new File(aEntry.mFile, mKmCertName);
			PrivateKey aKmKey = readKey(new File(aEntry.mFile, mKmKeyName), aPassword);
			if (aKmCert.isFile() && aKmKey != null)
				aStore.setKeyEntry("km", aKmKey, aPfxPassword.toCharArray(), new X509Certificate[] { readCert(aKmCert) });
			aStore.store(aOut, aPfxPassword.toCharArray());
			return 0;
		} catch (Exception e) {
			return XCoreUtil.setError(mErrFile, "인증서를 내보내지 못했습니다. " + e.getMessage());
		}
	}

	/** As importCertificateWithDer(aMediaID, null, paths..., 1); the three middle values are unused. */
	public int importCert(int aMediaID, String aReserved1, String aReserved2, String aReserved3,
			String aCertPath, String aKeyPath, String aKmCertPath, String aKmKeyPath) {
		return importCertificateWithDer(aMediaID, null, aCertPath, aKeyPath, aKmCertPath, aKmKeyPath, 1);
	}

	/**
	 * Copies a DER certificate and its encrypted key (and optionally the KM pair) into the store of
	 * the media; 0 ok, -1 on failure. With aOverwrite 0 a stored certificate of the same subject is
	 * kept and the import fails. aReserved is unused.
	 */
	public int importCertificateWithDer(int aMediaID, String aReserved, String aCertPath, String aKeyPath,
			String aKmCertPath, String aKmKeyPath, int aOverwrite) {
		try {
			File aMediaDir = getMediaDir(aMediaID);
			X509Certificate aCert = readCert(new File(aCertPath));
			byte[] aKey = Files.readAllBytes(new File(aKeyPath).toPath());
			new PKCS8EncryptedPrivateKeyInfo(aKey);
			if (aMediaDir == null)
				return XCoreUtil.setError(-1, "저장매체를 찾을 수 없습니다.");
			File aDir = new File(aMediaDir, getCADirName(aCert) + "/USER/" + getRDN(aCert.getSubjectX500Principal()).replace('/', '_'));
			if (aOverwrite == 0 && aDir.exists())
				return XCoreUtil.setError(-1, "이미 저장된 인증서입니다.");
			aDir.mkdirs();
			Files.write(new File(aDir, mSignCertName).toPath(), aCert.getEncoded());
			Files.write(new File(aDir, mSignKeyName).toPath(), aKey);
			if (aKmCertPath != null && aKmKeyPath != null) {
				Files.write(new File(aDir, mKmCertName).toPath(), Files.readAllBytes(new File(aKmCertPath).toPath()));
				Files.write(new File(aDir, mKmKeyName).toPath(), Files.readAllBytes(new File(aKmKeyPath).toPath()));
			}
			return 0;
		} catch (Exception e) {
			return XCoreUtil.setError(-1, "인증서를 가져오지 못했습니다. " + e.getMessage());
		}
	}

	/**
	 * Verifies the certificate of subject aSubjectDN found in the media's user store or in the
	 * trust folders, or a session's server certificate (XecureSmart.mSessionCertLocation): 0 valid,
	 * 2 revoked, else an error code (validity dates, issuer, signature).
	 */
	public int verifyCert(int aLocation, int aCertType, String aSubjectDN, int aOption) {
		if (aLocation >= XecureSmart.mSessionCertLocation)
			return verifyCertificate(XecureSmart.getInstance().getSessionList().get(aLocation - XecureSmart.mSessionCertLocation).mServerCert);
		List<Entry> aEntries = listEntries(aLocation, 3);
		aEntries.addAll(listEntries(aLocation, 0));
		for (Entry aEntry : aEntries)
			if (getRDN(aEntry.mCert.getSubjectX500Principal()).equalsIgnoreCase(aSubjectDN))
				return verify(aEntry.mCert, 0);
		return XCoreUtil.setError(mErrNotFound, "인증서를 찾을 수 없습니다.");
	}

	/** verifyCert for a DER certificate from elsewhere (a server's, for one). */
	public int verifyCertificate(byte[] aCertDER) {
		try {
			return verify(readCert(aCertDER), 0);
		} catch (Exception e) {
			return XCoreUtil.setError(mErrFile, "인증서 형식이 올바르지 않습니다.");
		}
	}

	private int verify(X509Certificate aCert, int aDepth) {
		try {
			aCert.checkValidity();
		} catch (Exception e) {
			return XCoreUtil.setError(mErrValidity, "유효기간이 지났거나 아직 유효하지 않은 인증서입니다.");
		}
		boolean aSelfSigned = aCert.getSubjectX500Principal().equals(aCert.getIssuerX500Principal());
		for (Entry aIssuer : aSelfSigned ? listEntries(0, 0) : listTrust()) {
			if (!aIssuer.mCert.getSubjectX500Principal().equals(aCert.getIssuerX500Principal()))
				continue;
			if (aSelfSigned && !Arrays.equals(aIssuer.mCert.getPublicKey().getEncoded(), aCert.getPublicKey().getEncoded()))
				continue;
			try {
				aCert.verify(aIssuer.mCert.getPublicKey(), mProvider);
			} catch (Exception e) {
				return XCoreUtil.setError(mErrSignature, "인증서의 서명이 올바르지 않습니다.");
			}
			if (isRevoked(aCert))
				return XCoreUtil.setError(mVerifyRevoked, "폐지된 인증서입니다.");
			return (aSelfSigned || aDepth > 8) ? 0 : verify(aIssuer.mCert, aDepth + 1);
		}
		return XCoreUtil.setError(mErrIssuer, "발급기관 인증서를 찾을 수 없습니다.");
	}

	/** True when a CRL in the CA trust folder, signed by a trusted issuer of aCert, lists it. */
	private boolean isRevoked(X509Certificate aCert) {
		File[] aFiles = getTrustDir(1).listFiles();
		if (aFiles == null)
			return false;
		for (File aFile : aFiles) {
			if (!aFile.getName().endsWith(".crl"))
				continue;
			try {
				X509CRL aCRL = (X509CRL) CertificateFactory.getInstance("X.509", mProvider)
						.generateCRL(new ByteArrayInputStream(Files.readAllBytes(aFile.toPath())));
				if (!aCRL.getIssuerX500Principal().equals(aCert.getIssuerX500Principal()) || aCRL.getRevokedCertificate(aCert) == null)
					continue;
				for (Entry aIssuer : listTrust()) {
					try {
						aCRL.verify(aIssuer.mCert.getPublicKey(), mProvider);
						return true;
					} catch (Exception e) {
						// not this issuer's
					}
				}
			} catch (Exception e) {
				// not a CRL
			}
		}
		return false;
	}

	/** CMS SignedData (SHA256withRSA) of aData, content and signer certificate included; null on failure. */
	public byte[] signData(int aMediaID, String aSubjectRDN, String aPassword, byte[] aData) {
		PrivateKey aKey = getPrivateKey(aMediaID, aSubjectRDN, aPassword);
		if (aKey == null)
			return null;
		try {
			X509Certificate aCert = getCertificate(aMediaID, aSubjectRDN);
			CMSSignedDataGenerator aGenerator = new CMSSignedDataGenerator();
			aGenerator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(mProvider).build())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(mProvider).build(aKey), aCert));
			aGenerator.addCertificates(new JcaCertStore(Collections.singletonList(aCert)));
			return aGenerator.generate(new CMSProcessableByteArray(aData), true).getEncoded();
		} catch (Exception e) {
			XCoreUtil.setError(mErrFile, "전자서명에 실패했습니다. " + e.getMessage());
			return null;
		}
	}

	/** The signing key of a user certificate; null when absent or the password is wrong. */
	public PrivateKey getPrivateKey(int aMediaID, String aSubjectRDN, String aPassword) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		return aEntry == null ? null : readKey(new File(aEntry.mFile, mSignKeyName), aPassword);
	}

	/** The signing certificate of a user certificate; null when absent. */
	public X509Certificate getCertificate(int aMediaID, String aSubjectRDN) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		return aEntry == null ? null : aEntry.mCert;
	}

	/** CMS EnvelopedData (AES-256-CBC, RSA key transport) of aData for one recipient; null on failure. */
	public byte[] envelopData(byte[] aRecipientCertDER, byte[] aData) {
		try {
			CMSEnvelopedDataGenerator aGenerator = new CMSEnvelopedDataGenerator();
			aGenerator.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(readCert(aRecipientCertDER)).setProvider(mProvider));
			return aGenerator.generate(new CMSProcessableByteArray(aData),
					new JceCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).setProvider(mProvider).build()).getEncoded();
		} catch (Exception e) {
			XCoreUtil.setError(mErrFile, "암호화에 실패했습니다. " + e.getMessage());
			return null;
		}
	}

	/** The content of CMS EnvelopedData for the signing or KM key of a user certificate; null on failure. */
	public byte[] decryptData(int aMediaID, String aSubjectRDN, String aPassword, byte[] aEnvelopedData) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		if (aEntry == null)
			return null;
		PrivateKey aSignKey = readKey(new File(aEntry.mFile, mSignKeyName), aPassword);
		if (aSignKey == null)
			return null;
		PrivateKey aKmKey = new File(aEntry.mFile, mKmKeyName).isFile() ? readKey(new File(aEntry.mFile, mKmKeyName), aPassword) : null;
		try {
			for (RecipientInformation aRecipient : new CMSEnvelopedData(aEnvelopedData).getRecipientInfos().getRecipients()) {
				for (PrivateKey aKey : new PrivateKey[] { aSignKey, aKmKey }) {
					if (aKey == null)
						continue;
					try {
						return aRecipient.getContent(new JceKeyTransEnvelopedRecipient(aKey).setProvider(mProvider));
					} catch (Exception e) {
						// not for this key
					}
				}
			}
			XCoreUtil.setError(mErrPassword, "이 인증서로 복호화할 수 없는 데이터입니다.");
		} catch (Exception e) {
			XCoreUtil.setError(mErrFile, "암호화된 데이터의 형식이 올바르지 않습니다.");
		}
		return null;
	}

	/** Re-encrypts the key(s) of a user certificate under aNewPassword; 0 ok. */
	public int changePassword(int aMediaID, String aSubjectRDN, String aOldPassword, String aNewPassword) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		if (aEntry == null)
			return mErrNotFound;
		for (String aName : new String[] { mSignKeyName, mKmKeyName }) {
			File aFile = new File(aEntry.mFile, aName);
			if (!aFile.isFile())
				continue;
			PrivateKey aKey = readKey(aFile, aOldPassword);
			if (aKey == null)
				return mErrPassword;
			try {
				Files.write(aFile.toPath(), encryptKey(aKey, aNewPassword));
			} catch (Exception e) {
				return XCoreUtil.setError(mErrFile, "비밀번호를 바꾸지 못했습니다. " + e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * DER PKCS#10 request (SHA256withRSA) for a new RSA-2048 key pair; the key is kept encrypted under
	 * aPassword in NPKI/REQUEST/&lt;CN&gt;/signPri.key of the media. Null on failure.
	 */
	public byte[] generateCertRequest(int aMediaID, String aSubjectDN, String aPassword) {
		File aMediaDir = getMediaDir(aMediaID);
		if (aMediaDir == null) {
			XCoreUtil.setError(mErrNotFound, "저장매체를 찾을 수 없습니다.");
			return null;
		}
		try {
			KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA", mProvider);
			aGenerator.initialize(2048);
			KeyPair aPair = aGenerator.generateKeyPair();
			X500Principal aSubject = new X500Principal(aSubjectDN);
			byte[] aRequest = new JcaPKCS10CertificationRequestBuilder(aSubject, aPair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(mProvider).build(aPair.getPrivate()))
					.getEncoded();
			File aDir = new File(aMediaDir, "REQUEST/" + getCN(getRDN(aSubject)).replace('/', '_'));
			aDir.mkdirs();
			Files.write(new File(aDir, mSignKeyName).toPath(), encryptKey(aPair.getPrivate(), aPassword));
			return aRequest;
		} catch (Exception e) {
			XCoreUtil.setError(mErrFile, "인증서 요청을 만들지 못했습니다. " + e.getMessage());
			return null;
		}
	}

	/** The stored file (signCert.der, signPri.key, kmCert.der or kmPri.key) of a user certificate; empty when absent. */
	public byte[] readUserFile(int aMediaID, String aSubjectRDN, String aName) {
		Entry aEntry = findUser(aMediaID, aSubjectRDN);
		if (aEntry == null || !new File(aEntry.mFile, aName).isFile())
			return new byte[0];
		try {
			return Files.readAllBytes(new File(aEntry.mFile, aName).toPath());
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** One line of getCertTree (no newline) for aCert: full data for level 0, else a list row. */
	String makeRow(X509Certificate aCert, int aContentLevel, String aMedia) {
		SimpleDateFormat aFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		long aNow = System.currentTimeMillis();
		long aEnd = aCert.getNotAfter().getTime();
		String aState = isRevoked(aCert) ? "2" : aEnd < aNow ? "3" : aEnd - aNow < mRenewPeriod ? "1" : "0";
		String aSubject = getRDN(aCert.getSubjectX500Principal());
		String aIssuer = getRDN(aCert.getIssuerX500Principal());
		String aSerial = aCert.getSerialNumber().toString(16);
		String[] aValues;
		if (aContentLevel == 0) {
			aValues = new String[] { aState, "V" + aCert.getVersion(), aSerial, aCert.getSigAlgName(), aIssuer,
					aFormat.format(aCert.getNotBefore()), aFormat.format(aCert.getNotAfter()), aSubject,
					aCert.getPublicKey().getAlgorithm() + " (" + keyBits(aCert) + " bits)", keyUsage(aCert), policy(aCert), aMedia };
		} else {
			aValues = new String[] { aState, getCN(aSubject), aSubject, aFormat.format(aCert.getNotAfter()),
					getCN(aIssuer), aIssuer, aSerial, policy(aCert), aMedia };
		}
		StringBuilder aRow = new StringBuilder();
		for (String aValue : aValues)
			aRow.append(aRow.length() == 0 ? "" : "\t").append(aValue.replace('\t', ' ').replace('\n', ' '));
		return aRow.toString();
	}

	X509Certificate readCert(byte[] aDER) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509", mProvider).generateCertificate(new ByteArrayInputStream(aDER));
	}

	private X509Certificate readCert(File aFile) throws Exception {
		return readCert(Files.readAllBytes(aFile.toPath()));
	}

	private PrivateKey readKey(File aFile, String aPassword) {
		try {
			PKCS8EncryptedPrivateKeyInfo aInfo = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(aFile.toPath()));
			PrivateKeyInfo aPlain = aInfo.decryptPrivateKeyInfo(
					new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(mProvider).build(aPassword.toCharArray()));
			return KeyFactory.getInstance(aPlain.getPrivateKeyAlgorithm().getAlgorithm().getId(), mProvider)
					.generatePrivate(new PKCS8EncodedKeySpec(aPlain.getEncoded()));
		} catch (IOException e) {
			XCoreUtil.setError(mErrFile, "개인키 파일을 읽을 수 없습니다.");
		} catch (Exception e) {
			XCoreUtil.setError(mErrPassword, "인증서 비밀번호가 올바르지 않습니다.");
		}
		return null;
	}

	/** PKCS#8 EncryptedPrivateKeyInfo of aKey under aPassword (PBES2, PBKDF2-HMAC-SHA256, AES-256-CBC). */
	public byte[] encryptKey(PrivateKey aKey, String aPassword) throws Exception {
		return new PKCS8EncryptedPrivateKeyInfoBuilder(PrivateKeyInfo.getInstance(aKey.getEncoded()))
				.build(new JcePKCSPBEOutputEncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC)
						.setPRF(new AlgorithmIdentifier(PKCSObjectIdentifiers.id_hmacWithSHA256, DERNull.INSTANCE))
						.setIterationCount(2048).setProvider(mProvider).build(aPassword.toCharArray()))
				.getEncoded();
	}

	private Entry findUser(int aMediaID, String aSubjectRDN) {
		for (Entry aEntry : listEntries(aMediaID, 2))
			if (getRDN(aEntry.mCert.getSubjectX500Principal()).equalsIgnoreCase(aSubjectRDN))
				return aEntry;
		XCoreUtil.setError(mErrNotFound, "인증서를 찾을 수 없습니다.");
		return null;
	}

	private List<Entry> listTrust() {
		List<Entry> aList = listEntries(0, 1);
		aList.addAll(listEntries(0, 0));
		return aList;
	}

	/** The stored certificates of a cert type (0 root, 1 CA, 2 user of the media, 3 CA and user), in path order. */
	private List<Entry> listEntries(int aMediaID, int aCertType) {
		List<File> aFiles = new ArrayList<File>();
		if ((aCertType & 2) != 0 && getMediaDir(aMediaID) != null) {
			for (File aCA : sorted(getMediaDir(aMediaID)))
				for (File aUser : sorted(new File(aCA, "USER")))
					if (new File(aUser, mSignCertName).isFile())
						aFiles.add(aUser);
		}
		if (aCertType == 0 || (aCertType & 1) != 0) {
			for (File aFile : sorted(getTrustDir(aCertType == 0 ? 0 : 1)))
				if (aFile.getName().endsWith(".der"))
					aFiles.add(aFile);
		}
		List<Entry> aList = new ArrayList<Entry>();
		for (File aFile : aFiles) {
			try {
				Entry aEntry = new Entry();
				aEntry.mFile = aFile;
				aEntry.mCert = readCert(aFile.isDirectory() ? new File(aFile, mSignCertName) : aFile);
				aList.add(aEntry);
			} catch (Exception e) {
				XCoreUtil.setError(mErrFile, "인증서 파일을 읽을 수 없습니다: " + aFile.getName());
			}
		}
		return aList;
	}

	private static List<File> sorted(File aDir) {
		File[] aFiles = aDir.listFiles();
		List<File> aList = new ArrayList<File>(aFiles == null ? Collections.<File>emptyList() : Arrays.asList(aFiles));
		Collections.sort(aList);
		return aList;
	}

	/** The RFC 2253 text of a name, as the store and its lists write it. */
	public static String getRDN(X500Principal aName) {
		return aName.getName(X500Principal.RFC2253);
	}

	private static String getCN(String aRDN) {
		return XUtil.getCNFromRDN(aRDN);
	}

	/** The folder of the issuing CA: the issuer's O, else its CN. */
	private static String getCADirName(X509Certificate aCert) {
		String aIssuer = getRDN(aCert.getIssuerX500Principal());
		for (String aPart : aIssuer.split("(?<!\\\\),"))
			if (aPart.regionMatches(true, 0, "O=", 0, 2))
				return aPart.substring(2).replace('/', '_');
		return getCN(aIssuer).replace('/', '_');
	}

	private static boolean sameSerial(X509Certificate aCert, String aSerial) {
		try {
			return new BigInteger(aSerial.trim(), 16).equals(aCert.getSerialNumber());
		} catch (Exception e) {
			return false;
		}
	}

	private static int keyBits(X509Certificate aCert) {
		return aCert.getPublicKey() instanceof RSAPublicKey
				? ((RSAPublicKey) aCert.getPublicKey()).getModulus().bitLength() : 0;
	}

	private static String keyUsage(X509Certificate aCert) {
		String[] aNames = { "전자서명", "부인방지", "키암호화", "데이터암호화", "키합의", "인증서서명", "CRL서명", "암호화전용", "복호화전용" };
		boolean[] aUsage = aCert.getKeyUsage();
		StringBuilder aText = new StringBuilder();
		for (int i = 0; aUsage != null && i < aUsage.length && i < aNames.length; i++)
			if (aUsage[i])
				aText.append(aText.length() == 0 ? "" : ", ").append(aNames[i]);
		return aText.toString();
	}

	private static String policy(X509Certificate aCert) {
		byte[] aExt = aCert.getExtensionValue(Extension.certificatePolicies.getId());
		if (aExt == null)
			return "";
		try {
			PolicyInformation[] aPolicies = CertificatePolicies.getInstance(
					ASN1OctetString.getInstance(aExt).getOctets()).getPolicyInformation();
			return aPolicies[0].getPolicyIdentifier().getId();
		} catch (Exception e) {
			return "";
		}
	}
}
