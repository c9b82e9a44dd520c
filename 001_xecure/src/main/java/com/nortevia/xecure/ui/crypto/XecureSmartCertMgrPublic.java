package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;

/**
 * CA tab of the certificate manager: lists the CA certificates of the trust folder; a tap shows
 * the certificate's details.
 */
public class XecureSmartCertMgrPublic extends ListActivity {
	private ArrayList<XDetailData> mCertList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String aCertList = CertMgr.getInstance().getCertTree(XecureSmartCertMgr.mCERT_LOCATION_HDD, getCertType(),
				XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_SIMPLE_LIST, "", null);
		mCertList = XDetailDataParser.parse(aCertList, 3, XecureSmartCertMgr.mCERT_LOCATION_HDD);
		setListAdapter(new XDetailDataRowAdapter(this, mCertList));
	}

	/** The cert type this tab lists: CA. */
	protected int getCertType() {
		return XecureSmartCertMgr.mCERT_TYPE_CA;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// The detail screen reads the full data, looked up by the row's subject RDN.
		String aFullData = CertMgr.getInstance().getCertTree(XecureSmartCertMgr.mCERT_LOCATION_HDD, getCertType(),
				XecureSmartCertMgr.mCERT_SEARCH_TYPE_SUBJECTRDN_FULL, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_FULL,
				mCertList.get(position).getValue(2), null);
		ArrayList<XDetailData> aFullList = XDetailDataParser.parse(aFullData, 0, XecureSmartCertMgr.mCERT_LOCATION_HDD);
		if (aFullList.isEmpty())
			return;

		Intent aIntent = new Intent(this, XecureSmartCertDetailInfo.class);
		aIntent.putExtra(XecureSmartCertDetailInfo.mParsedXDetailDataKey, aFullList.get(0).getValueArray());
		aIntent.putExtra(XecureSmartCertDetailInfo.mCertLocationKey, XecureSmartCertMgr.mCERT_LOCATION_HDD);
		startActivity(aIntent);
	}
}
