/*
 * Provides a browser view with a toolbar (home, back, forward, refresh) and a sliding menu of
 * certificate and settings actions around a WebView supplied by the host. The constructor inflates
 * the layout, reads the homeURL and certUsageInfoURL XML attributes, wires the toolbar and builds
 * the menu from the codes in EnvironmentConfig.mSlideMenuButtons. setWebView then installs the
 * inner client and loads the home page, so it must run before any toolbar button is used, because
 * those handlers dereference mWebView. Menu actions start activities, several through the host
 * Activity's startActivityForResult, and then hide the panel. mHomeUrl is read on every Home press
 * and on every host check, so setHomeURL affects both.
 */
package com.nortevia.xecure.ui.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.nortevia.sample.R;
import com.nortevia.xecure.certshare.ImportCertWithCertShare;
import com.nortevia.xecure.certshare.SelectExportCertListWithCertShare;
import com.nortevia.xecure.keypad.XecureSmartCertMgrInputVIDWithXK;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopySimple;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrInputVID;
import com.nortevia.xecure.ui.crypto.XecureSmartConfig;
import com.nortevia.xecure.ui.crypto.XecureSmartInfo;
import com.nortevia.xecure.ui.crypto.XecureSmartSessionList;
import com.nortevia.xecure.ui.menu.XSSAPITestMenu;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.transkey.XecureSmartCertMgrInputVIDWithTransKey;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.yessign.ConnectToYessignApp;
import com.nortevia.xecure.yessign.SelectExportCertificateList;

import java.util.ArrayList;

public class  XNavigator extends FrameLayout{
	private ImageButton mHomeImgBtn;
	private ImageButton mBackwardImgBtn;
	private ImageButton mForwardImgBtn;
	private ImageButton mRefreshImgBtn;
	private ImageButton mClientCSMImgBtn;
	private ImageButton mAPITestImgBtn;
	
	/** 클라이언트 세션정보보기 Image Button */
	private ImageButton	mCSMMenuSessionImgBtn		= null;

	/** 클라이언트 담당자 인증서관리 Image Button */
	private ImageButton	mCSMMenuCertMgrImgBtn		= null;

	/** 클라이언트 설정관리 Image Button */
	private ImageButton	mCSMMenuConfigImgBtn		= null;

	/** Xecure Smart 정보 Image Button */
	private ImageButton	mCSMMenuAboutImgBtn		= null;

	/** 클라이언트 담당자 인증서가져오기 Image Button */
	private ImageButton	mCSMMenuCertCopyImgBtn		= null;

	/** 클라이언트 담당자 인증서 간편 가져오기 Image Button */
	private ImageButton mCSMMenuCertCopySimpleImgBtn = null;
	
	/** 클라이언트 인증서 사용내역 보기 Image Button */
	private ImageButton mCSMMenuCertUsageInfoImgBtn = null;
	
	/**
	 * Set only by setWebView and null until then; every navigation helper below calls it directly.
	 */
	private WebView 	mWebView;
	/**
	 * Comes from the homeURL attribute or the built-in default, and can be replaced through
	 * setHomeURL. Link routing in XBrowserViewClient compares each link's host against this
	 * value's host.
	 */
	private String 		mHomeUrl;
	
	/** 인증서 사용내역 조회 화면 URL 정보 */
	private String mCertUsageInfoURL;
	
	private FrameLayout mMainFrameLayout;
	private XSlideMenuPanel mXSlideMenuPanel;
	
