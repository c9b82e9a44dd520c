/*
 * Lists the user certificates of the SD card and app data media and offers the chosen one to a PC.
 * onCreate fills two parallel lists through addUserCerts. A click opens the password window that
 * EnvironmentConfig selects. onActivityResult then reads the raw signCert.der and signPri.key
 * through CoreWrapper, creates mClient and runs exportCert on a worker thread. exportCert issues
 * the number with the certificate and key, shows it, waits for the PC and finishes. A non-null
 * mClient marks an export in progress: it blocks further clicks and makes back report a cancel.
 */
package com.nortevia.xecure.certshare;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.ui.crypto.SignCertPasswordWindow;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecurecertshare.client.XCSCertShareClient;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Sends a user certificate to a PC through cert share: the user picks a certificate and confirms
 * its password (SignCertPasswordWindow), the screen shows the number the cert share service
 * issued, and the certificate and its key go to the PC that gives that number. Results under
 * "xecure_smart_result_key": 22 sent, 23 failed, 24 cancelled, 25 no number issued.
 */
public class SelectExportCertListWithCertShare extends ListActivity {
	public static final int mResultForExportCertByXCSOK = 22;
	public static final int mResultForExportCertByXCSFail = 23;
	public static final int mResultForExportCertByXCSCancel = 24;
	public static final int mResultForExportCertByXCSCreateCNumFail = 25;
	
	/**
	 * Row i of mCertList and entry i of mMediaIDList describe the same certificate; addUserCerts
	 * appends one media ID per parsed row to keep them aligned.
	 */
	private ArrayList<XDetailData> mCertList = new ArrayList<XDetailData>();
	private ArrayList<Integer> mMediaIDList = new ArrayList<Integer>();
	/**
	 * Stays -1 until a row is clicked, so a stray result before any click is ignored.
	 */
	private int mSelected = -1;
	private XCSCertShareClient mClient = null;
	private volatile boolean mCancelFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.certshare_select_export_cert_list);
		
		// 101: SD card media, 1401: app data media
		if (!EnvironmentConfig.mAppDataOnlyUse) {
			addUserCerts(XecureSmartCertMgr.mCERT_LOCATION_SDCARD);
		}
		if (!EnvironmentConfig.mSDCardOnlyUse) {
			addUserCerts(XecureSmartCertMgr.mCERT_LOCATION_APPDATA);
		}
		setListAdapter(new XDetailDataRowAdapter(this, mCertList));
	}
	
	private void addUserCerts(int aMediaID) {
		// Search 25 leaves out expired certificates in CertMgr.getCertTree, while 0 keeps all.
		int aSearchCondition = EnvironmentConfig.mExcludeExpiredCert ? 25 : 0;
		CertMgr aCertMgr = CertMgr.getInstance();
		// getMediaList looks at aBase + 1, so for 101 it receives 100 and returns "101\n", one
		// token. It returns "" when the store cannot be made, leaving no tokens and no rows.
		StringTokenizer aMediaListTokenizer = new StringTokenizer(aCertMgr.getMediaList(aMediaID - 1, 1, 1), "\t\n");
		
		while (aMediaListTokenizer.hasMoreTokens()) {
			int aMedia = Integer.parseInt(aMediaListTokenizer.nextToken());
			// Cert type 2 lists user certificates, and content level 5 gives list rows rather than
			// full data.
			ArrayList<XDetailData> aList = XDetailDataParser.parse(aCertMgr.getCertTree(aMedia, 2, aSearchCondition, 5, "", null), 3, aMedia);
			for (int i = 0; i < aList.size(); i++) {
				mMediaIDList.add(aMedia);
			}
			mCertList.addAll(aList);
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Once an export has started, further clicks do nothing.
		if (mClient != null) {
			return;
		}
		mSelected = position;
		
		Intent aIntent = null;
		if (EnvironmentConfig.mMTransKeyUsage) {
			aIntent = new Intent(this, SignCertPasswordWindowWithTransKey.class);
		} else if (EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage) {
			aIntent = new Intent(this, SignCertPasswordWindowWithXK.class);
		} else {
			aIntent = new Intent(this, SignCertPasswordWindow.class);
		}
		aIntent.putExtra("sign_cert_password_media_id_key", mMediaIDList.get(position).intValue());
		aIntent.putExtra("sign_cert_password_selected_cert_data_key", mCertList.get(position).getValueArray());
		startActivityForResult(aIntent, SignCertPasswordWindow.mSignCertPasswordWindowID);
	}
	
	/** The password window confirmed the password: the certificate and its key are offered. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != SignCertPasswordWindow.mSignCertPasswordWindowID || resultCode != RESULT_OK || mSelected < 0) {
			return;
		}
		int aMediaID = mMediaIDList.get(mSelected).intValue();
		String aSubjectRDN = mCertList.get(mSelected).getValue(2);
		// CoreWrapper gives empty arrays for absent files, and exportCert turns that into result
		// 23.
		final byte[] aCert = CoreWrapper.getExportRawSignCert(aMediaID, aSubjectRDN);
		final byte[] aKey = CoreWrapper.getExportRawSignKey(aMediaID, aSubjectRDN);
		
		// Set on the UI thread before the worker starts, so back already sees an export in
		// progress.
		mClient = new XCSCertShareClient();
		new Thread(new Runnable() {
			@Override
			public void run() {
				exportCert(aCert, aKey);
			}
		}).start();
	}
	
	private void exportCert(byte[] aCert, byte[] aKey) {
		if (aCert.length == 0 || aKey.length == 0) {
			finishWithResult(mResultForExportCertByXCSFail);
			return;
		}
		final String aNumber = mClient.issueExportNumber(aCert, aKey);
		if (aNumber == null) {
			finishWithResult(mResultForExportCertByXCSCreateCNumFail);
			return;
		}
		// Back was pressed while the number was being issued; onBackPressed has already set 24.
		if (mCancelFlag) {
			mClient.close();
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView aTextView = (TextView)findViewById(R.id.cnum);
				aTextView.setText(getString(R.string.certshare_cnum, aNumber));
			}
		});
		
		// Result 0 maps to 22 and anything else to 23; the value is logged in both cases.
		int aResult = mClient.waitForPeer();
		mClient.close();
		XSLog.d(getClass().getName() + "::cert share wait result : " + aResult);
		// After a cancel, onBackPressed has already set 24 and left, so no second result is set.
		if (!mCancelFlag) {
			finishWithResult(aResult == 0 ? mResultForExportCertByXCSOK : mResultForExportCertByXCSFail);
		}
	}
	
	/**
	 * Called from the worker thread, so the result is posted to the UI thread and travels in the
	 * launching intent's extra.
	 */
	private void finishWithResult(final int aResult) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent aIntent = getIntent();
				aIntent.putExtra("xecure_smart_result_key", aResult);
				setResult(RESULT_OK, aIntent);
				finish();
			}
		});
	}
	
	/** Back while the certificate is offered withdraws it (24); before that it just leaves. */
	@Override
	public void onBackPressed() {
		if (mClient != null) {
			// The flag is set before close so that the worker, when its wait returns, skips
			// finishWithResult.
			mCancelFlag = true;
			mClient.close();
			Intent aIntent = getIntent();
			aIntent.putExtra("xecure_smart_result_key", mResultForExportCertByXCSCancel);
			setResult(RESULT_OK, aIntent);
		}
		super.onBackPressed();
	}
}
