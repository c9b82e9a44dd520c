/*
 * Exercises CertMgr under Robolectric against certificates that TestCerts issues into a media
 * number. It covers listing and filtering the certificate tree, CMS signing, password checks and
 * changes, PKCS#12 export, enveloped decryption, certificate requests and verification. Each test
 * first runs setUp, which initializes the core config with the application, installs the test
 * trust and then takes the CertMgr singleton. Tree output is read back through XDetailDataParser,
 * so assertions compare parsed column values rather than raw strings.
 */
package com.nortevia.xecure.crypto;

import static com.nortevia.xecure.TestCerts.PASSWORD;
import static org.junit.Assert.*;

import com.nortevia.xecure.TestCerts;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XUtil;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CertMgrTest {
	/**
	 * Taken fresh from CertMgr.getInstance in setUp before each test.
	 */
	private CertMgr mCertMgr;

	@Before
	public void setUp() throws Exception {
		// Config comes first, then the trust, then the singleton, so every CertMgr call in these
		// tests runs after all three.
		XUtil.initializeXecureCoreConfig(RuntimeEnvironment.getApplication(), false);
		TestCerts.installTrust();
		mCertMgr = CertMgr.getInstance();
	}

	/**
	 * Fetches one media's tree for a search type, a value and an optional serial, and parses it
	 * the same way for every list comparison; most callers pass a null serial.
	 */
	private ArrayList<XDetailData> rows(int aMedia, int aSearch, String aValue, String aSerial) {
		return XDetailDataParser.parse(mCertMgr.getCertTree(aMedia, 2, aSearch, 5, aValue, aSerial), 3, aMedia);
	}

	/** The job: list the media's certificates as a window does, pick one, sign with it. */
	@Test
	public void listsAndSignsWithStoredCertificate() throws Exception {
		TestCerts.addUser(101, "홍길동", PASSWORD, 365);
		// getMediaList reports the one media now holding a certificate, as "101" followed by a
		// newline.
		assertEquals("101\n", mCertMgr.getMediaList(100, 1, 1));
		ArrayList<XDetailData> aRows = rows(101, 0, "", null);
		assertEquals(1, aRows.size());
		// Column 1 of a list row carries the name given to addUser, and column 2 the subject that
		// signData and the detailed tree look up by.
		assertEquals("홍길동", aRows.get(0).getValue(1));
		String aSubject = aRows.get(0).getValue(2);

		// signData returns DER CMS bytes with the content attached; the signer is matched by its
		// SID to a certificate carried in the same structure and verified against it.
		CMSSignedData aSigned = new CMSSignedData(mCertMgr.signData(101, aSubject, PASSWORD, "본문".getBytes("UTF-8")));
		SignerInformation aSigner = aSigned.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder aHolder = (X509CertificateHolder) aSigned.getCertificates().getMatches(aSigner.getSID()).iterator().next();
		assertTrue(aSigner.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(new BouncyCastleProvider()).build(aHolder)));
		assertArrayEquals("본문".getBytes("UTF-8"), (byte[]) aSigned.getSignedContent().getContent());
		// A wrong password yields null rather than an exception.
		assertNull(mCertMgr.signData(101, aSubject, "Wrong!pass1", new byte[] { 1 }));

		// Search 14 with the subject, parsed with 0 instead of 3, gives the detailed row: status
		// "0" at index 0, the subject at index 7, and at index 4 the value list rows keep at index
		// 5.
		XDetailData aFull = XDetailDataParser.parse(mCertMgr.getCertTree(101, 2, 14, 0, aSubject, null), 0).get(0);
		assertEquals("0", aFull.getValue(0));
		assertEquals(aSubject, aFull.getValue(7));
		assertEquals(aRows.get(0).getValue(5), aFull.getValue(4));
	}

	@Test
	public void searchTypesSelectCertificates() throws Exception {
		// Three certificates in media 1401, named valid, expired and foreign; only the valid one's
		// serial is kept, in hex.
		X509Certificate aValid = TestCerts.addUser(1401, "valid", PASSWORD, 365);
		TestCerts.addUser(1401, "expired", PASSWORD, -1);
		TestCerts.addForeignUser(1401, "foreign", PASSWORD);
		String aSerial = aValid.getSerialNumber().toString(16);

		// Search 0 returns all three, 25 returns two, and 20 with "Test CA" two; giving the valid
		// serial narrows search 20 to the single "valid" row, though the value mixes "Other" with
		// lower-case "test ca".
		assertEquals(3, rows(1401, 0, "", null).size());
		assertEquals(2, rows(1401, 25, "", null).size());
		assertEquals(2, rows(1401, 20, "Test CA", null).size());
		assertEquals("valid", rows(1401, 20, "Other|test ca", aSerial).get(0).getValue(1));
		assertEquals(1, rows(1401, 20, "Other|test ca", aSerial).size());
		// Search 24 matches the issuer as CertMgr.getRDN renders it, together with the serial.
		assertEquals("valid", rows(1401, 24, CertMgr.getRDN(aValid.getIssuerX500Principal()), aSerial).get(0).getValue(1));
		// The expired certificate's detailed lookup shows status "3" in column 0, where the valid
		// one shows "0".
		assertEquals("3", rows(1401, 14, "CN=expired,OU=personal,O=testca,C=KR", null).get(0).getValue(0));
		// Certificates stored in media 1401 do not show up when media 101 is listed.
		assertEquals(0, rows(101, 0, "", null).size());

		// a DER certificate from elsewhere (IC card) gives the same row
		String[] aCardRow = XDetailDataParser.parse(new ICCardMgr().makeCertificateListFromByteArray(aValid.getEncoded(), 5), 3, 1401)
				.get(0).getValueArray();
		// The card row is parsed with the same 3 and media 1401 that rows() uses, so the whole
		// value arrays can be compared.
		assertArrayEquals(rows(1401, 14, TestCerts.rdn(aValid), null).get(0).getValueArray(), aCardRow);
	}

	@Test
	public void passwordIsVerifiedAndChanged() throws Exception {
		String aSubject = TestCerts.rdn(TestCerts.addUser(101, "user", PASSWORD, 365));
		// verifyPassword returns 0 on success and nonzero on failure; resetError clears the last
		// message first, so the non-empty text below can only come from the failing call.
		assertEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, PASSWORD));
		XCoreUtil.resetError();
		assertNotEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, "Wrong!pass1"));
		assertNotEquals("", XCoreUtil.lastErrMsg());

		// A change with the wrong old password is refused; after the real change, the old password
		// fails both verifyPassword and getPrivateKey, while the new one opens the key.
		assertNotEquals(0, mCertMgr.changePassword(101, aSubject, "Wrong!pass1", "New!word987"));
		assertEquals(0, mCertMgr.changePassword(101, aSubject, PASSWORD, "New!word987"));
		assertNotEquals(0, mCertMgr.verifyPassword(101, 14, aSubject, PASSWORD));
		assertNull(mCertMgr.getPrivateKey(101, aSubject, PASSWORD));
		assertNotNull(mCertMgr.getPrivateKey(101, aSubject, "New!word987"));
	}

	@Test
	public void exportWritesPkcs12UnderNewPassword() throws Exception {
		X509Certificate aCert = TestCerts.addUser(101, "export", PASSWORD, 365);
		File aFile = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.pfx");
		// A wrong key password makes exportCert return nonzero, and nothing is written at the
		// target path.
		assertNotEquals(0, mCertMgr.exportCert(101, TestCerts.rdn(aCert), "Wrong!pass1", "pfx!Pass99", aFile.getPath()));
		assertFalse(aFile.exists());
		// The file is read back as a PKCS12 store under the new password; its first alias must
		// carry the same certificate, and the same key that getPrivateKey still gives with the old
		// password.
		assertEquals(0, mCertMgr.exportCert(101, TestCerts.rdn(aCert), PASSWORD, "pfx!Pass99", aFile.getPath()));

		KeyStore aStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream aIn = new FileInputStream(aFile)) {
			aStore.load(aIn, "pfx!Pass99".toCharArray());
		}
		String aAlias = aStore.aliases().nextElement();
		assertEquals(aCert, aStore.getCertificate(aAlias));
		assertEquals(mCertMgr.getPrivateKey(101, TestCerts.rdn(aCert), PASSWORD), aStore.getKey(aAlias, "pfx!Pass99".toCharArray()));
	}

	@Test
	public void envelopedDataOpensOnlyForRecipient() throws Exception {
		X509Certificate aCert = TestCerts.addUser(1401, "recipient", PASSWORD, 365);
		String aOther = TestCerts.rdn(TestCerts.addUser(1401, "other", PASSWORD, 365));
		// envelopData needs only the recipient's DER certificate; decryptData needs the
		// recipient's stored key and its password, and gives null for a wrong password or for
		// another certificate of the same media.
		byte[] aEnveloped = mCertMgr.envelopData(aCert.getEncoded(), "비밀".getBytes("UTF-8"));

		assertArrayEquals("비밀".getBytes("UTF-8"), mCertMgr.decryptData(1401, TestCerts.rdn(aCert), PASSWORD, aEnveloped));
		assertNull(mCertMgr.decryptData(1401, TestCerts.rdn(aCert), "Wrong!pass1", aEnveloped));
		assertNull(mCertMgr.decryptData(1401, aOther, PASSWORD, aEnveloped));
	}

	@Test
	public void certRequestIsSignedAndKeyKept() throws Exception {
		// The result is a DER PKCS#10 request whose signature verifies with its own public key and
		// whose subject, Korean CN included, comes back unchanged through getRDN.
		byte[] aDER = mCertMgr.generateCertRequest(1401, "CN=신청자,OU=personal,O=testca,C=KR", PASSWORD);
		PKCS10CertificationRequest aRequest = new PKCS10CertificationRequest(aDER);
		assertTrue(aRequest.isSignatureValid(new JcaContentVerifierProviderBuilder().build(aRequest.getSubjectPublicKeyInfo())));
		assertEquals("CN=신청자,OU=personal,O=testca,C=KR", CertMgr.getRDN(new javax.security.auth.x500.X500Principal(aRequest.getSubject().getEncoded())));

		// The new key is stored as encrypted PKCS#8 at REQUEST/<CN>/signPri.key under the media
		// directory; decryptPrivateKeyInfo throws on a wrong password, so the test passes only if
		// PASSWORD opens it.
		File aKey = new File(mCertMgr.getMediaDir(1401), "REQUEST/신청자/signPri.key");
		new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(aKey.toPath())).decryptPrivateKeyInfo(
				new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(new BouncyCastleProvider()).build(PASSWORD.toCharArray()));
	}

	@Test
	public void verifyCertChecksIssuerDatesAndRevocation() throws Exception {
		String aValid = TestCerts.rdn(TestCerts.addUser(101, "valid", PASSWORD, 365));
		String aExpired = TestCerts.rdn(TestCerts.addUser(101, "expired", PASSWORD, -1));
		String aForeign = TestCerts.rdn(TestCerts.addForeignUser(101, "foreign", PASSWORD));
		X509Certificate aRevoked = TestCerts.addUser(101, "revoked", PASSWORD, 365);

		// verifyCert returns 0 for a valid user certificate and for the root itself, mErrValidity
		// for the expired one, and mErrIssuer, with an error message set, for the foreign one.
		assertEquals(0, mCertMgr.verifyCert(101, 3, aValid, 0));
		assertEquals(0, mCertMgr.verifyCert(101, 3, TestCerts.rdn(TestCerts.root().mCert), 0));
		assertEquals(CertMgr.mErrValidity, mCertMgr.verifyCert(101, 3, aExpired, 0));
		XCoreUtil.resetError();
		assertEquals(CertMgr.mErrIssuer, mCertMgr.verifyCert(101, 3, aForeign, 0));
		assertNotEquals("", XCoreUtil.lastErrMsg());
		// The same certificate verifies as 0 until TestCerts.revoke; after that verifyCert returns
		// 2 and its detailed row shows status "2".
		assertEquals(0, mCertMgr.verifyCert(101, 3, TestCerts.rdn(aRevoked), 0));
		TestCerts.revoke(aRevoked);
		assertEquals(2, mCertMgr.verifyCert(101, 3, TestCerts.rdn(aRevoked), 0));
		assertEquals("2", rows(101, 14, TestCerts.rdn(aRevoked), null).get(0).getValue(0));
	}
}
