package com.nortevia.xecure.usim;

import com.consortium.smartusim.SmartUsim;
import com.nortevia.xecure.crypto.ICCardMgr;

/**
 * The USIM that SignCertSelectWindow has bound, and its certificates as list rows of
 * CertMgr.getCertTree (one per line), for XDetailDataParser with type 4.
 */
public class UsimUtil {
	/** True while no USIM service is bound; SignCertSelectWindow keeps it. */
	public static boolean mSamrtUsimBindSwitch = true;

	private static SmartUsim mSmartUsim = null;

	public static void setUsim(SmartUsim aSmartUsim) {
		mSmartUsim = aSmartUsim;
	}

	/** List rows of the first aCertCount certificates of the USIM; one it cannot read is left out. */
	public static String ConvertDreamCertToXS(int aCertCount) {
		ICCardMgr aICCardMgr = new ICCardMgr();
		StringBuilder aCertList = new StringBuilder();

		for (int aIndex = 0; aIndex < aCertCount; aIndex++) {
			byte[] aCertificate = mSmartUsim.getCertificate(aIndex);
			if (aCertificate != null) {
				aCertList.append(aICCardMgr.makeCertificateListFromByteArray(aCertificate, 5));
			}
		}
		return aCertList.toString();
	}
}
