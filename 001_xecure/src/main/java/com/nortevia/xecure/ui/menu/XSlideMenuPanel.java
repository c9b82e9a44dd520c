/*
 * A LinearLayout that starts hidden and holds the menu buttons in its R.id.menu_layout child. It
 * is shown and hidden by toggle and hide.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortevia.sample.R;

import java.util.ArrayList;

/**
 * The browser's slide menu: a panel, hidden at first, whose container R.id.menu_layout holds the
 * menu buttons.
 */
public class XSlideMenuPanel extends LinearLayout {

	public XSlideMenuPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// GONE means the panel takes no layout space until toggled.
		setVisibility(View.GONE);
	}

	public void setMenuItems(ArrayList<ImageButton> aItems) {
		ViewGroup aMenuLayout = (ViewGroup) findViewById(R.id.menu_layout);
		// Clears first, so each call replaces the buttons rather than adding to them.
		aMenuLayout.removeAllViews();
		for (ImageButton aItem : aItems) {
			aMenuLayout.addView(aItem);
		}
	}

	public void toggle() {
		// Anything not VISIBLE, INVISIBLE included, becomes VISIBLE.
		setVisibility(getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
