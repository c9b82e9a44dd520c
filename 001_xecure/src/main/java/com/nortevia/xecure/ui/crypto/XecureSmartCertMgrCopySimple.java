package com.nortevia.xecure.ui.crypto;

/**
 * The certificate copy from a PC without a VID: XecureSmartCertMgrCopy started with no "vid_key",
 * so the relay issues the number without checking one. Same screen, same results.
 */
public class XecureSmartCertMgrCopySimple extends XecureSmartCertMgrCopy {
}
