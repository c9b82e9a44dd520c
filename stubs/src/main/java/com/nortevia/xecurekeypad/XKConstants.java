// Stand-in for the constants of the Xecure Keypad library (the maker's separate library).
package com.nortevia.xecurekeypad;

/**
 * Constants of the keypad: the request code of its keypad window and the result code it gives
 * when it fails to build its key index.
 */
public class XKConstants {
	public static final int XKKeypadRequestCode = 0x5A10;
	public static final int XKKeypadIndexFailResult = 200000;
}
