package com.nortevia.xecure.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Splits the certificate text of CertMgr.getCertTree and ICCardMgr.makeCertificateListFromByteArray:
 * one certificate a line, fields separated by tabs. Dates are "yyyy-MM-dd HH:mm:ss", RDNs as
 * RFC 2253 ("CN=...,OU=...,O=...,C=KR"), the serial in hex, the state "0" normal, "1" to renew
 * (expires within 30 days), "2" revoked, "3" expired.
 * <p>Full data (content level 0, type 0): 0 state, 1 version, 2 serial, 3 signature algorithm,
 * 4 issuer RDN, 5 valid from, 6 valid to, 7 subject RDN, 8 public key, 9 key usage,
 * 10 policy OID, 11 media ID.
 * <p>List rows (content level 5, type 3; USIM rows, type 4, alike): 0 state, 1 subject CN,
 * 2 subject RDN, 3 valid to, 4 issuer CN, 5 issuer RDN, 6 serial, 7 policy OID, 8 media ID.
 * <p>The full data of a listed user certificate: getCertTree(media, 2, 14, 0, subjectRDN, null).
 */
public class XDetailDataParser {
	public static final int mFullDataFieldCount = 12;
	public static final int mListRowFieldCount = 9;

	public static ArrayList<XDetailData> parse(String aText, int aType) {
		return parse(aText, aType, -1);
	}

	/** As parse(aText, aType), with the media ID field set to aMediaID. */
	public static ArrayList<XDetailData> parse(String aText, int aType, int aMediaID) {
		ArrayList<XDetailData> aList = new ArrayList<XDetailData>();
		if (aText == null)
			return aList;
		int aCount = (aType == 0) ? mFullDataFieldCount : mListRowFieldCount;
		for (String aLine : aText.split("\n")) {
			if (aLine.trim().length() == 0)
				continue;
			String[] aValues = Arrays.copyOf(aLine.split("\t", -1), aCount);
			for (int i = 0; i < aCount; i++)
				if (aValues[i] == null)
					aValues[i] = "";
			if (aMediaID >= 0)
				aValues[aCount - 1] = String.valueOf(aMediaID);
			aList.add(new XDetailData(aValues, aType));
		}
		return aList;
	}
}
