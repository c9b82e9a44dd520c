/*
 * Lets the user pick a personal certificate from a storage medium, passes it to a password window
 * for export, and reports the outcome back to its caller. onCreate sets the medium from
 * configuration. It then either loads the list at once or leaves loading to the storage spinner,
 * whose selection updates mMediaID and reloads the list through setUserCertItems. A list click
 * repeats the same certificate query to find the clicked entry, picks a password window from the
 * keypad configuration and starts it for a result. onActivityResult turns that window's result
 * code into a result extra on the launching intent and finishes.
 */
package com.nortevia.xecure.yessign;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

public class SelectExportCertificateList extends ListActivity {
	public static final int mExportCertificateID = 72800;
	/**
	 * Starts at the library default. onCreate replaces it when configuration allows only one
	 * medium, and the spinner listener replaces it on each selection.
	 */
	private int mMediaID = XecureSmart.mDefaultMediaID;
	public static final int MEDIA_SDCARD = 0;
	public static final int MEDIA_APPDATA = 1;
	/**
	 * Static, so every instance shares it and each onCreate overwrites it. It is -1 when the
	 * caller sent no "ChoiceAction" extra.
	 */
	public static int mCallMode = -1; 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_user);

		Intent aIntent = getIntent();
		mCallMode = aIntent.getIntExtra("ChoiceAction",-1);
		
		// 101: SD card media, 1401: app data media
		if( EnvironmentConfig.mSDCardOnlyUse ) {
			mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
		}
		else if( EnvironmentConfig.mAppDataOnlyUse ) {
			mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
		}
		
		setSpinner();
		// When both media are not offered, the list is loaded here once and the media/copy area is
		// hidden. Otherwise nothing is loaded until the spinner listener runs.
		if(!EnvironmentConfig.mSDCardAppDataUse)
		{
			setUserCertItems(mMediaID);
			View aView = findViewById(R.id.media_and_copy_layout);
			// Zero-size layout params collapse the view's space, which INVISIBLE alone would still
			// reserve.
			aView.setLayoutParams( new LinearLayout.LayoutParams(0, 0) );
			aView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void setSpinner() {
		// With only one medium configured, the spinner is collapsed and no listener is attached,
		// so mMediaID keeps the value set in onCreate.
		if(EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams( new LinearLayout.LayoutParams(0, 0) );
			aView.setVisibility(View.INVISIBLE);
		}
		else {
			Spinner aSelectStorage = (Spinner)findViewById(R.id.select_media);
	
	        ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> aItem;
	
			aItem = new HashMap<String, Object>();
			aItem.put("image", R.drawable.sdcard);
			aItem.put("text", "SDCard");
			aItemList.add(aItem);
	
			aItem = new HashMap<String, Object>();
			aItem.put("image", R.drawable.icon);
			aItem.put("text", "\uc571\ub370\uc774\ud130");
			aItemList.add(aItem);
			
			SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
			aSelectStorage.setAdapter(aAdapter);
			
			final SelectExportCertificateList aContext = this;
			aSelectStorage.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener(){
		
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							// Positions follow the order the items were added: 0 is the SD card
							// entry and 1 the second entry. Any other position leaves mMediaID
							// unchanged but still reloads the list.
							switch( position ) {
								case 0:
									mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
									break;
								case 1:
									mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
									break;
							}
							aContext.setUserCertItems(mMediaID);
						}
		
						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
				});
		}
	}
	
	private void setUserCertItems(int pMediaID) {
		int aMediaID = 0;
		String aCertList = null;
		String aMediaList = null;
		StringTokenizer aMediaListTokenizer = null;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		int aSearchCondition = 0x00000000;

		aMediaID = pMediaID;
		// Zero applies no extra filter; the exclude-expired flag swaps in the library's search
		// type instead.
		aSearchCondition = 0x00000000;
		if( EnvironmentConfig.mExcludeExpiredCert ) {
			aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY_EXCLUDE_EXPIRE;
		}

		CertMgr aCertMgr = null;
		aCertMgr = CertMgr.getInstance();
		// The library is given the medium ID minus one and returns media IDs separated by tabs or
		// newlines. Each token must parse as an int, or parseInt throws.
		aMediaList = aCertMgr.getMediaList(aMediaID-1, 1, 1);
		aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
		// Certificates from each returned medium are appended in token order, so list positions
		// run across media. An empty media list yields an empty adapter.
		while( aMediaListTokenizer.hasMoreTokens() ) {
			aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
			aCertList = aCertMgr.getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER, aSearchCondition, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_SIMPLE_LIST, "", null);
			aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, aMediaID));
		}
		setListAdapter( new XDetailDataRowAdapter(this, aXCertDataList) );
	}
		
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int aMediaID = 0;
		String aCertList = null;
		String aMediaList = null;
		StringTokenizer aMediaListTokenizer = null;
		XDetailData aSelectedCert = null;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		int aSearchCondition = 0x00000000;
		
		super.onListItemClick(l, v, position, id);
		
		// The list is rebuilt with the same query rather than read from the adapter. position
		// picks the right entry only while the stores return the same certificates in the same
		// order as when the list was shown.
		aMediaID = mMediaID;
		aSearchCondition = 0x00000000;
		if( EnvironmentConfig.mExcludeExpiredCert ) {
			aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY_EXCLUDE_EXPIRE;
		}

		CertMgr aCertMgr = null;
		aCertMgr = CertMgr.getInstance();
		aMediaList = aCertMgr.getMediaList(aMediaID-1, 1, 1);
		aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
		while( aMediaListTokenizer.hasMoreTokens() ) {
			aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
			aCertList = aCertMgr.getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER, aSearchCondition, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_SIMPLE_LIST, "", null);
			aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, aMediaID));
		}
		aSelectedCert = aXCertDataList.get(position);

		Intent aIntent = null;

		if(EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(this, SignCertPasswordWindow.class);
		}
		else if(EnvironmentConfig.mMTransKeyUsage) {
			aIntent = new Intent(this, SignCertPasswordWindowWithTransKey.class);
		}
		else if( EnvironmentConfig.mXecureKeypadFullViewUsage ||
				 EnvironmentConfig.mXecureKeypadNormalViewUsage ) {
			aIntent = new Intent(this, SignCertPasswordWindowWithXK.class);
		}

		// Passes the field mMediaID, the selected medium, not the per-certificate ID from the
		// loop.
		aIntent.putExtra("sign_cert_password_media_id_key", mMediaID);
		aIntent.putExtra("sign_cert_password_selected_cert_data_key", aSelectedCert.getValueArray());
		// Call mode selects the export variant used by the password window
		if(mCallMode == 0)
			aIntent.putExtra("call_mode_key", "call_mode_export_certificate");
		else if(mCallMode == 2)
			aIntent.putExtra("call_mode_key", "call_mode_export_certificate_ex");
		// Call modes other than 0 and 2, such as the default -1, add no call-mode extra. The
		// window's answer arrives in onActivityResult.
		startActivityForResult(aIntent, SignCertPasswordWindow.mSignCertPasswordWindowID);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Each handled code ends with RESULT_OK to the caller; the outcome travels only in the
		// result extra on the launching intent. Codes not matched here leave this activity open.
		if( resultCode == RESULT_OK ) {
			Intent aIntent = getIntent();
			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForExportCertOK);
			setResult(RESULT_OK, aIntent);
			finish();
		} 
		else if ( 3 == resultCode ){
			Intent aIntent = getIntent();
			aIntent.putExtra("xecure_smart_result_key", ExportCertificateToYessign.mResultForExportCertOK);
			setResult(RESULT_OK, aIntent);
			finish();	
		} else if ( ConnectToYessignApp.RESULT_EXPORT_CERT_FAIL == resultCode) {
			Intent aIntent = getIntent();
			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForExportCertFail);
			setResult(RESULT_OK, aIntent);
			finish();
		} else if ( ConnectToYessignApp.RESULT_EXPORT_CERTIFICATE_FAIL == resultCode) {
			Intent aIntent = getIntent();
			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForExportCertFail);
			setResult(RESULT_OK, aIntent);
			finish();
		}
	}
}
