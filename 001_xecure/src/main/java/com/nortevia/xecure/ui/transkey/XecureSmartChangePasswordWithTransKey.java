package com.nortevia.xecure.ui.transkey;

import com.nortevia.xecure.ui.crypto.XecureSmartChangePassword;

/**
 * XecureSmartChangePassword under mMTransKeyUsage. No TransKey keypad library is part of this
 * project, so the window takes the passwords in its ordinary fields.
 */
public class XecureSmartChangePasswordWithTransKey extends XecureSmartChangePassword {
}
