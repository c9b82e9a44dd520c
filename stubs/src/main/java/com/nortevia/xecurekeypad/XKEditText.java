// Stand-in for the Xecure Keypad's secure text field (the maker's separate library, which shows its
// own keypad): here an ordinary EditText whose text is handed out plain or encrypted by the
// keypad core stand-in, XKCoreWrapperToJni.
package com.nortevia.xecurekeypad;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Password field of the keypad. getData gives the typed text; getEncryptedData gives it encrypted
 * under a random value (XUtil.checkPassword decrypts it with the same value).
 */
public class XKEditText extends EditText {
	private int mLayoutIdentifier = 0;
	private boolean mUseInputButton = false;
	private int mViewType = 0;
	private int mKeypadType = 0;

	public XKEditText(Context aContext) {
		super(aContext);
	}

	public XKEditText(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
	}

	/** The title of the full-view keypad: shown here as the hint of the field. */
	public void setSubTitle(String aSubTitle) {
		setHint(aSubTitle);
	}

	/** The layout that hosts the normal-view keypad. */
	public void setLayoutIdentifier(int aLayoutId) {
		mLayoutIdentifier = aLayoutId;
	}

	public void setUseInputButton(boolean aUse) {
		mUseInputButton = aUse;
	}

	/** 0 normal view, 1 full view. */
	public void setXKViewType(int aViewType) {
		mViewType = aViewType;
	}

	/** 1 qwerty, 0 numbers. */
	public void setXKKeypadType(int aKeypadType) {
		mKeypadType = aKeypadType;
	}

	public String getData() {
		return getText().toString();
	}

	/** The typed text encrypted under aRandomValue (hex); "" when nothing was typed. */
	public String getEncryptedData(byte[] aRandomValue) {
		if (getText().length() == 0)
			return "";
		return XKCoreWrapperToJni.encryptData(XKCoreWrapperToJni.utf8(getData()), aRandomValue);
	}
}