	public XNavigator(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// The layout is inflated with attachToRoot false and then added explicitly. Without the
		// addView call, the toolbar would never become part of this view's hierarchy.
		LayoutInflater aLayoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMainFrameLayout = (FrameLayout) aLayoutInflater.inflate(R.layout.xnavigator, this, false);
		addView(mMainFrameLayout);
		
		// A null namespace matches an attribute written without a prefix, such as homeURL="...".
		mHomeUrl = attrs.getAttributeValue(null, "homeURL");
		if(null == mHomeUrl) {
			mHomeUrl = "http://home.example/index.jsp";
		}
		// An absent attribute becomes an empty string. navigateUrl ignores empty strings, so in
		// that case the usage-info button only hides the panel.
		mCertUsageInfoURL= attrs.getAttributeValue(null, "certUsageInfoURL");
		if(null == mCertUsageInfoURL) {
			mCertUsageInfoURL= "";
		}

		mHomeImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_home);
		mBackwardImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_backward);
		mForwardImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_forward);
		mRefreshImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_refresh);
		mClientCSMImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_client_sm);
		mAPITestImgBtn = (ImageButton) mMainFrameLayout.findViewById(R.id.xbrowser_toolbar_api_test);
		
		mXSlideMenuPanel = (XSlideMenuPanel) mMainFrameLayout.findViewById(R.id.client_sm_panel_menu);
				
		// Both steps need the views found above. The menu panel must be looked up before
		// initializeMenuPanel hands it its items.
		addListeners();
		initializeMenuPanel();

	}
	
	public void setWebView(WebView aWebView) {
		mWebView = aWebView;
		mWebView.setWebViewClient(new XBrowserViewClient());
		navigateUrl(mHomeUrl);
	}
	
	/**
	 * Turns each configured code into one menu button, keeping the configured order, and passes
	 * the whole list to the panel at once.
	 */
	private void initializeMenuPanel() {
		ArrayList<ImageButton> result = new ArrayList<>();
		ImageButton aButton = null;
		// For example, the codes {0, 1, 99, 12} give three buttons (session, certificate manager,
		// usage info), because 99 matches no case and is skipped.
		int[] aSlideMenuButtons = EnvironmentConfig.mSlideMenuButtons;
		for (int i = 0; i < aSlideMenuButtons.length; i++) {
			switch (aSlideMenuButtons[i]) {
			case 0:
				aButton = makeShowSessionInfoBtn();
				break;
			case 1:
				aButton = makeShowCertMgrBtn();
				break;
			case 2:
				aButton = makeShowInfoBtn();
				break;
			case 3:
				aButton = makeShowAboutBtn();
				break;
			case 12:
				aButton = makeShowCertUsageInfoBtn();
				break;
			case 10:
				aButton = makeShowCertCopyBtn();
				break;
			case 11:
				aButton = makeShowCertCopySimpleBtn();
				break;
			case 13:
				aButton = makeExportCertificateBtn();
				break;
			case 14:
				aButton = makeImportCertificateBtn();
				break;
			case 15:
				aButton = makeExportCertWithCertShareBtn();
				break;
			case 16:
				aButton = makeImportCertWithCertShareBtn();
				break;

			// Skipping here means unknown codes add nothing, and the aButton left over from the
			// previous iteration is not added a second time.
			default:
				continue;
			}
			// A code that appears twice gives two buttons, and the matching field then refers only
			// to the last one created.
			result.add(aButton);
		}
		mXSlideMenuPanel.setMenuItems(result);
	}

	/**
	 * Each make*Btn method builds its button the same way: a click listener that calls the
	 * matching on*Click handler, a background drawable and a down-focus target pointing at the
	 * toolbar's menu toggle.
	 */
	private ImageButton makeShowSessionInfoBtn(){
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
					onShowSessionInfoClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_session);
		aButton.setContentDescription("세션정보보기");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		// Exposed through getCSMMenuSessionImgBtn. The field stays null when code 0 is not
		// configured.
		mCSMMenuSessionImgBtn = aButton;
		return aButton;
	}
	
	private ImageButton makeShowCertMgrBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertMgrClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_certmgr);
		aButton.setContentDescription("인증서관리자");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		mCSMMenuCertMgrImgBtn = aButton;
		return aButton;
	}
	
	private ImageButton makeShowInfoBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onConfigClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_config);
		aButton.setContentDescription("환경설정");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		mCSMMenuConfigImgBtn = aButton;
		return aButton;
	}
	private ImageButton makeShowAboutBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onXecureSmartInfoClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_about);
		// Unlike most menu buttons, this one and the usage-info button get no content description.
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		mCSMMenuAboutImgBtn = aButton;
		return aButton;
	}
	/**
	 * 클라이언트 메뉴에 인증서 사용내역 보기 버튼
	 */
	private ImageButton makeShowCertUsageInfoBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertUsageInfoClick();
			}
		});

		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_usage_info);
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		mCSMMenuCertUsageInfoImgBtn = aButton;

		return aButton;
	}

	private ImageButton makeShowCertCopyBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertCopyClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy);
		aButton.setContentDescription("인증서가져오기");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		mCSMMenuCertCopyImgBtn = aButton;
		return aButton;
	}
	
	private ImageButton makeShowCertCopySimpleBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertCopySimpleClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.shape_csm_menu_button_cert_copy_simple);
		aButton.setContentDescription("간편 가져오기");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		mCSMMenuCertCopySimpleImgBtn = aButton;
		return aButton;
	}
	
	/**
	 * The four export and import builders (codes 13 to 16) store their button in no field, so no
	 * getter exposes them.
	 */
	private ImageButton makeExportCertificateBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertExportClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.cert_export_yessign);
		aButton.setContentDescription("인증서 공용앱으로 내보내기");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		
		return aButton;
	}
	
	private ImageButton makeImportCertificateBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertImportClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.cert_import_yessign);
		aButton.setContentDescription("인증서 공용앱으로 부터 가져오기");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);

		return aButton;
	}
	
	private ImageButton makeExportCertWithCertShareBtn() {
		ImageButton aButton = new ImageButton(getContext());
		aButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onCertExportWithCertShareClick();
			}
		});
		aButton.setBackgroundResource(R.drawable.bt_export_certificate);
		aButton.setContentDescription("PC로 인증서 내보내기");
		aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
		return aButton;
	}
	
		private ImageButton makeImportCertWithCertShareBtn() {
			ImageButton aButton = new ImageButton(getContext());
			aButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onCertImportWithCertShareClick();
				}
			});
			aButton.setBackgroundResource(R.drawable.bt_import_certificate);
			aButton.setContentDescription("PC에서 인증서 가져오기");
			aButton.setNextFocusDownId(R.id.xbrowser_toolbar_client_sm);
	
			return aButton;
	}

	/**
	 * Home, back, forward and refresh all act on mWebView. They work only after setWebView has
	 * been called.
	 */
	private void addListeners() {
		mHomeImgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				navigateUrl(mHomeUrl);
			}
		});	
		mBackwardImgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				goBackward();
			}
		});		
		mForwardImgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onForward();
			}
		});	
		mRefreshImgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onRefresh();
			}
		});	
		mClientCSMImgBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Set on every click, just before the panel is toggled, so that moving focus up
				// from the toggle goes to the menu layout.
				mClientCSMImgBtn.setNextFocusUpId(R.id.menu_layout);
				mXSlideMenuPanel.toggle();
			}
		});
		// When the API test menu is disabled, the button is hidden with GONE and gets no click
		// listener.
		if(EnvironmentConfig.mUseAPITestMenu) {
			mAPITestImgBtn.setVisibility(VISIBLE);
			mAPITestImgBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					onAPITestMenu();
				}
			});
		} else {
			mAPITestImgBtn.setVisibility(GONE);
		}
	
	}
	/**
	 * Null, empty and whitespace-only URLs are ignored. A URL such as "  " therefore loads
	 * nothing.
	 */
	private void navigateUrl(String url) {
		if(null != url && !"".equals(url.trim())) {
			mWebView.loadUrl(url);
		}
		
	}
	/**
	 * Guarded by canGoBack, so pressing back on the first page does nothing rather than leaving
	 * the view.
	 */
	private void goBackward() {
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}
	private void onForward() {
		if(mWebView.canGoForward()) {
			mWebView.goForward();
		}
	}
	/**
	 * Reloads whatever page is currently shown, including one that has not finished loading.
	 */
	private void onRefresh() {
		mWebView.reload();
	}
	
	private void onAPITestMenu() {
		Intent aIntent = null;
		aIntent = new Intent(getContext(), XSSAPITestMenu.class);
		getContext().startActivity(aIntent);
	}
	
	private void onShowSessionInfoClick() {
		Intent aIntent = new Intent(getContext(), XecureSmartSessionList.class);
		getContext().startActivity(aIntent);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertMgrClick() {
		Intent aIntent = new Intent(getContext(), XecureSmartCertMgr.class);
		getContext().startActivity(aIntent);
		mXSlideMenuPanel.hide();
	} 
	
	private void onConfigClick() {
		Intent aIntent = new Intent(getContext(), XecureSmartConfig.class);
		getContext().startActivity(aIntent);
		mXSlideMenuPanel.hide();
	}
	
	private void onXecureSmartInfoClick() {
		Intent aIntent = new Intent(getContext(), XecureSmartInfo.class);
		getContext().startActivity(aIntent);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertCopyClick() {
		Intent aIntent = null;
		
		// The keypad flags are checked in order: basic, then TransKey, then either Xecure keypad
		// mode. The first flag that is set picks the input screen, which is started for a result
		// under request code 72600.
		if(EnvironmentConfig.mBasicKeyUsage) {
			aIntent = new Intent(getContext(), XecureSmartCertMgrInputVID.class);
		} else if(EnvironmentConfig.mMTransKeyUsage) {
			aIntent = new Intent(getContext(), XecureSmartCertMgrInputVIDWithTransKey.class);
		} else if(EnvironmentConfig.mXecureKeypadFullViewUsage || EnvironmentConfig.mXecureKeypadNormalViewUsage) {
	    	aIntent = new Intent(getContext(), XecureSmartCertMgrInputVIDWithXK.class);
		} 
		((Activity) getContext()).startActivityForResult(aIntent, 72600);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertCopySimpleClick() {
		Intent aIntent = null;
		// Request codes such as 72700 here, and 72800 and 73100 below, let the host Activity's
		// onActivityResult tell apart which menu action returned. Each of these casts requires the
		// context to be an Activity.
		aIntent = new Intent(getContext(), XecureSmartCertMgrCopySimple.class);
		((Activity) getContext()).startActivityForResult(aIntent, 72700);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertExportClick() {
		Intent aIntent = null;
		aIntent = new Intent(getContext(), SelectExportCertificateList.class);
		// The ChoiceAction extra is 0 here and 1 in onCertImportClick. The request code comes from
		// the target class.
		aIntent.putExtra("ChoiceAction", 0);
		((Activity) getContext()).startActivityForResult(aIntent, SelectExportCertificateList.mExportCertificateID);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertExportWithCertShareClick() {
		Intent aIntent = null;
		aIntent = new Intent(getContext(), SelectExportCertListWithCertShare.class);
		((Activity) getContext()).startActivityForResult(aIntent, 72800);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertImportWithCertShareClick() {
		Intent aIntent = null;
		aIntent = new Intent(getContext(), ImportCertWithCertShare.class);
		((Activity) getContext()).startActivityForResult(aIntent, 73100);
		mXSlideMenuPanel.hide();
	}
	
	private void onCertImportClick() {
		Intent aIntent = null;
        aIntent = new Intent(getContext(), ConnectToYessignApp.class);
		aIntent.putExtra("ChoiceAction", 1);
		((Activity) getContext()).startActivityForResult(aIntent, ConnectToYessignApp.mImportCertificateID);
		mXSlideMenuPanel.hide();
	}
	
	/**
	 * Loads the configured usage-info page inside this WebView instead of starting an activity.
	 */
	private void onCertUsageInfoClick() {
		navigateUrl(mCertUsageInfoURL);
		mXSlideMenuPanel.hide();
	}

	/**
	 * Created in setWebView. Its field initializers run at that moment, so the host context must
	 * be an Activity there or the cast throws ClassCastException.
	 */
	private class XBrowserViewClient extends WebViewClient {
		private Activity 	mContext			= (Activity) getContext();
		/**
		 * These buttons are looked up by id in the Activity's view hierarchy, not through
		 * mMainFrameLayout.
		 */
		private ImageButton mBackwardButton		= (ImageButton) mContext.findViewById(R.id.xbrowser_toolbar_backward);
		private ImageButton mForwardButton		= (ImageButton) mContext.findViewById(R.id.xbrowser_toolbar_forward);

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// For example, "clip.mp4" gives the extension "mp4" and a video MIME type, so the link
			// goes out. Hosts are compared without regard to case, and String.valueOf turns a
			// missing host into "null", so two URLs that both lack a host count as a match.
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
			// 동영상, 음성, rtsp 스트림은 외부 앱으로 재생
			// Pages of other hosts than the home page's open in the device's browser too, so that no
			// script of theirs reaches the page interface (XecureWeb).
			if ((null != mimeType && (mimeType.startsWith("video") || mimeType.startsWith("audio"))) || url.startsWith("rtsp")
					|| !String.valueOf(Uri.parse(mHomeUrl).getHost()).equalsIgnoreCase(String.valueOf(Uri.parse(url).getHost()))) {
				// The MIME type may be null, and the intent then carries only the URI. The system
				// resolves which app handles it.
				Intent aIntent = new Intent(Intent.ACTION_VIEW);
				aIntent.setDataAndType(Uri.parse(url), mimeType);
				mContext.startActivity(aIntent);
			} else {
				// Same-host, non-media links are loaded explicitly here, because the method always
				// returns true, which tells the WebView not to load the URL itself.
				view.loadUrl(url);
			}

			return true;			
		}

		/**
		 * Refreshing at page start makes the buttons reflect the history as soon as navigation
		 * begins.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			updateBackForwardButton(view);
			super.onPageStarted(view, url, favicon);
		}
		
		/**
		 * This also runs for history changes without a new page start, such as reloads and back or
		 * forward moves, so the buttons stay current.
		 */
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			updateBackForwardButton(view);
			super.doUpdateVisitedHistory(view, url, isReload);

		}
		
		/**
		 * An alpha of 255 is fully opaque and 128 is roughly half. A dimmed button is also
		 * disabled, so its click listener cannot fire.
		 */
		private void updateBackForwardButton(WebView view) {
			if(view.canGoBack()) {
				mBackwardButton.setAlpha(255);
				mBackwardButton.setEnabled(true);
			} else {
				mBackwardButton.setAlpha(128);
				mBackwardButton.setEnabled(false);
			}
			if(view.canGoForward()) {
				mForwardButton.setAlpha(255);
				mForwardButton.setEnabled(true);
			} else {
				mForwardButton.setAlpha(128);
				mForwardButton.setEnabled(false);
			}
		}
	}
	
	/**
	 * The menu-button getters below return null for any button whose code was not in the
	 * configured list.
	 */
	public ImageButton getHomeImgBtn() {
		return mHomeImgBtn;
	}

	public ImageButton getCSMMenuSessionImgBtn() {
		return mCSMMenuSessionImgBtn;
	}

	public ImageButton getCSMMenuCertMgrImgBtn() {
		return mCSMMenuCertMgrImgBtn;
	}
	
	public ImageButton getClientCSMImgBtn() {
		return mClientCSMImgBtn;
	}
	
	public ImageButton getCSMMenuConfigImgBtn() {
		return mCSMMenuConfigImgBtn;
	}
	
	public ImageButton getCSMMenuAboutImgBtn() {
		return mCSMMenuAboutImgBtn;
	}
	
	public ImageButton getCSMMenuCertCopyImgBtn() {
		return mCSMMenuCertCopyImgBtn;
	}
	
	public ImageButton getCSMMenuCertCopySimpleImgBtn() {
		return mCSMMenuCertCopySimpleImgBtn;
	}
	
	/**
	 * A null argument is ignored. The new URL is not loaded now; it takes effect on the next Home
	 * press and the next link-host check.
	 */
	public void setHomeURL(String aHomeURL) {
		if(null != aHomeURL) {
			mHomeUrl = aHomeURL;
		}
	}

	/**
	 * 인증서 사용내역 URL getter
	 * @return mCertUsageInfoURL
	 */
	public String getCertUsageInfoURL() {
		// Returns an empty string, never null, when no URL was configured, because the constructor
		// and setter both exclude null.
		return mCertUsageInfoURL;
	}
	
	/**
	 * 인증서 사용내역 버튼 getter
	 * @return mCSMMenuCertUsageInfoImgBtn
	 */
	public ImageButton getCSMMenuCertUsageInfoImgBtn() {
		return mCSMMenuCertUsageInfoImgBtn;
	}
	
	/**
	 * 인증서 사용내역 URL setter
	 */
	public void setCertUsageInfoURL(String aCertUsageInfoURL) {
		// Null is ignored, but an empty string is accepted and turns the usage-info button into
		// one that only hides the panel.
		if(null != aCertUsageInfoURL) {
			mCertUsageInfoURL = aCertUsageInfoURL;
		}
	}
}
