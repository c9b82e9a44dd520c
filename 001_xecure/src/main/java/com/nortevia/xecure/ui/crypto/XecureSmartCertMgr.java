/*
 * Hosts three tabs, one for each certificate list activity: user, public authority and root. It
 * also holds the integer codes that other screens pass to CertMgr or read back. These are
 * certificate types, storage locations, search types, content levels and result codes. onCreate
 * sets the first tab as default and then adds one tab per list activity, each launched from its
 * own Intent.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.nortevia.sample.R;

public class XecureSmartCertMgr extends TabActivity {
    public static final int mXecureSmartCertMgrID   = 72000;
    /**
     * Tab tags, indexed in the same order the tabs are added below.
     */
    private static final String[] mTABS = {
        "XecureSmartCertMgrUser",
        "XecureSmartCertMgrPublic",
        "XecureSmartCertMgrRoot"
    };

    /**
     * The type values run 0 to 3; mCERT_TYPE_ALL equals mCERT_TYPE_CA | mCERT_TYPE_USER (0x1 |
     * 0x2).
     */
    public static final int mCERT_TYPE_ROOT           = 0x0000;
    public static final int mCERT_TYPE_CA             = 0x0001;
    public static final int mCERT_TYPE_USER           = 0x0002;
    public static final int mCERT_TYPE_ALL            = 0x0003;

    /**
     * Location codes are passed to CertMgr as the storage argument; the detail screen falls back
     * to mCERT_LOCATION_SDCARD.
     */
    public static final int mCERT_LOCATION_HDD                  = 1;
    public static final int mCERT_LOCATION_SDCARD               = 101;
    public static final int mCERT_LOCATION_APPDATA              = 1401;    // 내부 저장소를 의미한다.
    public static final int mCERT_LOCATION_PKCS11               = 401;
    public static final int mCERT_DREAMSECURE_USIM              = 901;
    public static final int mCERT_DALLERIA_USIM               = 902;
    public static final int mCERT_LOCATION_ICCARD_COPY          = 904;
    public static final int mCERT_LOCATION_ICCARD               = 903;

    public static final int mCERT_SEARCH_TYPE_ANY                       = 0;
    /**
     * Export passes this type to verifyPassword so the certificate is matched by its full subject
     * value.
     */
    public static final int mCERT_SEARCH_TYPE_SUBJECTRDN_FULL           = 14;
    public static final int mCERT_SEARCH_TYPE_ISSUERRDN_CN              = 20;
    public static final int mCERT_SEARCH_TYPE_ANY_EXCLUDE_EXPIRE        = 25;
    public static final int mCERT_SEARCH_TYPE_OFFICAIL_ANY              = 30;
    public static final int mCERT_SEARCH_TYPE_PRIVATE_ANY               = 50;

    public static final int mCERT_CONTENT_LEVEL_FULL             = 0;
    public static final int mCERT_CONTENT_LEVEL_SIMPLE_LIST      = 5;

    /**
     * Result codes are distinct, running from 0 to 11, so one onActivityResult switch can tell
     * them apart.
     */
    public static final int mResultForVerifyOwner                = 0;
    public static final int mResultForChangePassword             = 1;
    public static final int mResultForInputVID                   = 2;
    public static final int mResultForMoveCertificateAppData     = 3;
    public static final int mResultPwPinLock					 = 4;
    public static final int mResultPwPinInitState				 = 5;
    public static final int mResultCopyCertToUsim				 = 6;
    public static final int mResultCopyCertToUsimFail 			 = 7;
    public static final int mResultDeleteUsimCertSuccess         = 8;
    public static final int mResultDeleteUsimCertFail            = 9;
    public static final int mResultVerifyCertOwnerSuccess		 = 10;
    public static final int mResultVerifyCertOwnerFail			 = 11;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_cert_mgr);

        // Index 0 is chosen before any tab exists; it becomes the user certificate tab added first
        // below.
        setDefaultTab( 0);

        Resources aRes = getResources();
        TabHost aTabHost = getTabHost();

        // Each tab's content is an Intent, so each list runs as its own activity inside the tab
        // host.
        Intent aIntent = new Intent().setClass(this, XecureSmartCertMgrUser.class);
        // Tab labels are literal Korean strings rather than string resources, unlike the icons.
        TabHost.TabSpec aSpec = aTabHost.newTabSpec( mTABS[0])
                .setIndicator( "개인인증서", aRes.getDrawable(R.drawable.tabbar_user_on))
                .setContent(aIntent);
        aTabHost.addTab(aSpec);

        aIntent = new Intent().setClass(this, XecureSmartCertMgrPublic.class);
        aSpec = aTabHost.newTabSpec(mTABS[1])
                .setIndicator( "공인인증기관", aRes.getDrawable(R.drawable.tabbar_public_on))
                .setContent(aIntent);
        aTabHost.addTab(aSpec);

        aIntent = new Intent().setClass(this, XecureSmartCertMgrRoot.class);
        aSpec = aTabHost.newTabSpec(mTABS[2])
                .setIndicator( "최상위인증기관", aRes.getDrawable(R.drawable.tabbar_root_on))
                .setContent(aIntent);
        aTabHost.addTab(aSpec);
    }
}
