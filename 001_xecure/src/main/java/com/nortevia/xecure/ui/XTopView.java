/*
 * A vertical bar of two TextViews. The title comes from the activity's label when the context is
 * an Activity, and the description line stays hidden until setDescription gets text.
 */
package com.nortevia.xecure.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The top bar of a screen: its title (the activity's label) and a description line.
 */
public class XTopView extends LinearLayout {
	private TextView mTitleTxtV;
	private TextView mDescriptionTxtV;

	public XTopView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);

		mTitleTxtV = new TextView(context);
		mTitleTxtV.setTextSize(20);
		if (context instanceof Activity) {
			mTitleTxtV.setText(((Activity) context).getTitle());
		}
		mDescriptionTxtV = new TextView(context);
		mDescriptionTxtV.setVisibility(View.GONE);

		addView(mTitleTxtV);
		addView(mDescriptionTxtV);
	}

	public void setDescription(String aDescription) {
		mDescriptionTxtV.setText(aDescription);
		// A null description hides the line again; an empty string leaves it visible but blank.
		mDescriptionTxtV.setVisibility(aDescription == null ? View.GONE : View.VISIBLE);
	}
}
