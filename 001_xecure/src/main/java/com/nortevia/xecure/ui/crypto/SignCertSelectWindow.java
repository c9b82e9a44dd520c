/*
 * Lets the user pick a certificate for a sign, file-sign-info, envelope, decrypt, renew, revoke or
 * block-encryption callback request, collects its password or PIN in a child window, and returns
 * the result through a BlockerActivityResult. onCreate reads the request from the launching intent
 * and either builds a storage spinner or loads a list directly. Every storage choice goes through
 * setUserCertItems. For local storage it lists certificates at once. For the two USIM media it
 * binds a service, and the listener later fills the list in setInit. For the IC card it arms NFC
 * foreground dispatch, so a tapped token reaches onNewIntent. A tap on a row re-reads the same
 * certificates to find the chosen one and opens a password or PIN window. onActivityResult stores
 * the answer, and passValuesToParent or passValuesToParentWithICCard hands it back before finish.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.consortium.smartusim.SmartUsim;
import com.consortium.smartusim.SmartUsimListener;
import com.consortium.smartusim.SmartUsimResultCode;
import com.nortevia.sample.R;
import com.nortevia.xecure.XecureSmart;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.crypto.ICCardMgr;
import com.nortevia.xecure.keypad.SignCertPasswordWindowWithXK;
import com.nortevia.xecure.keypad.UsimSignCertPasswordWindowWithXK;
import com.nortevia.xecure.keypad.XecureSmartChangePasswordWithXK;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.transkey.SignCertPasswordWindowWithTransKey;
import com.nortevia.xecure.ui.transkey.UsimSignCertPasswordWindowWithTranskey;
import com.nortevia.xecure.ui.transkey.XecureSmartChangePasswordWithTransKey;
import com.nortevia.xecure.usim.SmartUsimParcelable;
import com.nortevia.xecure.usim.UsimSignCertPasswordWindow;
import com.nortevia.xecure.usim.UsimUtil;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;
import com.nortevia.xecure.util.XDetailDataRowAdapterUSIM;
import com.nortevia.xecure.util.XSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.or.kftc.mobiletoken_lib.device_control.TokenControl;
import kr.or.kftc.smartcard.SecurityToken;

public class SignCertSelectWindow extends ListActivity {
	static public final int mSignCertSelectWindowID = 70500;
	static public final int mSignCertSelectWindowCallBackID = 70501;

	/**
	 * Intent extra keys shared with callers. onCreate reads the media ID, search value, serial,
	 * plain text, sign option and call mode under these names, and passValuesToParent writes the
	 * media ID back under mMediaIDKey.
	 */
	static public final String mPluginSessionIDKey = "plugin_session_id_key";
	static public final String mXaddrKey = "xaddr_key";
	static public final String mMediaIDKey = "media_id_key";
	static public final String mCertTypeKey = "cert_type_key";
    static public final String mMediaTypeKey = "media_type_key";
	static public final String mSearchValueKey = "search_value_key";
	static public final String mCertSerialKey ="search_serial_key";

	/**
	 * Values of the mCallModeKey extra. onCreate picks the header text from them, and
	 * onListItemClick and passValuesToParent branch on them. The extra must be present, because
	 * its value is compared with equals without a null check.
	 */
	static public final String mCallModeKey = "call_mode_key";
	static public final String mCallModeSign = "call_mode_sign";
	static public final String mCallModeFilsSignInfo = "call_mode_file_sign_info";
	static public final String mCallModeEnvelop = "call_mode_envelop";
	static public final String mCallModeDecryption = "call_mode_decryption";
	static public final String mCallModeRenew = "call_mode_renew";
	static public final String mCallModeRevoke = "call_mode_revoke";
	static public final String mCallModeBlockEncCallBack = "call_mode_blockenc_callback";
	static public final String mPainTextKey = "sign_plain_text_data";
	static public final String mSignOption = "sign_option";
	
	/**
	 * These are spinner positions, not media IDs. setSpinner assigns them, and the item listener
	 * maps a position to an XecureSmartCertMgr location constant.
	 */
	private int MEDIA_SDCARD;
	private int MEDIA_APPDATA;
	
	/**
	 * Link to the blocking caller. Results are set on it and finish releases it, so it must be
	 * read in onCreate before any path can close the window.
	 */
	private BlockerActivityResult mBlockerParam;

	/**
	 * Storage the list currently shows. It starts as the intent extra (-1 when absent), is
	 * replaced on every spinner selection, and is returned to the caller.
	 */
	private int mMediaID;
	private String mSearchValue;
    private String mSearchSerial;  
	private String mPainText;
	private int mSignOptionValue;
	/**
	 * Password outputs of the child windows, filled in onActivityResult. Plain bytes are used when
	 * neither keypad-encryption flag is on; otherwise the random value and the encrypted strings
	 * below are used.
	 */
	private byte[] mInputedPassword;
	private byte[] mInputedOldPassword;
	private String mSelectedSubjectRDN;
	private String mSelectedIssuerRDN;
	private String mSelectedCertSerial;
	private String mSignFileCertInfo;
	private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;
	private String mCallMode;
	/**
	 * USIM client created in setUserCertItems for the two USIM media. endUnBind sets it back to
	 * null, so USIM calls need a fresh USIM selection after an unbind.
	 */
	private SmartUsim mSmartUsim = null;
	
	/**
	 * Request codes for child activities. An END_BIND result triggers an unbind, and flag_JOIN is
	 * handed to joinService in setInit; its OK result reloads the USIM list.
	 */
	private final int END_BIND = 101;
	private final int flag_JOIN = 102;
	/**
	 * Result string from the USIM password window (request 160000). It is returned to the caller
	 * only for the two USIM media.
	 */
	private String mUsimSignCertResult;
	private int MEDIA_SOLTATO_USIM;
	private int MEDIA_DALLERIA_USIM;
	/**
	 * Host and port passed to bindService in both places that bind the USIM service.
	 */
	private final String serverAddress = "203.0.113.45";
	private final int serverPort = 25189;
	
	/**
	 * Created together with the activity, so showToast posts to this handler's thread whatever
	 * thread calls it.
	 */
	public Handler mHandler = new Handler();

	//ICcard 관련 부분.
	static final String TAG = SecurityToken.class.getSimpleName();
	/**
	 * isoDep and mToken come from the last tag delivered to onNewIntent and stay until the next
	 * tag arrives.
	 */
	private IsoDep isoDep;
	private NfcAdapter mNfcAdapter;
	private TokenControl mToken;
	private String mPinValue = "11111111";
	
	private int MEDIA_ICCARD;
	/**
	 * One-based index of the chosen IC card certificate, matching the CERTIFICATE_INDEX numbering
	 * used when the token list is read.
	 */
	private int mSelectICCardIndex;
	private ICCardMgr mICCardMgr = null;	
	//ICcard 끝.

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_sign_cert_select_window);
		// Created before any list is built, because IC card rows are converted through it in
		// getICCardCertificateList and onListItemClick.
		mICCardMgr = new ICCardMgr();
		
		Intent receivedIntent = getIntent();
		// A missing media extra gives -1. mSearchValue must be non-null, since both list builders
		// call equals on it.
		mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);
		mSearchValue = receivedIntent.getStringExtra(mSearchValueKey);
		mSearchSerial = receivedIntent.getStringExtra(mCertSerialKey);
		mPainText = receivedIntent.getStringExtra(mPainTextKey);
		mSignOptionValue = receivedIntent.getIntExtra(mSignOption, -1);
		mCallMode = receivedIntent.getStringExtra(mCallModeKey);
		
		// mNfcAdapter stays null unless IC card support is enabled, and getDefaultAdapter also
		// returns null on devices without NFC.
		if(EnvironmentConfig.mICCardUse){
			mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
		}
		
		mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);

		XTopView aTopView = (XTopView) findViewById(R.id.top_view);

		// The header text follows the call mode; a mode not listed here keeps the layout's default
		// description.
		if (mCallMode.equals(mCallModeBlockEncCallBack))
			aTopView.setDescription(getString(R.string.sign_cert_select_window_logon_desc));
		else if (mCallMode.equals(mCallModeSign) || mCallMode.equals(mCallModeFilsSignInfo))
			aTopView.setDescription(getString(R.string.sign_cert_select_window_sign_desc));
		else if (mCallMode.equals(mCallModeEnvelop))
			aTopView.setDescription(getString(R.string.sign_cert_select_window_encrypt_desc));
		else if (mCallMode.equals(mCallModeDecryption))
			aTopView.setDescription(getString(R.string.sign_cert_select_window_decrypt_desc));
		else if (mCallMode.equals(mCallModeRenew))
			aTopView.setDescription(getString(R.string.sign_cert_select_window_renew_desc));
		else if (mCallMode.equals(mCallModeRevoke))
			aTopView.setDescription(getString(R.string.sign_cert_select_window_revoke_desc));
		
		// With mSDCardAppDataUse off and bit 4 of the sign option set, the storage chooser is
		// collapsed and the list loads from the requested media ID. The view gets zero layout size
		// because INVISIBLE alone would keep its space.
		if (!EnvironmentConfig.mSDCardAppDataUse && (mSignOptionValue & 4) != 0) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
			setUserCertItems(mMediaID);	
		}
		else if((!EnvironmentConfig.mSDCardAppDataUse && mCallMode.equals(mCallModeEnvelop))||
				(!EnvironmentConfig.mSDCardAppDataUse && mCallMode.equals(mCallModeFilsSignInfo) )) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);
			setUserCertItems(mMediaID);
		}
		else {
			// Otherwise the spinner decides the medium. Android fires its selection callback for
			// the initial item after the adapter is set, and that callback loads the first list.
			setSpinner();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int aMediaID = mMediaID;

		CertMgr aCertMgr = null;
		String aMediaList = null;
		StringTokenizer aMediaListTokenizer = null;
		String aCertList = null;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		XDetailData aSelectedCert = null;
		int aSearchCondition = 0;

		Intent aIntent = null;

		aMediaID = mMediaID;

		// The tapped row is found by rebuilding the list that is on screen, with the same search
		// condition, so position points at the same entry. An empty search value lists any
		// certificate, optionally excluding expired ones; any other value searches by issuer RDN
		// and CN.
		if (mSearchValue.equals("")) {
			aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY;
			if (EnvironmentConfig.mExcludeExpiredCert) {
				aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY_EXCLUDE_EXPIRE;
			}
		}
		else {
			aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ISSUERRDN_CN;
		}
		
		// USIM rows come from the live mSmartUsim, so this needs the instance set up in
		// setUserCertItems. Parse format 4 matches the rows shown by setInit.
		if (aMediaID == XecureSmartCertMgr.mCERT_DREAMSECURE_USIM || aMediaID == XecureSmartCertMgr.mCERT_DALLERIA_USIM) {
			int certCount = mSmartUsim.getCertCount();
			if(certCount > 0) {
				aCertList = UsimUtil.ConvertDreamCertToXS(certCount);
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 4, aMediaID));
			}
		}	
		else if (aMediaID == XecureSmartCertMgr.mCERT_LOCATION_ICCARD) {
			// The token list is read again here, in every mode, as it was shown. mToken must come
			// from an earlier tag in onNewIntent, which disconnected it after reading.
			{
				mToken.Connect();
				
				Bundle requestBundle = new Bundle();
				requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE_LIST");
				
				int aCertificateCount = 0;
				String errMsg;
				aCertList = "";
				Bundle responseBundle = new Bundle();
				mToken.Transmit(requestBundle, responseBundle);
				if(responseBundle.getString("RESULT_CODE").equals("0000")) {
					aCertificateCount = responseBundle.getInt("CERT_COUNT");
				} else {
					errMsg = responseBundle.getString("ERROR_MESSAGE");
					Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
				}
				
				if ( aCertificateCount > 0 ) {
					for (int index = 1; index <= aCertificateCount; index++) {
						requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE");
						requestBundle.putInt("CERTIFICATE_INDEX", index);
						
						mToken.Transmit(requestBundle, responseBundle);
						if(!responseBundle.getString("RESULT_CODE").equals("0000")) {
							errMsg = responseBundle.getString("ERROR_MESSAGE");
							Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
							break;
						}
						
						byte[] certificate = responseBundle.getByteArray("CERTIFICATE");
						
						aCertList = aCertList + mICCardMgr.makeCertificateListFromByteArray(certificate, 5);
					}
				}
				// Format 3 with mMediaID, as in getICCardCertificateList, so the rebuilt rows line
				// up with the rows on screen.
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, mMediaID));
			}
		} 
		else {					
			// Local storage: the result of getMediaList is split on tabs and newlines and each
			// token is parsed as a media ID. Their certificate rows are appended in order, and
			// aMediaID ends as the last ID parsed.
			aCertMgr = CertMgr.getInstance();

			aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 0);
			aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
			while (aMediaListTokenizer.hasMoreTokens()) {
				aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());

				aCertList = aCertMgr.getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER, aSearchCondition, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_SIMPLE_LIST, mSearchValue, mSearchSerial);
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, aMediaID));
			}
		}
		
		
		// get throws if the rebuilt list has fewer rows than position.
		aSelectedCert = aXCertDataList.get(position);

		// Token certificate indices start at 1, so row 0 becomes index 1 and row 2 becomes index
		// 3.
		mSelectICCardIndex = position + 1;

		// PKCS#11 is tested on mMediaID; the later branches test aMediaID, which after the
		// local-storage loop holds the last media ID parsed.
		if(mMediaID == XecureSmartCertMgr.mCERT_LOCATION_PKCS11){
			startActivityForResult(new Intent(this, PKCS11Password.class), PKCS11Password.mPKCS11PasswordID);
		}
		else if (aMediaID == XecureSmartCertMgr.mCERT_DREAMSECURE_USIM || aMediaID == XecureSmartCertMgr.mCERT_DALLERIA_USIM) {
			// In envelope mode a USIM row opens nothing and the window stays open.
			if (mCallMode.equals(mCallModeEnvelop) == true) {
			} else {
				SmartUsimParcelable aSmartUsimParcelable = null;
				aSmartUsimParcelable = new SmartUsimParcelable(mSmartUsim);

				// The USIM password window is chosen by keypad setting in the order basic,
				// TransKey, then either Xecure keypad view, and the first enabled flag wins. Every
				// variant gets the same extras and request code 160000, whose result
				// onActivityResult stores.
				if (EnvironmentConfig.mBasicKeyUsage) {
					aIntent = new Intent(this,
							UsimSignCertPasswordWindow.class);
					aIntent.putExtra("Position", position);
					aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
					aIntent.putExtra(mCallModeKey, mCallModeRenew);
					aIntent.putExtra(mPainTextKey, mPainText);
					aIntent.putExtra("parsed_xdetail_data_key",
									aSelectedCert.getValueArray());
					startActivityForResult(aIntent, 160000);
				} else if (EnvironmentConfig.mMTransKeyUsage) {
					aIntent = new Intent(this, UsimSignCertPasswordWindowWithTranskey.class);
					aIntent.putExtra("Position", position);
					aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
					aIntent.putExtra(mCallModeKey, mCallModeRenew);
					aIntent.putExtra(mPainTextKey, mPainText);
					aIntent.putExtra("parsed_xdetail_data_key",
									aSelectedCert.getValueArray());
					startActivityForResult(aIntent, 160000);
				} else if (EnvironmentConfig.mXecureKeypadFullViewUsage
						|| EnvironmentConfig.mXecureKeypadNormalViewUsage) {
					aIntent = new Intent(this, UsimSignCertPasswordWindowWithXK.class);
					aIntent.putExtra("Position", position);
					aIntent.putExtra("SmartUsim", aSmartUsimParcelable);
					aIntent.putExtra(mCallModeKey, mCallModeRenew);
					aIntent.putExtra(mPainTextKey, mPainText);
					aIntent.putExtra("parsed_xdetail_data_key",
									aSelectedCert.getValueArray());
					startActivityForResult(aIntent, 160000);
				}
			}
		} else if(aMediaID == XecureSmartCertMgr.mCERT_LOCATION_ICCARD){
			// An IC card row asks for a PIN, passing the certificate data and its one-based index.
			// An OK result under 70600 goes straight back through passValuesToParentWithICCard.
			aIntent = new Intent(this, InputPinWindow.class);
			aIntent.putExtra("sign_cert_password_selected_cert_data_key",
							aSelectedCert.getValueArray());
			aIntent.putExtra("sign_cert_index", mSelectICCardIndex);
			startActivityForResult(aIntent, 70600);
		}
		else {
			// The password is cleared so an earlier entry is not returned for this certificate.
			// The subject RDN is column 2 of the parsed row.
			mInputedPassword = null;

			mSelectedSubjectRDN = aSelectedCert.getValue(2);
			
			// File-sign-info also needs the issuer (column 5) and serial (column 6). It then
			// fetches the full certificate content for them with search condition 24, which
			// passValuesToParent returns as sign_file_cert_info.
			if(mCallMode.equals(mCallModeFilsSignInfo) == true) {
				mSelectedIssuerRDN = aSelectedCert.getValue(5);
				mSelectedCertSerial = aSelectedCert.getValue(6);
				mSelectedSubjectRDN = aSelectedCert.getValue(2);
			
				aCertMgr = CertMgr.getInstance();

				aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 0);
				aCertList = aCertMgr.getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER, 24, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_FULL, mSelectedIssuerRDN, mSelectedCertSerial);
			    mSignFileCertInfo = aCertList;
			
			}
						
			// Envelope mode needs no password, so the selection is returned at once.
			if (mCallMode.equals(mCallModeEnvelop) == true) {
				passValuesToParent();
				finish();
			} else {
				// Renew opens a change-password window under mXecureSmartChangePasswordID; every
				// other mode opens the single password window under mSignCertPasswordWindowID. The
				// keypad flags choose the class in the same order as for the USIM windows.
				if (mCallMode.equals(mCallModeRenew)) {
					if (EnvironmentConfig.mBasicKeyUsage) {
						aIntent = new Intent(this, XecureSmartChangePassword.class);
					} else if (EnvironmentConfig.mMTransKeyUsage) {
						aIntent = new Intent(this, XecureSmartChangePasswordWithTransKey.class);
					} else if (EnvironmentConfig.mXecureKeypadFullViewUsage
							|| EnvironmentConfig.mXecureKeypadNormalViewUsage) {
						aIntent = new Intent(this, XecureSmartChangePasswordWithXK.class);
					}
					aIntent.putExtra("xecure_smart_changepw_media_id_key",
							mMediaID);
					aIntent.putExtra(
							"xecure_smart_changepw_data_key",
							aSelectedCert.getValueArray());
					aIntent.putExtra(mCallModeKey, mCallModeRenew);
					startActivityForResult(aIntent, XecureSmartChangePassword.mXecureSmartChangePasswordID);
				} else if (!mCallMode.equals(mCallModeEnvelop)) {
					if (EnvironmentConfig.mBasicKeyUsage) {
						aIntent = new Intent(this, SignCertPasswordWindow.class);
					} else if (EnvironmentConfig.mMTransKeyUsage) {
						aIntent = new Intent(this, SignCertPasswordWindowWithTransKey.class);
					} else if (EnvironmentConfig.mXecureKeypadFullViewUsage
							|| EnvironmentConfig.mXecureKeypadNormalViewUsage) {
						aIntent = new Intent(this, SignCertPasswordWindowWithXK.class);
					}
					aIntent.putExtra(mCallModeKey, mCallMode);
					aIntent.putExtra("sign_cert_password_media_id_key", mMediaID);
					aIntent.putExtra("sign_cert_password_selected_cert_data_key",
							aSelectedCert.getValueArray());
					startActivityForResult(aIntent, SignCertPasswordWindow.mSignCertPasswordWindowID);
				}
			}
		}
		
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// An OK flag_JOIN result reloads the USIM list, and like any OK result it then also
		// reaches passValuesToParent at the end of this method.
		switch(requestCode){
			case END_BIND:
				endUnBind();
				break;
			case flag_JOIN:
				if(resultCode == RESULT_OK){
					setInit();
				}
				break;
		}

		// Backing out of the PKCS#11 password moves the spinner back to the SD card position,
		// whose selection listener reloads that list when the position changes.
		if(requestCode == PKCS11Password.mPKCS11PasswordID && resultCode == PKCS11Password.mResultForBack){
			Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);
			aSelectStorage.setSelection(MEDIA_SDCARD, true);
		}
		
		// Password window result: encrypted keypad modes return a random value plus an encrypted
		// password string; otherwise the plain password bytes come back.
		if (requestCode == SignCertPasswordWindow.mSignCertPasswordWindowID && resultCode == RESULT_OK) {
			if (EnvironmentConfig.mMTransKeyEncryptionUsage
					|| EnvironmentConfig.mXecureKeypadEncryptionUsage) {
				mRandomValue = data.getByteArrayExtra("sign_cert_password_random_value_key");
				mEncryptedData = data.getStringExtra("sign_cert_password_e_ncrypted_data_key");
			} else {
				mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
			}
		}
		
		// The IC card PIN result returns early, so the generic OK handling below does not also run
		// passValuesToParent.
		if (requestCode == 70600 && resultCode == RESULT_OK) {
			mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
			passValuesToParentWithICCard();
			finish();
			return;
		}
		
		// Only stores the USIM result string; the generic OK branch below returns it.
		if (requestCode == 160000 && resultCode == RESULT_OK) {
			mUsimSignCertResult = data.getStringExtra("sign_usim_cert_result");
		}
		
		// The change-password result also carries the new password, either as a second encrypted
		// string or as separate old and new password bytes.
		if (requestCode == XecureSmartChangePassword.mXecureSmartChangePasswordID && resultCode == RESULT_OK) {
			if (EnvironmentConfig.mMTransKeyEncryptionUsage
					|| EnvironmentConfig.mXecureKeypadEncryptionUsage) {
				mRandomValue = data.getByteArrayExtra("sign_cert_password_random_value_key");
				mEncryptedData = data.getStringExtra("sign_cert_password_e_ncrypted_data_key");
				mNewEncryptedData = data.getStringExtra("sign_cert_password_new_e_ncrypted_data_key");
			} else {
				mInputedOldPassword = data.getByteArrayExtra("old_cert_password_password_key");
				mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
			}
		}
	
		// Any other RESULT_OK from a child ends this window through passValuesToParent, so the
		// values above must be stored before this point. Results 2 and 3 are forwarded to the blocker
		// unchanged.
		if (RESULT_OK == resultCode) {
			passValuesToParent();
			finish();
		} else if (2 == resultCode) {
			mBlockerParam.setBlockerResult(2);
			finish();
		} else if (3 == resultCode) {
			mBlockerParam.setBlockerResult(3);
			finish();
		}
	}

	/**
	 * Returns the media ID and PIN, then hands the tag's IsoDep and the one-based certificate
	 * index to XecureSmart and disconnects mToken. A tag must therefore have been read in
	 * onNewIntent first.
	 */
	private void passValuesToParentWithICCard(){
		Intent aIntent = new Intent();
		aIntent.putExtra(mMediaIDKey, mMediaID);
		aIntent.putExtra("password_key", mInputedPassword);
		XecureSmart.setmToken(isoDep, mSelectICCardIndex);
		mToken.Disconnect();
		
        mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
	}
	
	/**
	 * Builds the result for non-IC-card media from the fields set by onListItemClick and
	 * onActivityResult; any field never set goes out as a null extra.
	 */
	private void passValuesToParent() {
		Intent aIntent = new Intent();

		aIntent.putExtra(mMediaIDKey, mMediaID);
		aIntent.putExtra("subject_rdn_key",mSelectedSubjectRDN);

		if(mCallMode.equals(mCallModeFilsSignInfo) ==true) {
			aIntent.putExtra("issuer_rdn_key",mSelectedIssuerRDN);
			aIntent.putExtra("cert_serial_key",mSelectedCertSerial);
			aIntent.putExtra("subject_rdn_key",mSelectedSubjectRDN);
			aIntent.putExtra("sign_file_cert_info",mSignFileCertInfo);
		}

		// The password keys follow the same keypad-encryption check as onActivityResult, so the
		// caller must read the matching set. Renew adds the new encrypted password or the old
		// plain one.
		if (EnvironmentConfig.mMTransKeyEncryptionUsage
				|| EnvironmentConfig.mXecureKeypadEncryptionUsage) {
			aIntent.putExtra("random_value_key",
					mRandomValue);
			aIntent.putExtra("e_ncrypted_data_key",
					mEncryptedData);
			if (mCallMode.equals(mCallModeRenew)) {
				aIntent.putExtra("new_e_ncrypted_data_key",
						mNewEncryptedData);
			}
		} else {
			aIntent.putExtra("password_key",
					mInputedPassword);
			if (mCallMode.equals(mCallModeRenew)) {
				aIntent.putExtra(
						"old_password_key",
						mInputedOldPassword);
			}
		}

		// Only the two USIM media add the result string from the USIM password window.
		if (mMediaID == XecureSmartCertMgr.mCERT_DREAMSECURE_USIM || mMediaID == XecureSmartCertMgr.mCERT_DALLERIA_USIM) {
			aIntent.putExtra("usim_sign_cert_result",
					mUsimSignCertResult);
		}

		mBlockerParam.setBlockerResult(RESULT_OK, aIntent);
	}

	/**
	 * Builds the storage spinner. The MEDIA_* positions must match the order items are added to
	 * aItemList: SD card, app data, then USIM, then IC card, whose position is taken where it is
	 * added, since the modes that list no USIM put it in the USIM's place. Fields never assigned
	 * stay 0. The listener tests MEDIA_SDCARD first, so position 0 still maps to 101, and
	 * MEDIA_ICCARD before the USIM positions.
	 */
	private void setSpinner() {
		if (EnvironmentConfig.mSDCardOnlyUse == false && EnvironmentConfig.mAppDataOnlyUse == false) {

			MEDIA_SDCARD = 0;
			MEDIA_APPDATA = 1;

	    	// These presets assume a USIM entry is listed. When the USIM filter below drops it,
	    	// MEDIA_ICCARD is reassigned to its real position.
	    	if(EnvironmentConfig.mICCardUse == true && EnvironmentConfig.mUsimUse == false){
	    		MEDIA_ICCARD = 2;
	    	}
	    	else if(EnvironmentConfig.mICCardUse == false && EnvironmentConfig.mUsimUse == true){
				MEDIA_SOLTATO_USIM = 2;
				MEDIA_DALLERIA_USIM = 3;
	    	}
	    	else if(EnvironmentConfig.mICCardUse == true && EnvironmentConfig.mUsimUse == true){
		    	MEDIA_SOLTATO_USIM = 2;
		    	MEDIA_DALLERIA_USIM = 4;
		    	MEDIA_ICCARD = 3;
	    	}

			Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);

			ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();
			HashMap<String, Object> aItem = new HashMap<String, Object>();

			aItem.put("image", R.drawable.sdcard);
			aItem.put("text", "SDCard");
			aItemList.add(aItem);

			aItem = new HashMap<String, Object>();
			aItem.put("image", R.drawable.icon);
			aItem.put("text", "앱데이터");
			aItemList.add(aItem);

			// 유심 설정 부분
			if (mSearchSerial == null || mSearchSerial.length() < 1){
				if ((mSignOptionValue & 4) == 0) {
					if ((mSignOptionValue & 0x800000) == 0) {
						if(mCallMode.equals(mCallModeEnvelop) == false) {
							if (EnvironmentConfig.mUsimUse == true) {		
								if (!mCallMode.equals(mCallModeFilsSignInfo)) {	
									aItem = new HashMap<String, Object>();
									aItem.put("image", R.drawable.usim_dream);
									aItem.put("text", "유심(드림)");
									aItemList.add(aItem);
								}
							}
						}
					}
				}
			}

			// 아이씨 카드 설정 부분.
			if(EnvironmentConfig.mICCardUse){
				// Example with USIM and IC card both on: a listed USIM puts the IC card at 3. If
				// the USIM is filtered out the IC card becomes 2, equal to MEDIA_SOLTATO_USIM, and
				// the listener's IC card test comes first.
				MEDIA_ICCARD = aItemList.size();
				aItem = new HashMap<String, Object>();
				aItem.put("image", R.drawable.usim_dream);
				aItem.put("text", "ICCARD");
				aItemList.add(aItem);
			}

			// The listener converts the position to a media ID, keeps it in mMediaID for
			// onListItemClick and the result, and reloads the list.
			SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this, aItemList);
			aSelectStorage.setAdapter(aAdapter);
			final SignCertSelectWindow aContext = this;
			aSelectStorage.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (position == MEDIA_SDCARD) {
						mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
					} else if (position == MEDIA_APPDATA) {
						mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
					} else if(position == MEDIA_ICCARD){
						mMediaID = XecureSmartCertMgr.mCERT_LOCATION_ICCARD;
					} else if (position == MEDIA_SOLTATO_USIM) {
						mMediaID = XecureSmartCertMgr.mCERT_DREAMSECURE_USIM;
					} else if (position == MEDIA_DALLERIA_USIM) {
						mMediaID = XecureSmartCertMgr.mCERT_DALLERIA_USIM;
					}
					aContext.setUserCertItems(mMediaID);
				}

				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		else if (EnvironmentConfig.mUsimUse == false) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);

			setUserCertItems(mMediaID);
		}
		else if ((mSearchSerial == null || mSearchSerial.length() < 1)
				&& (mSignOptionValue & 4) == 0 && (mSignOptionValue & 0x800000) == 0
				&& mCallMode.equals(mCallModeEnvelop) == false
				&& mCallMode.equals(mCallModeFilsSignInfo) == false) {
			if(EnvironmentConfig.mSDCardOnlyUse == true) {
				MEDIA_SDCARD = 0;
				MEDIA_SOLTATO_USIM = 1;
				MEDIA_DALLERIA_USIM = 2;

				Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);

				ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

				// SDCard
				HashMap<String, Object> aItem = new HashMap<String, Object>();
				aItem.put("image", R.drawable.sdcard);
				aItem.put("text", "SDCard");
				aItemList.add(aItem);
				
				// 유심
				aItem = new HashMap<String, Object>();
				aItem.put("image", R.drawable.usim_dream);
				aItem.put("text", "유심(드림)");
				aItemList.add(aItem);

				SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this,
						aItemList);
				aSelectStorage.setAdapter(aAdapter);
				final SignCertSelectWindow aContext = this;
				aSelectStorage
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
								if (position == MEDIA_SDCARD) {
									mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
								} else if (position == MEDIA_SOLTATO_USIM) {
									mMediaID = XecureSmartCertMgr.mCERT_DREAMSECURE_USIM;
								} else if (position == MEDIA_DALLERIA_USIM) {
									mMediaID = XecureSmartCertMgr.mCERT_DALLERIA_USIM;
								}
								aContext.setUserCertItems(mMediaID);
							}

							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
			} else if(EnvironmentConfig.mAppDataOnlyUse == true) {
				MEDIA_APPDATA = 0;
				MEDIA_SOLTATO_USIM = 1;
				MEDIA_DALLERIA_USIM = 2;

				Spinner aSelectStorage = (Spinner) findViewById(R.id.select_media);

				ArrayList<HashMap<String, Object>> aItemList = new ArrayList<HashMap<String, Object>>();

				// 앱데이터
				HashMap<String, Object> aItem = new HashMap<String, Object>();
				aItem.put("image", R.drawable.icon);
				aItem.put("text", "앱데이터");
				aItemList.add(aItem);

				// 유심
				aItem = new HashMap<String, Object>();
				aItem.put("image", R.drawable.usim_dream);
				aItem.put("text", "유심(드림)");
				aItemList.add(aItem);

				SpinnerAdapter aAdapter = new ImageTextSpinnerAdapter(this,
						aItemList);
				aSelectStorage.setAdapter(aAdapter);
				final SignCertSelectWindow aContext = this;
				aSelectStorage
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
								if (position == MEDIA_APPDATA) {
									mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
								} else if (position == MEDIA_SOLTATO_USIM) {
									mMediaID = XecureSmartCertMgr.mCERT_DREAMSECURE_USIM;
								} else if (position == MEDIA_DALLERIA_USIM) {
									mMediaID = XecureSmartCertMgr.mCERT_DALLERIA_USIM;
								}
								aContext.setUserCertItems(mMediaID);
							}

							public void onNothingSelected(AdapterView<?> arg0) {
							}
						});
			}
		}
		else if(mSearchSerial != null && mSearchSerial.length() > 1) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);

			setUserCertItems(mMediaID);
		} 
		else if ((mSignOptionValue & 0x800000) != 0) {
			View aView = findViewById(R.id.select_media);
			aView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			aView.setVisibility(View.INVISIBLE);

			setUserCertItems(mMediaID);
		}
	}

	private void setUserCertItems(int pMediaID) {
		int aMediaID = pMediaID;
		CertMgr aCertMgr = null;
		String aMediaList = null;
		String aCertList = null;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		StringTokenizer aMediaListTokenizer = null;
		int aSearchCondition = 0;
		boolean isMember = false;
		// USIM media: any earlier binding is dropped unless the switch already shows none. A
		// SmartUsim instance is then obtained, with a last argument of 2 for
		// mCERT_DREAMSECURE_USIM and 1 for mCERT_DALLERIA_USIM.
		if (aMediaID == XecureSmartCertMgr.mCERT_DREAMSECURE_USIM || aMediaID == XecureSmartCertMgr.mCERT_DALLERIA_USIM) {

		
			// mSamrtUsimBindSwitch true means no service is bound. endUnBind sets it, and a bind
			// clears it.
			if(UsimUtil.mSamrtUsimBindSwitch == true) {
				;
			}else {
				endUnBind();
			}
			
			if(aMediaID == XecureSmartCertMgr.mCERT_DREAMSECURE_USIM) {
				mSmartUsim = SmartUsim.getInstance(this, smartUsimListener,"www.vendor.example","cpCode", 2);
			}else if(aMediaID == XecureSmartCertMgr.mCERT_DALLERIA_USIM) {
				mSmartUsim = SmartUsim.getInstance(this, smartUsimListener,"www.vendor.example","cpCode", 1);
			}
			
			// A NoClassDefFoundError from isMember is caught and judged by the last error, like a
			// false result. Any result code other than 2001 ends with an empty list.
			try{
				isMember = mSmartUsim.isMember();
			}catch(NoClassDefFoundError e) {
				SmartUsimResultCode userResult = mSmartUsim.getLastError();
				if(userResult.getResultCode() != 2001) {
					showToast("서비스 불가능 사용자"+userResult.getResultCode() +"/"+userResult.getResultCodeVendor());
					emptyCertList(aMediaID);
					return;
				}
			}

			if(isMember == false) {
		        SmartUsimResultCode userResult = mSmartUsim.getLastError();
		        if(userResult.getResultCode() != 2001) {
		        	showToast("서비스 불가능 사용자"+userResult.getResultCode() +"/"+userResult.getResultCodeVendor());
		        	emptyCertList(aMediaID);
		        	return;
		        }
			}
		        
		    // When the app is not installed, install is started and the list stays empty.
		    // Otherwise the service is bound once. The list is filled only later, when the
		    // listener receives event 1 with result 0 and calls setInit.
		    boolean isInstall = mSmartUsim.isInstalled();
		    if(isInstall == false) {
		    	mSmartUsim.install();
		    	emptyCertList(aMediaID);
		    	return;
		    }else {
			    //서비스 바인드
		    	if(UsimUtil.mSamrtUsimBindSwitch){
				    mSmartUsim.bindService(serverAddress, serverPort);
				    UsimUtil.mSamrtUsimBindSwitch = false;
		    	}
		    }
		} 
		else if(aMediaID == XecureSmartCertMgr.mCERT_LOCATION_ICCARD){
			// IC card: foreground dispatch for IsoDep tags routes a tapped token back to this
			// activity. FLAG_ACTIVITY_SINGLE_TOP makes it arrive in onNewIntent instead of
			// starting a new instance.
			if (mNfcAdapter.isEnabled()) {
				if (!(mNfcAdapter == null || !mNfcAdapter.isEnabled())) {
					String[][] techList = new String[][] { new String[] { IsoDep.class.getName() } };
					PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
																			new Intent(this, getClass())
																			.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0); 

					mNfcAdapter.enableForegroundDispatch(this, pendingIntent, null, techList);
					Toast.makeText(this, "스마트폰에 보안토큰을 터치하세요.", Toast.LENGTH_LONG).show();
				}
			} else {
				// With NFC off the user is sent to settings: the NFC settings screen above API 16,
				// wireless settings otherwise.
				if(android.os.Build.VERSION.SDK_INT>16)
					startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS)); 
				else
					startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS)); 
			}
		}
		else {
			// Local media: any USIM binding is dropped, then rows are built from every media ID
			// that getMediaList returns for the chosen storage.
			if (UsimUtil.mSamrtUsimBindSwitch) {
				;
			} else {
				endUnBind();
			}

			aCertMgr = CertMgr.getInstance();

			if (mSearchValue.equals("")) {
				aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY;
				if (EnvironmentConfig.mExcludeExpiredCert) {
					aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ANY_EXCLUDE_EXPIRE;
				}
			} else {
				aSearchCondition = XecureSmartCertMgr.mCERT_SEARCH_TYPE_ISSUERRDN_CN;
			}
			aMediaList = aCertMgr.getMediaList(aMediaID - 1, 1, 1);
			aMediaListTokenizer = new StringTokenizer(aMediaList, "\t\n");
			while (aMediaListTokenizer.hasMoreTokens()) {
				aMediaID = Integer.parseInt(aMediaListTokenizer.nextToken());
				aCertList = aCertMgr.getCertTree(aMediaID, XecureSmartCertMgr.mCERT_TYPE_USER, aSearchCondition, XecureSmartCertMgr.mCERT_CONTENT_LEVEL_SIMPLE_LIST, mSearchValue, mSearchSerial);
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, aMediaID));
			}
			setListAdapter(new XDetailDataRowAdapter(this,aXCertDataList));
		}

	}
	// 유심 Listener
	public SmartUsimListener smartUsimListener = new SmartUsimListener() {
		// Event 1 with result 0 loads the USIM list through setInit. Event 3 with result 0 binds
		// the service if it is still unbound. Other results show a toast with the code.
		@Override
		public void onSmartUsimResult(int eventCode, SmartUsimResultCode smartUsimResultCode) {
			switch (eventCode) {
				case 1:
					if(smartUsimResultCode.getResultCode() == 0){
						setInit();
					}else{
						showToast("바인드 실패공통 /Vendor 코드 : "
								+ smartUsimResultCode.getResultCode() + "(" + smartUsimResultCode.getResultCodeVendor() + ")");
					}
				break;

				case 3:
					if(smartUsimResultCode.getResultCode() == 0){
						if(UsimUtil.mSamrtUsimBindSwitch){
							mSmartUsim.bindService(serverAddress, serverPort);
							UsimUtil.mSamrtUsimBindSwitch = false;
						}
					}else{
						showToast(
								"스마트인증앱이 설치되지 않았습니다.\n확인 후 이용해 주시기 바랍니다.\n[" + smartUsimResultCode.getResultCode()+"]");
					}
					break;
			}// End of switch (eventCode)
		}// End of onSmartUsimResult
	};

	/**
	 * (비)인증서 선택 목록 출력을 위한 초기화 작업
	 * */
	private void setInit() {
		// Runs once the service is bound. isPossibleService decides between listing and error
		// handling, and countResult is fetched again when the count is negative.
		boolean isPossible = false;
		isPossible = mSmartUsim.isPossibleService();
		SmartUsimResultCode countResult = mSmartUsim.getLastError();
		String aCertList = null;

		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();

		int aMediaID = mMediaID;
		
		if (isPossible) {
			int certCount = mSmartUsim.getCertCount();
			if(certCount < 0) {
				countResult = mSmartUsim.getLastError();
				showToast("인증서 갯수에 오류가 발생하였습니다."
						+ "("+countResult.getResultCode()+"/"+countResult.getResultCodeVendor()+")");
				
				emptyCertList(aMediaID);
				return;
			}else if(certCount == 0) {
				emptyCertList(aMediaID);
			}else {
				UsimUtil.setUsim(mSmartUsim);
				aCertList = UsimUtil.ConvertDreamCertToXS(certCount);
				aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 4, aMediaID));
				setListAdapter(new XDetailDataRowAdapterUSIM(this, aXCertDataList));
			}
			
		} else {
			// Vendor code 3001 starts joinService, whose flag_JOIN result reruns setInit. Result
			// code 3002 unbinds and starts install. Result code 3001 and any other code unbind
			// with an error toast. The checks run in that order.
			SmartUsimResultCode suResult = mSmartUsim.getLastError();
			if(suResult.getResultCodeVendor() == 3001){
				mSmartUsim.joinService(flag_JOIN);
			}else if(suResult.getResultCode() == 3002){
				emptyCertList(aMediaID);
				endUnBind();
				showToast("스마트공인인증 앱 업데이트가 필요합니다."
						+ "("+suResult.getResultCodeVendor()+")");
				mSmartUsim.install();
			}else if(suResult.getResultCode() == 3001) {
				showToast("허가되지 않은 앱이 접근하였습니다."
						+ suResult.getResultCode()+"("+suResult.getResultCodeVendor()+")");
				emptyCertList(aMediaID);
				endUnBind();
			}else{
				showToast(suResult.getResultCode()+"("+suResult.getResultCodeVendor()+")");
				emptyCertList(aMediaID);
				endUnBind();
			}
		}
	}
	
	/**
	 * Clears the shown list by installing a plain row adapter built from the parse of an empty
	 * certificate string.
	 */
	private void emptyCertList(int pMediaID) {
		String aCertList = "";
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, pMediaID));
		setListAdapter(new XDetailDataRowAdapter(this,aXCertDataList));	
	}
	/**
	 * The switch is set before unbindService, so it reads unbound even when mSmartUsim is already
	 * null and the call throws; the exception is only logged.
	 */
	private void endUnBind(){
		try {
			UsimUtil.mSamrtUsimBindSwitch = true;
			mSmartUsim.unbindService();
			mSmartUsim = null;
		} catch (Exception e) {
			XSLog.e(e.getMessage());
		}
	}
	// 토스트 사용
	public void showToast(final String message) {
		// Posting through mHandler lets USIM listener callbacks and any other caller show a toast
		// on the handler's thread.
		mHandler.post(new Runnable(){
			public void run(){
		        Toast.makeText(SignCertSelectWindow.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Needs mToken connected, which onNewIntent does first. It requests the count, then fetches
	 * certificates by one-based index, reusing both bundles and appending each converted entry;
	 * CERT_COUNT 3, for example, sends indices 1, 2 and 3. A failed fetch stops the loop and shows
	 * the rows gathered so far, and a failed count shows an empty list.
	 */
	public void getICCardCertificateList() {
		Bundle requestBundle = new Bundle();
		requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE_LIST");
		
		int aCertificateCount = 0;
		String aCertList = "";
		String errMsg;
		ArrayList<XDetailData> aXCertDataList = new ArrayList<XDetailData>();
		Bundle responseBundle = new Bundle();
		mToken.Transmit(requestBundle, responseBundle);
		if(responseBundle.getString("RESULT_CODE").equals("0000")) {
			aCertificateCount = responseBundle.getInt("CERT_COUNT");
		} else {
			errMsg = responseBundle.getString("ERROR_MESSAGE");
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
		}
		
		if ( aCertificateCount > 0 ) {
			for (int index = 1; index <= aCertificateCount; index++) {
				requestBundle.putString("REQUEST_ACTION", "GET_CERTIFICATE");
				requestBundle.putInt("CERTIFICATE_INDEX", index);
				
				mToken.Transmit(requestBundle, responseBundle);
				if(!responseBundle.getString("RESULT_CODE").equals("0000")) {
					errMsg = responseBundle.getString("ERROR_MESSAGE");
					Toast.makeText(this, errMsg, Toast.LENGTH_LONG).show();
					break;
				}
				
				byte[] certificate = responseBundle.getByteArray("CERTIFICATE");
				
				aCertList = aCertList + mICCardMgr.makeCertificateListFromByteArray(certificate, 5);
			}
		}
		aXCertDataList.addAll(XDetailDataParser.parse(aCertList, 3, mMediaID));
		setListAdapter(new XDetailDataRowAdapter(this,aXCertDataList));
	}
	
	public void onBackPressed() {
		// Leaving by back drops the USIM binding and any token connection. No result is set on the
		// blocker here; finish only releases it.
		if (UsimUtil.mSamrtUsimBindSwitch) {
			;
		} else {
			endUnBind();
		}
		
		if(EnvironmentConfig.mICCardUse){
			if(mToken != null){
				mToken.Disconnect();
			}
		}
		
		finish();
	}
	
	public void finish() {
		// Every close passes through here, so the blocker is released before the activity ends.
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}
	//ICCard 부분
	protected void onNewIntent(Intent intent) {
		// Each delivered tag first clears the list. A null tag leaves it empty. Otherwise the
		// token is connected with debug output on, its certificates are listed when the IC card
		// medium is selected, and it is disconnected again.
		super.onNewIntent(intent);
		try{
			emptyCertList(mMediaID);
			Tag mTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if(mTag == null){
				return;
			}else{
				isoDep = IsoDep.get(mTag);
				mToken = new TokenControl(isoDep);
				if(mToken != null){
					if(mToken.Connect()){
						mToken.SetDebug(true);
				        Toast.makeText(this, "NFC 보안토큰 연결 성공", Toast.LENGTH_SHORT).show();
				        if(mMediaID == XecureSmartCertMgr.mCERT_LOCATION_ICCARD){
				        	getICCardCertificateList();
				        }
				        mToken.Disconnect();
					}else{
				        Toast.makeText(this, "NFC 보안토큰 연결 실패", Toast.LENGTH_LONG).show();
					}
				}
			}
		}catch(Exception e){
			// Any exception while connecting or listing shows a failure toast and disconnects the
			// token if one was created.
			XSLog.i("[Fail to connect ICCard.]");
			Toast.makeText(this, "NFC 보안토큰 연결 실패", Toast.LENGTH_LONG).show();
			if(mToken != null){
				mToken.Disconnect();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Foreground dispatch is turned off only once a token has been read and the adapter is
		// present and enabled.
		if(EnvironmentConfig.mICCardUse == true) {
			if(mToken != null){
				if(mNfcAdapter != null){
					if(mNfcAdapter.isEnabled()){
						mNfcAdapter.disableForegroundDispatch(this);
					}
				}
		    }
		}		
	}
}
