/*
 * Lists the sessions from XecureSmart's session list as rows showing id and xaddr, with the server
 * certificate's subject RDN on a second line. The certificate of each session is parsed once, in
 * onCreate, and kept by row. A tap opens that certificate's fields in XecureSmartCertDetailInfo.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;

import java.util.ArrayList;

/**
 * Lists the sessions that pages opened through XecureSmart (id, xaddr, server certificate's
 * subject). A session's server certificate opens in XecureSmartCertDetailInfo.
 */
public class XecureSmartSessionList extends ListActivity {
	/**
	 * Parsed certificates in row order, so a list position indexes both this list and the
	 * adapter's rows.
	 */
	private ArrayList<XDetailData> mServerCertList = new ArrayList<XDetailData>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ArrayList<String> aRows = new ArrayList<String>();
		ICCardMgr aICCardMgr = new ICCardMgr();
		// Each session's certificate bytes are turned into text at content level 0 and parsed as
		// type 0, so get(0) holds the full data fields.
		for (XecureSmart.Session aSession : XecureSmart.getInstance().getSessionList()) {
			// Full data of the server certificate: 7 is its subject RDN.
			XDetailData aServerCert = XDetailDataParser.parse(aICCardMgr.makeCertificateListFromByteArray(aSession.mServerCert, 0), 0).get(0);
			mServerCertList.add(aServerCert);
			aRows.add(aSession.mID + " " + aSession.mXaddr + "\n" + aServerCert.getValue(7));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, aRows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent aIntent = new Intent(this, XecureSmartCertDetailInfo.class);
		// Sends the field array of the tapped certificate, in the type 0 layout.
		aIntent.putExtra(XecureSmartCertDetailInfo.mParsedXDetailDataKey, mServerCertList.get(position).getValueArray());
		// The location is mSessionCertLocation offset by the row; e.g. position 2 gives
		// mSessionCertLocation + 2.
		aIntent.putExtra(XecureSmartCertDetailInfo.mCertLocationKey, XecureSmart.mSessionCertLocation + position);
		startActivity(aIntent);
	}
}
