package com.nortevia.xecure.ui.transkey;

import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;

/**
 * SignCertPasswordWindow for the TransKey keypad setting. No TransKey library is part of this
 * app, so the password is taken with the window's own field.
 */
public class SignCertPasswordWindowWithTransKey extends SignCertPasswordWindow {
}
