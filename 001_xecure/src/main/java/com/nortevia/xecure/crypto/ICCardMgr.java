package com.nortevia.xecure.crypto;

import com.nortevia.xecure.util.XCoreUtil;

/**
 * Turns certificates read from an IC card (or any DER certificate) into the text of
 * CertMgr.getCertTree, so that XDetailDataParser reads them like stored ones.
 */
public class ICCardMgr {
	/**
	 * One line (with its newline) for a DER certificate: a list row for level 5, the full data for
	 * level 0; the media field is left empty. "" when aDER is no certificate.
	 */
	public String makeCertificateListFromByteArray(byte[] aDER, int aContentLevel) {
		CertMgr aCertMgr = CertMgr.getInstance();
		try {
			return aCertMgr.makeRow(aCertMgr.readCert(aDER), aContentLevel, "") + "\n";
		} catch (Exception e) {
			XCoreUtil.setError(CertMgr.mErrFile, "인증서 형식이 올바르지 않습니다.");
			return "";
		}
	}
}
