/*
 * Swaps the VID field of XecureSmartCertMgrInputVID for an Xecure Keypad field. The base class
 * still runs the OK check and starts the copy, and it reads the VID through the overridden
 * getInputVID.
 */
package com.nortevia.xecure.keypad;

import android.os.Bundle;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrInputVID;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * The VID screen with the Xecure keypad (full or normal view, as the settings say); the copy runs
 * as in XecureSmartCertMgrInputVID.
 */
public class XecureSmartCertMgrInputVIDWithXK extends XecureSmartCertMgrInputVID {
	private XKEditText mVidTextView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		int aKeypadViewType = 0;
		
		// Looked up after super.onCreate, which sets the layout from getLayoutID. The full-view
		// setting picks view type 1 with an input button and a subtitle; otherwise the field uses
		// view type 0, drawn inside xk_keypad_root_layout.
		mVidTextView = (XKEditText)findViewById(R.id.vid_edittext);
		if (EnvironmentConfig.mXecureKeypadFullViewUsage) {
			aKeypadViewType = 1;
			mVidTextView.setUseInputButton(true);
			mVidTextView.setSubTitle("VID");
		} else {
			mVidTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		mVidTextView.setXKViewType(aKeypadViewType);
		mVidTextView.setXKKeypadType(0);
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.crypto_xecure_smart_input_vid_xk;
	}
	
	@Override
	protected String getInputVID() {
		return mVidTextView.getData();
	}
}
