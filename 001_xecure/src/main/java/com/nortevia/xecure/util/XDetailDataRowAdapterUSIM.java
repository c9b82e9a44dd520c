package com.nortevia.xecure.util;

import android.content.Context;

import com.nortevia.sample.R;

import java.util.ArrayList;

/**
 * List rows of the certificates held on the USIM: as XDetailDataRowAdapter, the name marked as the
 * USIM's.
 */
public class XDetailDataRowAdapterUSIM extends XDetailDataRowAdapter {
	public XDetailDataRowAdapterUSIM(Context aContext, ArrayList<XDetailData> aItemList) {
		super(aContext, aItemList);
	}

	@Override
	protected String getTitle(XDetailData aItem) {
		return "[" + mContext.getString(R.string.cert_row_usim) + "] " + aItem.getValue(1);
	}
}
