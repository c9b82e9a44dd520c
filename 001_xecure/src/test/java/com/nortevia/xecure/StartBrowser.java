/*
 * Starts the real TBrowser activity under Robolectric with native graphics and walks it as a user
 * would. It loads the home page, follows one in-site link and one outside link, and reads the
 * toolbar. It then opens the slide menu, clicks every button and presses back. Each step prints a
 * "[start]" line and asserts what the screen must do, and a PNG of the open menu is saved where
 * drawing works.
 */
package com.nortevia.xecure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.EnvironmentConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the real TBrowser in Robolectric, printing what its screen shows and which screen
 * each slide-menu button starts (README: the start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartBrowser {

	@Test
	public void browserComesUpAndEachMenuButtonStartsItsScreen() throws Exception {
		// setup() runs create, start and resume, so the toolbar and the WebView exist before they
		// are looked up.
		TBrowser aBrowser = Robolectric.buildActivity(TBrowser.class).setup().get();
		WebView aWebView = (WebView) aBrowser.findViewById(R.id.browser);
		// Robolectric's WebView loads no page by itself: it is told to report loads as a device
		// does, and the home page is loaded again through the toolbar.
		shadowOf(aWebView).performSuccessfulPageLoadClientCallbacks();
		aBrowser.findViewById(R.id.xbrowser_toolbar_home).performClick();
		// Runs what the click posted to the main looper, so the last loaded URL is current when it
		// is read.
		ShadowLooper.idleMainLooper();
		String aUrl = shadowOf(aWebView).getLastLoadedUrl();
		System.out.println("[start] screen: " + aBrowser.getTitle() + ", page " + aUrl);
		assertEquals("http://home.example/index.jsp", aUrl);

		// A link of the home site loads here, beside the page interface; another site's opens in the device's browser.
		WebViewClient aClient = shadowOf(aWebView).getWebViewClient();
		aClient.shouldOverrideUrlLoading(aWebView, "http://home.example/sign.jsp");
		// Only the first link may reach the WebView; the second must start an outside activity
		// instead.
		aClient.shouldOverrideUrlLoading(aWebView, "http://other.example/index.jsp");
		assertEquals("http://home.example/sign.jsp", shadowOf(aWebView).getLastLoadedUrl());
		// Takes that ACTION_VIEW intent out of the started-activity queue. Left there, it would be
		// read as the first menu button's screen below.
		assertEquals(Intent.ACTION_VIEW, shadowOf(aBrowser).getNextStartedActivityForResult().intent.getAction());

		int[] aToolbar = { R.id.xbrowser_toolbar_home, R.id.xbrowser_toolbar_backward, R.id.xbrowser_toolbar_forward,
				R.id.xbrowser_toolbar_refresh, R.id.xbrowser_toolbar_client_sm, R.id.xbrowser_toolbar_api_test };
		for (int aID : aToolbar) {
			View aButton = aBrowser.findViewById(aID);
			System.out.println("[start] toolbar " + aButton.getContentDescription() + ": "
					+ (aButton.isEnabled() ? "enabled" : "dimmed") + (aButton.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
		}
		assertFalse(aBrowser.findViewById(R.id.xbrowser_toolbar_backward).isEnabled());
		assertFalse(aBrowser.findViewById(R.id.xbrowser_toolbar_forward).isEnabled());

		aBrowser.findViewById(R.id.xbrowser_toolbar_client_sm).performClick();
		ViewGroup aMenu = (ViewGroup) aBrowser.findViewById(R.id.menu_layout);
		assertEquals(View.VISIBLE, aBrowser.findViewById(R.id.client_sm_panel_menu).getVisibility());
		// There is one child per entry of mSlideMenuButtons, in the same order, so child i below
		// is matched with mSlideMenuButtons[i].
		assertEquals(EnvironmentConfig.mSlideMenuButtons.length, aMenu.getChildCount());
		// The picture is taken while the menu panel is open; if saving fails, only a line is
		// printed.
		saveScreen(aBrowser.getWindow().getDecorView());

		for (int i = 0; i < aMenu.getChildCount(); i++) {
			ImageButton aButton = (ImageButton) aMenu.getChildAt(i);
			aButton.performClick();
			ShadowActivity.IntentForResult aStarted = shadowOf(aBrowser).getNextStartedActivityForResult();
			// Activity.startActivity passes request code -1, so only real request codes are
			// printed. When nothing was started, the page now loaded is shown instead.
			String aWhat = aStarted != null ? aStarted.intent.getComponent().getShortClassName()
					+ (aStarted.requestCode >= 0 ? " for result " + aStarted.requestCode : "")
					: "page " + shadowOf(aWebView).getLastLoadedUrl();
			System.out.println("[start] menu button " + EnvironmentConfig.mSlideMenuButtons[i] + " ("
					+ aButton.getContentDescription() + ") -> " + aWhat);
			// Button 12 must load usage.jsp in the WebView; every other button must start a
			// screen.
			if (EnvironmentConfig.mSlideMenuButtons[i] == 12)
				assertEquals("http://home.example/usage.jsp", shadowOf(aWebView).getLastLoadedUrl());
			else
				assertNotNull(aStarted);
			if (EnvironmentConfig.mSlideMenuButtons[i] == 13) {
				// The export screen's answer becomes TBrowser's message.
				Intent aAnswer = new Intent().putExtra(TBrowser.mOperationResultKey, TBrowser.mResultForExportCertOK);
				// Feeds the export screen's return to TBrowser as Android would: RESULT_OK
				// carrying mResultForExportCertOK. TBrowser must then show a dialog with the
				// export-success text.
				shadowOf(aBrowser).receiveResult(aStarted.intent, Activity.RESULT_OK, aAnswer);
				AlertDialog aMessage = (AlertDialog) ShadowDialog.getLatestDialog();
				assertEquals(aBrowser.getString(R.string.export_certificate_ok), shadowOf(aMessage).getMessage());
				aMessage.dismiss();
			}
		}

		// Back must not close the browser at once; a dialog titled with the exit-confirm text must
		// appear.
		aBrowser.onBackPressed();
		AlertDialog aDialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(aDialog);
		System.out.println("[start] back: " + shadowOf(aDialog).getTitle());
		assertEquals(aBrowser.getString(R.string.xbrowser_exit_confirm), shadowOf(aDialog).getTitle());
	}

	/** Saves a PNG of the screen where Robolectric's native graphics run. */
	private static void saveScreen(View aRoot) {
		try {
			// The view is measured and laid out at a fixed 480 by 800 pixels. Without a measure
			// and layout pass it has no size and would draw nothing.
			aRoot.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			aRoot.layout(0, 0, 480, 800);
			Bitmap aBitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			aRoot.draw(new Canvas(aBitmap));
			// The path is relative to the working directory. If the target folder is missing, the
			// stream throws and the catch below reports it.
			File aFile = new File("target/tbrowser.png");
			try (FileOutputStream aOut = new FileOutputStream(aFile)) {
				aBitmap.compress(Bitmap.CompressFormat.PNG, 100, aOut);
			}
			System.out.println("[start] screen saved: " + aFile.getAbsolutePath());
		} catch (Throwable e) {
			// Throwable also covers Errors, so any failure in drawing or writing only prints this
			// line and the test goes on.
			System.out.println("[start] no picture of the screen on this machine: " + e);
		}
	}
}
