package com.nortevia.xecure;

import com.nortevia.xecure.crypto.CertMgr;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

/**
 * Test certificates for the certificate store of CertMgr (use inside a Robolectric test, where the
 * app's folders exist):
 * <pre>
 * TestCerts.installTrust();                    // test root and CA into the trust folders
 * X509Certificate aCert = TestCerts.addUser(101, "홍길동", TestCerts.PASSWORD, 365);
 * String aSubjectRDN = TestCerts.rdn(aCert);   // as getCertTree lists it, for CertMgr calls
 * </pre>
 * addUser with a negative number of days stores an expired certificate; addForeignUser one whose
 * issuer is not in the trust folders; revoke writes a CRL of the test CA that lists a certificate.
 * Users are issued by ca() ("CN=Test CA,O=testca,C=KR", under root()); their subject is
 * "CN=&lt;cn&gt;,OU=personal,O=testca,C=KR", their key RSA-1024 under the given password.
 * Keys of the issuers are made once per test JVM; the files anew each time.
 */
public final class TestCerts {
	/** A password that passes the rules of a new password (XUtil). */
	public static final String PASSWORD = "Test!pass12";

	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final AtomicLong mSerial = new AtomicLong(System.currentTimeMillis());
	private static Issuer mRoot, mCA, mForeignCA;

	/** An issuing certificate with its key. */
	public static final class Issuer {
		public final X509Certificate mCert;
		public final PrivateKey mKey;

		Issuer(X509Certificate aCert, PrivateKey aKey) {
			mCert = aCert;
			mKey = aKey;
		}
	}

	private TestCerts() {
	}

	public static synchronized Issuer root() throws Exception {
		if (mRoot == null)
			mRoot = newIssuer(null, "CN=Test Root CA,O=testroot,C=KR");
		return mRoot;
	}

	public static synchronized Issuer ca() throws Exception {
		if (mCA == null)
			mCA = newIssuer(root(), "CN=Test CA,O=testca,C=KR");
		return mCA;
	}

	/** A self-signed CA that is never put in the trust folders. */
	public static synchronized Issuer foreignCA() throws Exception {
		if (mForeignCA == null)
			mForeignCA = newIssuer(null, "CN=Foreign CA,O=foreign,C=KR");
		return mForeignCA;
	}

	/** Writes root() (ROOT folder, cert type 0) and ca() (CA folder, cert type 1) as DER files. */
	public static void installTrust() throws Exception {
		CertMgr aCertMgr = CertMgr.getInstance();
		aCertMgr.getTrustDir(0).mkdirs();
		aCertMgr.getTrustDir(1).mkdirs();
		Files.write(new File(aCertMgr.getTrustDir(0), "testroot.der").toPath(), root().mCert.getEncoded());
		Files.write(new File(aCertMgr.getTrustDir(1), "testca.der").toPath(), ca().mCert.getEncoded());
	}

	/** Stores a user certificate of ca() in media 101 or 1401, valid until aDaysLeft days from now. */
	public static X509Certificate addUser(int aMediaID, String aCN, String aPassword, int aDaysLeft) throws Exception {
		return store(aMediaID, ca(), aCN, aPassword, aDaysLeft);
	}

	/** Stores a valid user certificate issued by foreignCA(). */
	public static X509Certificate addForeignUser(int aMediaID, String aCN, String aPassword) throws Exception {
		return store(aMediaID, foreignCA(), aCN, aPassword, 365);
	}

	/** Writes a CRL of ca() that lists aCert into the CA trust folder. */
	public static void revoke(X509Certificate aCert) throws Exception {
		X509v2CRLBuilder aBuilder = new X509v2CRLBuilder(X500Name.getInstance(ca().mCert.getSubjectX500Principal().getEncoded()),
				new Date(System.currentTimeMillis() - DAY));
		aBuilder.addCRLEntry(aCert.getSerialNumber(), new Date(System.currentTimeMillis() - DAY), CRLReason.keyCompromise);
		byte[] aCRL = aBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca().mKey)).getEncoded();
		Files.write(new File(CertMgr.getInstance().getTrustDir(1), aCert.getSerialNumber().toString(16) + ".crl").toPath(), aCRL);
	}

	/** The subject RDN of aCert as the store writes it. */
	public static String rdn(X509Certificate aCert) {
		return CertMgr.getRDN(aCert.getSubjectX500Principal());
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator aGenerator = KeyPairGenerator.getInstance("RSA");
		aGenerator.initialize(1024);
		return aGenerator.generateKeyPair();
	}

	/** A certificate for aSubject signed by aIssuer (self-signed when aIssuer is null). */
	public static X509Certificate issue(Issuer aIssuer, String aSubject, PublicKey aPublicKey, PrivateKey aSelfKey,
			Date aFrom, Date aTo, boolean aCA) throws Exception {
		X500Name aSubjectName = X500Name.getInstance(new X500Principal(aSubject).getEncoded());
		X500Name aIssuerName = aIssuer == null ? aSubjectName : X500Name.getInstance(aIssuer.mCert.getSubjectX500Principal().getEncoded());
		JcaX509v3CertificateBuilder aBuilder = new JcaX509v3CertificateBuilder(aIssuerName,
				BigInteger.valueOf(mSerial.incrementAndGet()), aFrom, aTo, aSubjectName, aPublicKey);
		aBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(aCA));
		aBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(aCA ? KeyUsage.keyCertSign | KeyUsage.cRLSign
				: KeyUsage.digitalSignature | KeyUsage.nonRepudiation | KeyUsage.keyEncipherment));
		if (!aCA)
			aBuilder.addExtension(Extension.certificatePolicies, false,
					new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.1"))));
		PrivateKey aSigner = aIssuer == null ? aSelfKey : aIssuer.mKey;
		return new JcaX509CertificateConverter().getCertificate(
				aBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(aSigner)));
	}

	private static Issuer newIssuer(Issuer aParent, String aSubject) throws Exception {
		KeyPair aPair = newKeyPair();
		long aNow = System.currentTimeMillis();
		return new Issuer(issue(aParent, aSubject, aPair.getPublic(), aPair.getPrivate(),
				new Date(aNow - 3650 * DAY), new Date(aNow + 3650 * DAY), true), aPair.getPrivate());
	}

	private static X509Certificate store(int aMediaID, Issuer aIssuer, String aCN, String aPassword, int aDaysLeft) throws Exception {
		KeyPair aPair = newKeyPair();
		long aNow = System.currentTimeMillis();
		String aOrg = CertMgr.getRDN(aIssuer.mCert.getSubjectX500Principal()).replaceAll(".*O=([^,]*).*", "$1");
		X509Certificate aCert = issue(aIssuer, "CN=" + aCN + ",OU=personal,O=" + aOrg + ",C=KR", aPair.getPublic(), null,
				new Date(aNow + Math.min(aDaysLeft, 0) * DAY - 365 * DAY), new Date(aNow + aDaysLeft * DAY), false);
		File aDir = Files.createTempDirectory("testcert").toFile();
		File aCertFile = new File(aDir, "signCert.der");
		File aKeyFile = new File(aDir, "signPri.key");
		Files.write(aCertFile.toPath(), aCert.getEncoded());
		Files.write(aKeyFile.toPath(), CertMgr.getInstance().encryptKey(aPair.getPrivate(), aPassword));
		if (CertMgr.getInstance().importCert(aMediaID, null, null, null, aCertFile.getPath(), aKeyFile.getPath(), null, null) != 0)
			throw new IllegalStateException("import failed");
		return aCert;
	}
}
