/*
 * Hosts a WebView browser that exposes the XecureSmart singleton to page scripts as XecureWeb,
 * loads native libraries, and turns result codes from launched activities into alert dialogs.
 * onCreate gives the layout's WebView to the XNavigator, configures the WebView and presses the
 * navigator's home button, then initializes XUtil's core config and two native libraries. A nested
 * WebChromeClient mirrors load progress onto the window's progress bar and spinner, sharing the
 * mProgressBarTurnedOn flag with the activity. The back key asks for confirmation before clearing
 * cookies, calling XUtil.destroyXecureCore and killing the process.
 */
package com.nortevia.xecure.ui.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurecertshare.client.XCSInitialize;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

/**
 * 
 * This class is an activity of Xecure Smart Sample.
 * Using WebView, It is sample web browser.
 * If you want to custom "Web Browser", you should write codes which is required by XecureSmart Sample like.
 * 1. initialize Xecure Core - XUtil.initializeXecureCoreConfig(getApplicationContext())
 * 2. destroy Xecure Core - XUtil.destroyXecureCore()
 * 3. set JavaScriptInterface - webSettings.setJavaScriptEnabled(true);
 * 4. set JavaScript Interface name - mWebView.addJavascriptInterface(mXecureSmart, "XecureWeb");
 * 5. load home page - mXNavigator.getHomeImgBtn().performClick();
 * 
 */

public class TBrowser extends Activity {
/******************************************************************************
 * Xecure Smart UI variable
 *******************************************************************************/
	private WebView mWebView;
	private XNavigator mXNavigator; 
	private XecureSmart mXecureSmart;
	
/******************************************************************************
 *  Private variable
 *******************************************************************************/
	ProgressDialog mProgrssBarDialog;
	/**
	 * Tracks whether the indeterminate spinner is showing, so it is switched on once per load
	 * rather than on every progress callback.
	 */
	private boolean mProgressBarTurnedOn = false;
	
/******************************************************************************
 *  Final static variable.  
 *******************************************************************************/
	public static final String mOperationResultKey = "xecure_smart_result_key";
		
	/**
	 * Result codes read from the mOperationResultKey extra in onActivityResult; import codes run 2
	 * to 11, export 12 to 13, export by XCS 22 to 25 and import by XCS 32 to 34.
	 */
	public static final int mResultForImportCertOK = 2;
	public static final int mResultForImportCertFail = 3;
	public static final int mResultForImportCertCancel = 4;
	public static final int mResultForImportCertCopyFail = 5;
	public static final int mResultForImportCertNotExistSDCard = 6;
	public static final int mResultForImportCertCopyingFail = 7;
	public static final int mResultForImportCertCreateCNumFail = 8;
	public static final int mResultForImportCertConnectionDone = 9;
	public static final int mResultForImportCertWrongVID = 10;
	public static final int mResultForImportCertNetworkError = 11;
	
	public static final int mResultForExportCertOK = 12;
	public static final int mResultForExportCertFail = 13;
	
	public static final int mResultForExportCertByXCSOK = 22;
	public static final int mResultForExportCertByXCSFail = 23;
	public static final int mResultForExportCertByXCSCancel = 24;
	public static final int mResultForExportCertByXCSCreateCNumFail = 25;

