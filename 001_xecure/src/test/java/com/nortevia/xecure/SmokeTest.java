package com.nortevia.xecure;

import static org.junit.Assert.*;

import com.nortevia.xecure.ui.crypto.XecureSmartCertImport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		Robolectric.buildActivity(XecureSmartCertImport.class).setup();
		assertNotNull(XApplication.getContext());
		assertEquals("Xecure Smart 샘플", XApplication.getContext().getString(com.nortevia.sample.R.string.app_name));
	}
}
