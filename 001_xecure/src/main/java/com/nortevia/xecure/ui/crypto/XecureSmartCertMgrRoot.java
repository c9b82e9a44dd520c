package com.nortevia.xecure.ui.crypto;

/**
 * Root tab of the certificate manager: lists the root certificates of the trust folder; a tap
 * shows the certificate's details.
 */
public class XecureSmartCertMgrRoot extends XecureSmartCertMgrPublic {
	@Override
	protected int getCertType() {
		return XecureSmartCertMgr.mCERT_TYPE_ROOT;
	}
}
