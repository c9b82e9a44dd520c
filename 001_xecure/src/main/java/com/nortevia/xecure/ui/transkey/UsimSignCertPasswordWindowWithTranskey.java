package com.nortevia.xecure.ui.transkey;

import com.nortevia.xecure.usim.UsimSignCertPasswordWindow;

/**
 * UsimSignCertPasswordWindow for the TransKey setting. No TransKey keypad is part of this app, so
 * the PIN is typed in the window's own field.
 */
public class UsimSignCertPasswordWindowWithTranskey extends UsimSignCertPasswordWindow {
}
