package com.nortevia.xecure.ui.transkey;

import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrInputVID;

/**
 * The VID screen under the TransKey setting. No TransKey library is part of this app, so the VID
 * is typed in the basic field, and the copy runs as in XecureSmartCertMgrInputVID.
 */
public class XecureSmartCertMgrInputVIDWithTransKey extends XecureSmartCertMgrInputVID {
}
