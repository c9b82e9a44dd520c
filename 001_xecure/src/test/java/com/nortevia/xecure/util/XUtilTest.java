/*
 * Tests XUtil's password rules and its loading of saved settings. check encrypts a password with
 * XKCoreWrapperToJni under the fixed 20-byte RANDOM and passes the same value to
 * XUtil.checkPassword, so the rules run on the decrypted text.
 */
package com.nortevia.xecure.util;

import static org.junit.Assert.*;

import android.content.Context;

import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class XUtilTest {
	private static final byte[] RANDOM = { 7, 1, 9, 3, 5, 2, 8, 4, 6, 0, 7, 1, 9, 3, 5, 2, 8, 4, 6, 0 };

	private int check(String aPassword, int aType) {
		return XUtil.checkPassword(XKCoreWrapperToJni.encryptData(aPassword.getBytes(), RANDOM), RANDOM, aType);
	}

	@Test
	public void checkPasswordGivesCodesOfItsRules() {
		// Type 2 gives 0 for an accepted password. Six characters give 3; no special character or
		// a space gives 4; "Goood" or a trailing "123" gives 5. Type 1 is looser: "oldpass1"
		// passes, four characters give 1 and spaces give 2.
		assertEquals(0, check("Good!pass71", 2));
		assertEquals(3, check("Sh0rt!", 2));
		assertEquals(4, check("NoSpecial71x", 2));
		assertEquals(4, check("space in!71x", 2));
		assertEquals(5, check("Goood!pass71", 2));
		assertEquals(5, check("Good!pass123", 2));
		assertEquals(0, check("oldpass1", 1));
		assertEquals(1, check("old1", 1));
		assertEquals(2, check("old pass 1", 1));
		// text made under another random value does not decrypt
		assertEquals(4, XUtil.checkPassword(XKCoreWrapperToJni.encryptData("Good!pass71".getBytes(), new byte[20]), RANDOM, 2));
		assertEquals(0, XUtil.newCheckPasswordFormat("Good!pass71".getBytes()));
		// newCheckPasswordFormat takes plain bytes and returns the same code 4 for letters alone.
		assertEquals(4, XUtil.newCheckPasswordFormat("goodpassword".getBytes()));
	}

	@Test
	public void initializeLoadsSavedSettingsOnlyWhenAsked() {
		Context aContext = RuntimeEnvironment.getApplication();
		boolean aSaved = EnvironmentConfig.mExcludeExpiredCert;
		try {
			// The stored value is the opposite of the current flag, so only a load from
			// preferences can change it. The call with false must leave the flag as it was; the
			// one-argument call must apply the stored value.
			aContext.getSharedPreferences(XUtil.mConfigPreferenceName, Context.MODE_PRIVATE).edit()
					.putBoolean("mExcludeExpiredCert", !aSaved).commit();
			XUtil.initializeXecureCoreConfig(aContext, false);
			assertEquals(aSaved, EnvironmentConfig.mExcludeExpiredCert);
			XUtil.initializeXecureCoreConfig(aContext);
			assertEquals(!aSaved, EnvironmentConfig.mExcludeExpiredCert);
		} finally {
			EnvironmentConfig.mExcludeExpiredCert = aSaved;
		}
	}
}
