/*
 * Adapts a list of maps to spinner rows, each built as an image beside a text. The image comes
 * from the map's "image" entry and the text from its "text" entry.
 */
package com.nortevia.xecure.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Spinner rows of an image and a text: each item holds a drawable id under "image" and its text
 * under "text".
 */
public class ImageTextSpinnerAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<HashMap<String, Object>> mItemList;

	public ImageTextSpinnerAdapter(Context aContext, ArrayList<HashMap<String, Object>> aItemList) {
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
		// Each row's id is its position.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> aItem = mItemList.get(position);

		// A new row is built on every call; convertView is not reused.
		LinearLayout aRow = new LinearLayout(mContext);
		aRow.setOrientation(LinearLayout.HORIZONTAL);
		ImageView aImage = new ImageView(mContext);
		Object aImageID = aItem.get("image");
		// Only an Integer is taken as a drawable id; any other value, or none, leaves the image
		// empty.
		if (aImageID instanceof Integer) {
			aImage.setImageResource((Integer) aImageID);
		}
		TextView aText = new TextView(mContext);
		// String.valueOf shows "null" when an item has no text entry.
		aText.setText(String.valueOf(aItem.get("text")));
		aRow.addView(aImage);
		aRow.addView(aText);
		return aRow;
	}
}
