package com.soltato.usim.smartcert3rd.client;

import java.io.Serializable;

/**
 * One unsigned attribute (OID and value) that SmartCertActivity.startSignData asks the
 * certificate app to add to the signature. It travels in the intent as a Serializable.
 */
public class unSignedAttrList implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mOid;
	private byte[] mValue;

	public unSignedAttrList(String oid, byte[] value) {
		mOid = oid;
		mValue = value;
	}
}
