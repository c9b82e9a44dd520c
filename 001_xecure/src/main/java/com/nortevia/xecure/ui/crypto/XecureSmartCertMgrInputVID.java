package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;

/**
 * Asks for the VID of a certificate copy from a PC, starts XecureSmartCertMgrCopy with it under
 * "vid_key" and hands the copy's result back to its own caller unchanged.
 */
public class XecureSmartCertMgrInputVID extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(getLayoutID());
		Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick();
			}
		});
	}
	
	/** The layout; it holds top_view, top_right_button and vid_edittext. */
	protected int getLayoutID() {
		return R.layout.crypto_xecure_smart_input_vid;
	}
	
	/** The VID as typed. */
	protected String getInputVID() {
		TextView aVidTextView = (TextView)findViewById(R.id.vid_edittext);
		return aVidTextView.getText().toString();
	}
	
	private void onOKButtonClick() {
		String aVid = getInputVID();
		
		// Empty input shows an error in the top view and keeps the screen open.
		if (aVid == null || aVid.length() == 0) {
			XTopView aTopView = (XTopView)findViewById(R.id.top_view);
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}
		
		Intent aIntent = new Intent(this, XecureSmartCertMgrCopy.class);
		aIntent.putExtra(XecureSmartCertMgrCopy.mVidKey, aVid);
		startActivityForResult(aIntent, XecureSmartCertMgrCopy.mXecureSmartCertMgrCopyID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == XecureSmartCertMgrCopy.mXecureSmartCertMgrCopyID) {
			setResult(resultCode, data);
			finish();
		}
	}
}
