/*
 * Asks the user for a VID and returns it to a blocked caller in the result intent. onCreate
 * fetches the blocker parameters from the launching intent and wires the top-right button. The OK
 * handler rejects an empty entry with a message in the top view; otherwise it sets RESULT_OK with
 * the text under "vid_key" and finishes. Back press sets RESULT_CANCELED with an empty string
 * under the same key, and the overridden finish() releases the blocker before the activity ends.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;

public class XecureSmartInputVID extends Activity {
	public static final int mXecureSmartInputVidID = 80000;
	public static final String mXecureSmartInputVidKey = "xecure_smart_input_vid_key";
	private BlockerActivityResult mBlockerParam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent receivedIntent = getIntent();
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
		
		setContentView(R.layout.crypto_xecure_smart_input_vid);
		Button aOKButton = (Button) findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
	}

	private void onOKButtonClick(View v) {
		String aVid = "";

		XTopView aTopView = (XTopView) findViewById(R.id.top_view);
		TextView aVidTextView = (TextView) findViewById(R.id.vid_edittext);
		aVid = aVidTextView.getText().toString();

		// Only an empty string is rejected, so whitespace passes; the screen stays open so the
		// user can try again.
		if (aVid.length() == 0) {
			aTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));
			return;
		}

		Intent aIntent = new Intent(this, XecureSmartInputVID.class);
		// The value type differs by path: bytes of the text in the platform default charset here,
		// a String on back press.
		aIntent.putExtra("vid_key", aVid.getBytes());
		mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		Intent aIntent = new Intent(this, XecureSmartInputVID.class);
		aIntent.putExtra("vid_key", "");
		mBlockerParam.setBlockerResult(Activity.RESULT_CANCELED, aIntent);
		// The result is set before the default back handling closes the activity.
		super.onBackPressed();
		finish();
	}
	
	@Override
	public void finish() {
		// Runs before super.finish() on each close path, after the result has been set.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
}
