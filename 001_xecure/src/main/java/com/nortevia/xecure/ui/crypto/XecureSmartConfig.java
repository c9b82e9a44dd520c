/*
 * Builds a settings screen in code whose two radio groups and five check boxes mirror public
 * static boolean fields of EnvironmentConfig, which getSetting and setSetting read and write by
 * name through reflection. Each field-name array is matched by index with its text array. Any
 * change writes the field first. saveSettings then re-applies the encryption rule and stores every
 * field under its own name in the private preferences file.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;

import java.lang.reflect.Field;

/**
 * Settings of EnvironmentConfig that a user may change: the keypad, the certificate media, USIM
 * and IC card use, and whether expired certificates are left out. A change takes effect at once
 * and is saved in the preferences that XUtil.initializeXecureCoreConfig loads.
 */
public class XecureSmartConfig extends Activity {
	/**
	 * Name of the preferences file that saveSettings writes to; each key in it is an
	 * EnvironmentConfig field name.
	 */
	public static final String mPreferencesName = "xecure_smart_config";

	/**
	 * Each name must be a public static boolean of EnvironmentConfig, spelled exactly, since
	 * reflection looks it up by this string; index i goes with mKeypadTexts[i].
	 */
	private static final String[] mKeypadFields = { "mBasicKeyUsage", "mMTransKeyUsage",
			"mXecureKeypadFullViewUsage", "mXecureKeypadNormalViewUsage" };
	private static final String[] mKeypadTexts = { "기본 키패드", "TransKey 키패드", "Xecure 키패드 (전체 화면)",
			"Xecure 키패드 (일반 화면)" };
	private static final String[] mMediaFields = { "mSDCardOnlyUse", "mAppDataOnlyUse", "mSDCardAppDataUse" };
	private static final String[] mMediaTexts = { "SD카드만 사용", "앱데이터만 사용", "SD카드와 앱데이터 사용" };
	/**
	 * Order matters: the first two entries are the encryption options that updateEncryptionBoxes
	 * ties to aKeypadChosen[0] and [1], and that setSetting clears by index.
	 */
	private static final String[] mOptionFields = { "mXecureKeypadEncryptionUsage", "mMTransKeyEncryptionUsage",
			"mUsimUse", "mICCardUse", "mExcludeExpiredCert" };
	private static final String[] mOptionTexts = { "Xecure 키패드 암호화", "TransKey 암호화", "USIM 인증서 사용",
			"IC카드 인증서 사용", "만료된 인증서 제외" };

	private LinearLayout mRootLayout;
	/** The boxes of mOptionFields 0 and 1: Xecure keypad's and TransKey's encryption. */
	private CheckBox[] mEncryptionBoxes = new CheckBox[2];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRootLayout = new LinearLayout(this);
		mRootLayout.setOrientation(LinearLayout.VERTICAL);
		addChoiceGroup("키패드", mKeypadFields, mKeypadTexts);
		addChoiceGroup("인증서 저장매체", mMediaFields, mMediaTexts);
		for (int i = 0; i < mOptionFields.length; i++) {
			final String aField = mOptionFields[i];
			CheckBox aCheckBox = new CheckBox(this);
			aCheckBox.setText(mOptionTexts[i]);
			// The box takes the field's current value before its listener is attached, so this
			// initial setChecked saves nothing.
			aCheckBox.setChecked(getSetting(aField));
			aCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton aButton, boolean aChecked) {
					setSetting(aField, aChecked);
					saveSettings();
				}
			});
			mRootLayout.addView(aCheckBox);
			// Only boxes 0 and 1 are kept, so mEncryptionBoxes is full before
			// updateEncryptionBoxes reads it.
			if (i < mEncryptionBoxes.length) {
				mEncryptionBoxes[i] = aCheckBox;
			}
		}
		// Applies the keypad rule once at start; if a box it clears was checked, its listener
		// fires and saves.
		updateEncryptionBoxes();

		ScrollView aScrollView = new ScrollView(this);
		aScrollView.addView(mRootLayout);
		setContentView(aScrollView);
	}

	/** One radio group for settings of which exactly one is on. */
	private void addChoiceGroup(String aTitle, final String[] aFields, String[] aTexts) {
		TextView aTitleTxtV = new TextView(this);
		aTitleTxtV.setText(aTitle);
		mRootLayout.addView(aTitleTxtV);

		RadioGroup aGroup = new RadioGroup(this);
		for (int i = 0; i < aFields.length; i++) {
			RadioButton aRadioButton = new RadioButton(this);
			// IDs are i + 1, and the listener maps an id back to its index the same way; e.g. the
			// third media button has id 3 and stands for mSDCardAppDataUse.
			aRadioButton.setId(i + 1);
			aRadioButton.setText(aTexts[i]);
			aGroup.addView(aRadioButton);
			// Runs before the listener is set, so nothing is saved here; if several fields are
			// true the last one stays checked, and if none is true no button is checked.
			if (getSetting(aFields[i])) {
				aGroup.check(i + 1);
			}
		}
		aGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup aRadioGroup, int aCheckedID) {
				for (int i = 0; i < aFields.length; i++) {
					// Sets the chosen field true and every other field of the group false; e.g.
					// aCheckedID 2 in the media group leaves only mAppDataOnlyUse on.
					setSetting(aFields[i], aCheckedID == i + 1);
				}
				saveSettings();
			}
		});
		mRootLayout.addView(aGroup);
	}

	/** An encryption choice belongs to its keypad: under another keypad its box is off and closed. */
	private void updateEncryptionBoxes() {
		// Slot 0 is the Xecure keypad in either view, slot 1 is TransKey, matching mOptionFields 0
		// and 1.
		boolean[] aKeypadChosen = { EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage,
				EnvironmentConfig.mMTransKeyUsage };
		for (int i = 0; i < mEncryptionBoxes.length; i++) {
			mEncryptionBoxes[i].setEnabled(aKeypadChosen[i]);
			if (!aKeypadChosen[i]) {
				mEncryptionBoxes[i].setChecked(false);
				// Clears the field as well, so it stays off even when the box was already
				// unchecked and no listener fires.
				setSetting(mOptionFields[i], false);
			}
		}
	}

	private void saveSettings() {
		// Runs before writing, so a keypad change is saved together with its cleared option; e.g.
		// moving from TransKey to basic stores mMTransKeyEncryptionUsage false.
		updateEncryptionBoxes();
		SharedPreferences.Editor aEditor = getSharedPreferences(mPreferencesName, MODE_PRIVATE).edit();
		// Writes every field, not just the one that changed, so the stored set always matches
		// EnvironmentConfig.
		for (String[] aFields : new String[][] { mKeypadFields, mMediaFields, mOptionFields }) {
			for (String aField : aFields) {
				aEditor.putBoolean(aField, getSetting(aField));
			}
		}
		aEditor.apply();
	}

	private static boolean getSetting(String aField) {
		try {
			// The receiver is null because the fields are static; a name that cannot be found is
			// logged and reads as false.
			return EnvironmentConfig.class.getField(aField).getBoolean(null);
		} catch (ReflectiveOperationException e) {
			XSLog.e(e.getMessage());
			return false;
		}
	}

	private static void setSetting(String aField, boolean aValue) {
		try {
			Field aSetting = EnvironmentConfig.class.getField(aField);
			// On a reflection failure the change is logged and dropped, and the field keeps its
			// old value.
			aSetting.setBoolean(null, aValue);
		} catch (ReflectiveOperationException e) {
			XSLog.e(e.getMessage());
		}
	}
}