	public static final int mResultForImportCertByXCSOK = 32;
	public static final int mResultForImportCertByXCSFail = 33;
	public static final int mResultForImportCertByXCSCreateCNumFail = 34;

/******************************************************************************
 * Override android method.
 *******************************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.browser_layout);

		mWebView = (WebView)findViewById(R.id.browser);
		mXNavigator = (XNavigator)findViewById(R.id.xNavigator);

		// The navigator receives the WebView before initializeWebView clicks its home button.
		mXNavigator.setWebView(mWebView);
		// Must be assigned before initializeWebView, which registers this object as the JavaScript
		// interface.
		mXecureSmart = XecureSmart.getInstance();
		
		initializeWebView();
		
		// Initialize XecureCore
		XUtil.initializeXecureCoreConfig(getApplicationContext());

		XCSInitialize aXCSInitialize = null;
		// Each native library is loaded in its own try block, so a missing library only logs an
		// error and the other library and the browser still start.
		try {
			aXCSInitialize = new XCSInitialize();
			aXCSInitialize.setPackageName(this.getPackageName());
			aXCSInitialize.initializeLibrary();
		}catch (UnsatisfiedLinkError aLinkError) {
			XSLog.e("[XecureSmart][libXCSAndroid.so load failed.]");
		}
		
		try {
			XKCoreWrapperToJni.initializeLibrary(this);
		}catch (UnsatisfiedLinkError aLinkError) {
			XSLog.e("[XecureSmart][libXKCore_jni.so load failed.]");
		}
	}
	
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView(){
		WebSettings webSettings = mWebView.getSettings();	
		// Used to decode pages that do not declare their own charset.
		webSettings.setDefaultTextEncodingName("MS949");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// Passing true also deletes cached files on disk, so every launch fetches pages fresh.
		mWebView.clearCache(true);
		mWebView.setWebChromeClient(new BrowserChromeClient());
		// Page scripts reach mXecureSmart through window.XecureWeb; this only works because
		// JavaScript was enabled above.
		mWebView.addJavascriptInterface(mXecureSmart, "XecureWeb");
		
		// performClick runs the home button's click listener synchronously, after the WebView
		// settings and interface are in place.
		mXNavigator.getHomeImgBtn().performClick();
	}	
	
	
	private class BrowserChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// WebView reports 0 to 100 while the window progress bar expects 0 to 10000, so 45
			// percent becomes 4500.
			setProgress(newProgress * 100);

			// The first nonzero update turns the spinner on and sets the flag; later updates below
			// 100 do nothing, and 100 with the flag set turns it off again.
			if ((0 != newProgress) && (false == mProgressBarTurnedOn)) {
				TBrowser.this.setProgressBarIndeterminateVisibility(true);
				mProgressBarTurnedOn = true;
			} else if (100 == newProgress) {
				mProgressBarTurnedOn = false;
				TBrowser.this.setProgressBarIndeterminateVisibility(false);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Routes the back key to the exit confirmation and consumes it; any other key returns
		// false without calling the superclass.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBackPressed();	
			return true;
		}

		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String aMessage = "";
		// Stays -1 when no Intent or no extra is returned, which matches no result code.
		int aResultFromThat = -1;

		
		if(null != data){
			aResultFromThat = data.getIntExtra(mOperationResultKey, -1);
		}
		
		// A canceled result wins over any code in the extra. Codes with no branch, such as 24 or
		// 32 to 34, leave the message empty.
		if(RESULT_CANCELED == resultCode){
			aMessage = getString(R.string.requested_task_canceled);
		}else if (aResultFromThat == mResultForImportCertOK) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_ok);
		} else if (aResultFromThat == mResultForImportCertFail) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_fail);
		} else if (aResultFromThat == mResultForImportCertCancel) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_cancel);
		} else if (aResultFromThat == mResultForImportCertCopyFail) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_fail);
		} else if (aResultFromThat == mResultForImportCertNotExistSDCard) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_not_exist_sdcard);
		} else if (aResultFromThat == mResultForImportCertCopyingFail) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_copying_fail);
		} else if (aResultFromThat == mResultForImportCertCreateCNumFail) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_create_cnum_fail);
		} else if (aResultFromThat == mResultForImportCertConnectionDone) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_connection_done);
		} else if (aResultFromThat == mResultForImportCertWrongVID) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid);
		} else if (aResultFromThat == mResultForImportCertNetworkError) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_network_error);
		} else if (aResultFromThat == mResultForExportCertOK){
			aMessage = getString(R.string.export_certificate_ok);
		}else if (aResultFromThat == mResultForExportCertFail){
			aMessage = getString(R.string.export_certificate_fail);
		}else if (aResultFromThat == mResultForExportCertByXCSOK){
			aMessage = getString(R.string.export_certificate_ok);
		}else if (aResultFromThat == mResultForExportCertByXCSFail){
			aMessage = getString(R.string.export_certificate_fail);
		} else if (aResultFromThat == mResultForExportCertByXCSCreateCNumFail) {
			aMessage = getString(R.string.xecure_smart_cert_mgr_copy_create_cnum_fail);
		}
		
		// An empty message means no dialog is shown.
		if (aMessage.length() > 0) {
			new AlertDialog.Builder(this)
			.setTitle("알림")
			.setPositiveButton("확인", null)
			.setMessage(aMessage)
			.show();
		}
	}
		
	@Override
	public void onBackPressed() {
		// The dialog's negative button has a null listener, so choosing it only dismisses the
		// dialog and the browser stays open.
		new AlertDialog.Builder(this)
		.setTitle(getString(R.string.xbrowser_exit_confirm))
		.setPositiveButton(getString(R.string.xbrowser_exit_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cookies are removed and the core destroyed before finish, because killProcess
				// ends the process right after without waiting for further lifecycle callbacks.
				CookieManager.getInstance().removeAllCookie();
				XUtil.destroyXecureCore();
				finish();
				Process.killProcess(Process.myPid());
			}
		})
		.setNegativeButton(getString(R.string.xbrowser_exit_no), null)
		.show();
	}
}
