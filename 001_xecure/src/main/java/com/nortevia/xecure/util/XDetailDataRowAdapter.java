/*
 * Feeds a ListView from a list of XDetailData records, reading value 0 as the state code, 1 as the
 * title text, 3 as the expiry date and 4 as the issuer. getView builds each row from scratch as
 * two stacked TextViews. Subclasses change only the first line's name, by overriding getTitle.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.sample.R;

import java.util.ArrayList;

/**
 * List rows of certificates (XDetailDataParser's list rows): subject CN and state on the first
 * line, issuer and expiry date on the second.
 */
public class XDetailDataRowAdapter extends BaseAdapter {
	protected Context mContext;
	/**
	 * This is the caller's list itself, not a copy, so getCount and getView read it live.
	 */
	private ArrayList<XDetailData> mItemList;

	public XDetailDataRowAdapter(Context aContext, ArrayList<XDetailData> aItemList) {
		mContext = aContext;
		mItemList = aItemList;
	}

	public int getCount() {
		return mItemList.size();
	}

	public Object getItem(int position) {
		return mItemList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored, so every call makes a new LinearLayout.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		XDetailData aItem = mItemList.get(position);

		LinearLayout aRow = new LinearLayout(mContext);
		aRow.setOrientation(LinearLayout.VERTICAL);
		aRow.setPadding(16, 12, 16, 12);

		TextView aName = new TextView(mContext);
		aName.setTypeface(Typeface.DEFAULT_BOLD);
		// For value 1 "abc" and value 0 "2", this reads "abc  [" plus the revoked text plus "]".
		aName.setText(getTitle(aItem) + "  [" + getStateText(aItem.getValue(0)) + "]");

		TextView aDetail = new TextView(mContext);
		aDetail.setText(mContext.getString(R.string.cert_row_issuer) + " : " + aItem.getValue(4) + "   "
				+ mContext.getString(R.string.cert_row_expiry) + " : " + aItem.getValue(3));

		aRow.addView(aName);
		aRow.addView(aDetail);
		return aRow;
	}

	/** The first line's name: the subject CN. */
	protected String getTitle(XDetailData aItem) {
		return aItem.getValue(1);
	}

	private String getStateText(String aState) {
		// Any code other than "1", "2" or "3", null included, falls through to the normal text.
		if ("1".equals(aState))
			return mContext.getString(R.string.cert_state_renew);
		if ("2".equals(aState))
			return mContext.getString(R.string.cert_state_revoked);
		if ("3".equals(aState))
			return mContext.getString(R.string.cert_state_expired);
		return mContext.getString(R.string.cert_state_normal);
	}
}
