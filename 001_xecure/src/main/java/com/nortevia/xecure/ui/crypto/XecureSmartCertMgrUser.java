/*
 * Lists the user certificates of one storage media and acts on the row the user taps. onCreate
 * picks the media from EnvironmentConfig and either installs a spinner, whose selection reloads
 * the list, or loads the list once. setUserCertItems rebuilds mCertList across every sub-media.
 * onListItemClick keeps the tapped row in mSelectedCert for the menu dialog, and onMenuClick reads
 * that row's media ID back. Results of the change-password and export screens come back to
 * onActivityResult and show as toasts.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.XecureSmartChangePasswordWithXK;
import com.nortevia.xecure.ui.transkey.XecureSmartChangePasswordWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * User tab of the certificate manager: lists the user certificates of the SD card or the app data
 * and offers detail, export and change password for the one tapped.
 */
public class XecureSmartCertMgrUser extends ListActivity {
	/**
	 * Defaults to the SD card, so when no media flag is set the SD card is listed.
	 */
	private int mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
	private ArrayList<XDetailData> mCertList = new ArrayList<XDetailData>();
	private XDetailData mSelectedCert;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);

		// The SD-card-only flag is tested first, so it wins if both single-media flags are set.
		if (EnvironmentConfig.mSDCardOnlyUse) {
			mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
		}
		else if (EnvironmentConfig.mAppDataOnlyUse) {
			mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
		}

		// With both media the spinner's selection fills the list; otherwise only the one media is
		// listed and the chooser takes no space.
		if (EnvironmentConfig.mSDCardAppDataUse) {
			setSpinner();
		}
		else {
			View aView = findViewById(R.id.media_and_copy_layout);
			// INVISIBLE alone would still reserve the chooser's space; zero width and height
			// collapse it.
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
			setUserCertItems();
		}
	}

	private void setSpinner() {
		Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
		ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

		HashMap<String, Object> aItem = new HashMap<String, Object>();
		aItem.put("image", R.drawable.sdcard);
		aItem.put("text", "SDCard");
		aItemList.add(aItem);

		// The order of the items matters: onItemSelected treats position 1 as app data and any
		// other position as the SD card.
		aItem = new HashMap<String, Object>();
		aItem.put("image", R.drawable.icon);
		aItem.put("text", "앱데이터");
		aItemList.add(aItem);

		aSelectStorage.setAdapter(new ImageTextSpinnerAdapter(this, aItemList));
		aSelectStorage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// This also runs for the spinner's initial selection, which loads the first list
			// without a separate call from onCreate.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mMediaID = (position == 1) ? XecureSmartCertMgr.mCERT_LOCATION_APPDATA
						: XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
				setUserCertItems();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** Lists the user certificates of every sub-media of mMediaID; each row keeps its media ID. */
	private void setUserCertItems() {
		int aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY;
		if (EnvironmentConfig.mExcludeExpiredCert) {
			aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY_EXCLUDE_EXPIRE;
		}

		CertMgr aCertMgr = CertMgr.getInstance();
		mCertList = new ArrayList<XDetailData>();
		// The media list arrives as IDs separated by tabs or newlines. Each token must parse as an
		// int, or parseInt throws NumberFormatException. An empty media list leaves the
		// certificate list empty.
		StringTokenizer aMediaListTokenizer = new StringTokenizer(aCertMgr.getMediaList(mMediaID - 1, 1, 1), "\t\n");
		while (aMediaListTokenizer.hasMoreTokens()) {
			int aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
			String aCertList = aCertMgr.getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER, aSearchCondition,
					XecureSmartCertMgr.mCERT_CONTENT_LEVEL_SIMPLE_LIST, "", null);
			// Rows from each sub-media are appended in media-list order, and each is parsed with
			// that sub-media's ID.
			mCertList.addAll(XDetailDataParser.parse(aCertList, 3, aMediaID));
		}
		// A fresh adapter replaces the old one, so rows from a previous media choice disappear.
		setListAdapter(new XDetailDataRowAdapter(this, mCertList));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Kept for onMenuClick, which runs later from the dialog callback.
		mSelectedCert = mCertList.get(position);

		// The item order fixes the indexes that onMenuClick tests: 0 is detail, 1 is export and 2
		// is change password.
		String[] aMenu = { getString(R.string.cert_mgr_menu_detail), getString(R.string.cert_mgr_menu_export),
				getString(R.string.cert_mgr_menu_change_password) };
		new AlertDialog.Builder(this)
			.setTitle(mSelectedCert.getValue(1))
			.setItems(aMenu, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onMenuClick(which);
				}
			})
			.show();
	}

	private void onMenuClick(int aWhich) {
		// Value 8 of the row is parsed as the media ID used for every action below, in place of
		// mMediaID.
		int aMediaID = Integer.parseInt(mSelectedCert.getValue(8));
		Intent aIntent = null;

		if (aWhich == 2) {
			// The keypad is chosen in order: the basic field, then TransKey, then the Xecure
			// Keypad when neither flag is set. All three get the list row itself, not the full
			// certificate data.
			if (EnvironmentConfig.mBasicKeyUsage) {
				aIntent = new Intent(this, XecureSmartChangePassword.class);
			}
			else if (EnvironmentConfig.mMTransKeyUsage) {
				aIntent = new Intent(this, XecureSmartChangePasswordWithTransKey.class);
			}
			else {
				aIntent = new Intent(this, XecureSmartChangePasswordWithXK.class);
			}
			aIntent.putExtra(XecureSmartChangePassword.mMediaIDKey, aMediaID);
			aIntent.putExtra(XecureSmartChangePassword.mSelectedCertDataKey, mSelectedCert.getValueArray());
			startActivityForResult(aIntent, XecureSmartChangePassword.mXecureSmartChangePasswordID);
			return;
		}

		// Detail and export read the full data of the certificate (subject RDN at index 7).
		String aFullData = CertMgr.getInstance().getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER,
				XecureSmartCertMgr.mCERT_SEARCH_TYPE_SUBJECTRDN_FULL, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_FULL,
				mSelectedCert.getValue(2), null);
		ArrayList<XDetailData> aFullList = XDetailDataParser.parse(aFullData, 0, aMediaID);
		// If the lookup finds nothing, the list is reloaded so it matches the media again, and the
		// menu action is dropped.
		if (aFullList.isEmpty()) {
			setUserCertItems();
			return;
		}

		if (aWhich == 0) {
			aIntent = new Intent(this, XecureSmartCertDetailInfo.class);
			aIntent.putExtra(XecureSmartCertDetailInfo.mParsedXDetailDataKey, aFullList.get(0).getValueArray());
			aIntent.putExtra(XecureSmartCertDetailInfo.mCertLocationKey, aMediaID);
			// The detail screen returns nothing, so it is started without a request code.
			startActivity(aIntent);
		}
		else {
			aIntent = new Intent(this, XecureSmartCertExport.class);
			aIntent.putExtra(XecureSmartCertExport.mMediaIDKey, aMediaID);
			aIntent.putExtra(XecureSmartCertExport.mSelectedCertDataKey, aFullList.get(0).getValueArray());
			startActivityForResult(aIntent, XecureSmartCertExport.mXecureSmartCertExportID);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == XecureSmartCertExport.mXecureSmartCertExportID) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, getString(R.string.export_certificate_ok), Toast.LENGTH_SHORT).show();
			}
			else if (resultCode == 2) {
				Toast.makeText(this, getString(R.string.export_certificate_fail), Toast.LENGTH_SHORT).show();
			}
		}
		else if (requestCode == XecureSmartChangePassword.mXecureSmartChangePasswordID && resultCode == RESULT_OK) {
			Toast.makeText(this, getString(R.string.change_password_ok), Toast.LENGTH_SHORT).show();
		}
	}
}
