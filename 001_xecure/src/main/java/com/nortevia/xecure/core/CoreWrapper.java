package com.nortevia.xecure.core;

import com.nortevia.xecure.crypto.CertMgr;

/**
 * Raw files of a stored user certificate, as they are handed to another app: each method gives the
 * stored bytes, or an empty array when that file is absent.
 */
public class CoreWrapper {
	public static byte[] getExportRawSignCert(int aMediaID, String aSubjectRDN) {
		return CertMgr.getInstance().readUserFile(aMediaID, aSubjectRDN, "signCert.der");
	}

	public static byte[] getExportRawSignKey(int aMediaID, String aSubjectRDN) {
		return CertMgr.getInstance().readUserFile(aMediaID, aSubjectRDN, "signPri.key");
	}

	public static byte[] getExportRawKmCert(int aMediaID, String aSubjectRDN) {
		return CertMgr.getInstance().readUserFile(aMediaID, aSubjectRDN, "kmCert.der");
	}

	public static byte[] getExportRawKmKey(int aMediaID, String aSubjectRDN) {
		return CertMgr.getInstance().readUserFile(aMediaID, aSubjectRDN, "kmPri.key");
	}
}
