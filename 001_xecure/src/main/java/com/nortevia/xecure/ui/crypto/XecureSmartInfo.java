/*
 * Shows an information layout and closes with RESULT_OK on the first touch-down anywhere on the
 * screen.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.nortevia.sample.R;

public class XecureSmartInfo extends Activity {
	public static final int mXecureSmartInfoID = 70400;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_info);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only ACTION_DOWN closes the screen; the event is still passed to the default handler
		// afterwards.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setResult(Activity.RESULT_OK, null);
			finish();
		}
		return super.onTouchEvent(event);
	}
}
