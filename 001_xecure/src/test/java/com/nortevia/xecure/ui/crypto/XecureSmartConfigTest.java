/*
 * Checks that choices made on the settings screen set the static EnvironmentConfig flags, that
 * another screen acts on them, and that they are saved where XUtil.initializeXecureCoreConfig
 * reads them back when asked to load. Views are found by walking the window's view tree with
 * findFirst, not by id. The @After method resets the flags the tests touch.
 */
package com.nortevia.xecure.ui.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.nortevia.sample.R;
import com.nortevia.xecure.keypad.XecureSmartCertMgrInputVIDWithXK;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.browser.XNavigator;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XecureSmartConfigTest {

	@After
	public void restoreSettings() {
		EnvironmentConfig.mBasicKeyUsage = true;
		EnvironmentConfig.mXecureKeypadFullViewUsage = false;
		EnvironmentConfig.mExcludeExpiredCert = false;
	}

	/** A keypad chosen in the settings is the one the browser's copy button opens next. */
	@Test
	public void changedKeypadIsObeyedByTheNextScreen() {
		XecureSmartConfig aConfig = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		// The first RadioGroup in the tree holds the keypad choices. Its third button selects the
		// full-view keypad and also clears mBasicKeyUsage.
		RadioGroup aKeypads = findFirst((ViewGroup) aConfig.getWindow().getDecorView(), RadioGroup.class);
		aKeypads.getChildAt(2).performClick();

		assertTrue(EnvironmentConfig.mXecureKeypadFullViewUsage);
		assertEquals(false, EnvironmentConfig.mBasicKeyUsage);

		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		XNavigator aNavigator = (XNavigator) aBrowser.findViewById(R.id.xNavigator);
		// With the full-view flag set, the navigator's certificate-copy button must start
		// XecureSmartCertMgrInputVIDWithXK.
		aNavigator.getCSMMenuCertCopyImgBtn().performClick();
		assertEquals(XecureSmartCertMgrInputVIDWithXK.class.getName(),
				shadowOf(aBrowser).getNextStartedActivity().getComponent().getClassName());
	}

	/** What the settings saved comes back when the core is initialised with the saved settings. */
	@Test
	public void savedSettingIsLoadedAgain() {
		XecureSmartConfig aConfig = Robolectric.buildActivity(XecureSmartConfig.class).setup().get();
		ViewGroup aRoot = (ViewGroup) findFirst((ViewGroup) aConfig.getWindow().getDecorView(), RadioGroup.class).getParent();
		// The last child of the RadioGroup's parent is taken as the exclude-expired switch.
		CompoundButton aExcludeExpired = (CompoundButton) aRoot.getChildAt(aRoot.getChildCount() - 1);
		aExcludeExpired.performClick();
		assertTrue(EnvironmentConfig.mExcludeExpiredCert);

		// The flag is cleared by hand, so only a reload of saved preferences with true can set it
		// again. That shows the click stored the choice.
		EnvironmentConfig.mExcludeExpiredCert = false;
		Context aContext = RuntimeEnvironment.getApplication();
		XUtil.initializeXecureCoreConfig(aContext, true);
		assertTrue(EnvironmentConfig.mExcludeExpiredCert);
	}

	/**
	 * Depth-first search in child order: each child is tested, then searched inside, before its
	 * next sibling. It returns null when no view in the tree is an aType.
	 */
	private static <T extends View> T findFirst(ViewGroup aGroup, Class<T> aType) {
		for (int i = 0; i < aGroup.getChildCount(); i++) {
			View aChild = aGroup.getChildAt(i);
			if (aType.isInstance(aChild)) {
				return aType.cast(aChild);
			}
			if (aChild instanceof ViewGroup) {
				T aFound = findFirst((ViewGroup) aChild, aType);
				if (aFound != null) {
					return aFound;
				}
			}
		}
		return null;
	}
}
