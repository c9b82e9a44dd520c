/*
 * Collects a new password and its confirmation through two keypad fields, checks them, and returns
 * the storage media ID and password data to the caller through a blocker result. onCreate reads
 * the media ID and blocker parameter from the launching intent, draws a random value when keypad
 * encryption is on, and configures both fields. onOKButtonClick reads the fields and picks the
 * encrypted or the plain-byte checker by EnvironmentConfig.mXecureKeypadEncryptionUsage. A failing
 * check leaves the screen open with an error in the top view, and a passing one sets the result
 * and finishes. mRandomValue is shared between encryption, checking and the returned intent.
 */
package com.nortevia.xecure.keypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class RequestCertificateWithXK extends Activity {

	public static final int mRequestCertificateWindowID = 77000;
	public static final String mMediaIDKey = "request_cert_window_mediaid_key";
	public static final String mPasswordKey = "request_cert_window_password_key";
	public static final String mRandomValueKey = "request_cert_window_password_key";
	public static final String mEncryptedDataKey = "request_cert_window_e_ncrypted_data_key";
	
	/**
	 * Spinner positions used by setSpinner's listener; they must match the order in which its
	 * items are added.
	 */
	private static final int MEDIA_SDCARD = 0;
	private static final int MEDIA_PKCS11 = 1;
	
	/**
	 * Overwritten in onCreate by the intent extra, which becomes -1 when the caller omits it.
	 */
	private int mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
	private byte[] mPassword = null;
	private byte[] mPasswordConfirm = null;
	private XKEditText mPasswordTextView = null;
	private XKEditText mPasswordConfirmTextView = null;
	private String mEncryptedData = null;
	private String mConfirmEncryptedData = null;
	/**
	 * Filled in onCreate only when keypad encryption is on; the same bytes go to both
	 * getEncryptedData calls, to XUtil.checkPassword and into the result intent.
	 */
	private byte[] mRandomValue = new byte[20];
	
	private BlockerActivityResult mBlockerParam;
	
	/**
	 * Kept apart from the codes 1 to 5 handled in onOKButtonClick's switch, so that switch can
	 * tell a missing password from a format error.
	 */
	private final int mResultForNotExistPassword = 10;
	private final int mResultForNotCorrectPassword = 11;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.request_certificate_window_xk);
    	
    	Intent receivedIntent = getIntent();
    	
    	mMediaID = receivedIntent.getIntExtra(mMediaIDKey, -1);
    	// Kept for onOKButtonClick, which sets the result on it, and for finish, which passes it
    	// to finishBlockerActivity.
    	mBlockerParam = BlockerActivityUtil.getParam(this, receivedIntent);
    	
    	Spinner aSelectStorage = (Spinner)findViewById(R.id.select_media);
    	// The spinner is hidden and shrunk to zero size so it takes no room; the media comes from
    	// the intent extra instead.
    	aSelectStorage.setVisibility(View.INVISIBLE);
    	aSelectStorage.setLayoutParams(new LinearLayout.LayoutParams(0,0));
    	
    	// if use Encryption (XecureKeypad)
    	if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
    	{
	    	// Drawn once per activity, so both fields are encrypted against the same value before
	    	// their outputs are compared as strings.
	    	SecureRandom sr = new SecureRandom();
	    	sr.nextBytes(mRandomValue);
    	}
    	
    	// Must follow setContentView, because setKeyPad looks up the edit fields by ID.
    	setKeyPad();
    	
    	Button aOKButton = (Button)findViewById(R.id.top_right_button);
		aOKButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onOKButtonClick(v);
			}
		});
    }
    
    @SuppressWarnings("unused")
	private void setSpinner() {
        Spinner aSelectStorage = null;
        SpinnerAdapter aSpinnerAdapter = null;
    	
        HashMap<String, Object> aItem = null;
    	ArrayList<HashMap<String, Object>> aItemList = null;
        
    	aSelectStorage = (Spinner)findViewById(R.id.select_media);
    	aItemList = new ArrayList<HashMap<String, Object>>();

        aItem = new HashMap<String, Object>();
        aItem.put("image", R.drawable.sdcard);
        aItem.put("text", "SDCard");
        aItemList.add(aItem);

        aItem = new HashMap<String, Object>();
        aItem.put("image", R.drawable.pkcs11);
        aItem.put("text", "보안토큰");
        aItemList.add(aItem);
        
        aSpinnerAdapter = new ImageTextSpinnerAdapter(this, aItemList);
        aSelectStorage.setAdapter(aSpinnerAdapter);
        
        aSelectStorage.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
        	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        		switch (position) {
        		case MEDIA_SDCARD:
        			mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
        			findViewById(R.id.password_input_view).setVisibility(View.VISIBLE);
        			break;
        		case MEDIA_PKCS11:
        			mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
        			findViewById(R.id.password_input_view).setVisibility(View.GONE);
        			break;
        		}
        	}

        	public void onNothingSelected(AdapterView<?> parent) {

        	}
        });
        
        aSelectStorage.setSelection(0);
    }
    
    /**
     * View type becomes 1 when the full-view flag is set and stays 0 otherwise; both fields always
     * get keypad type 1.
     */
    private void setKeyPad()
    {
    	int aKeypadType = 0;
    	int aKeypadViewType = 0;
    	
    	////////////////////////////////////////////////////////////////////////
    	mPasswordTextView = (XKEditText) findViewById(R.id.password_edittext);
    	mPasswordConfirmTextView = (XKEditText) findViewById(R.id.password_confirm_edittext);

    	if(EnvironmentConfig.mXecureKeypadFullViewUsage)
		{
	    	aKeypadViewType = 1;
			// In this branch aKeypadViewType is 1, so these subtitles are replaced by the string
			// resources set further down.
			mPasswordTextView.setSubTitle("비밀번호");
			mPasswordConfirmTextView.setSubTitle("비밀번호 확인");
		}
		else if(EnvironmentConfig.mXecureKeypadNormalViewUsage)
		{
			aKeypadViewType = 0;
			
			// Normal view attaches each keypad to the xk_keypad_root_layout view.
			mPasswordTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
			mPasswordConfirmTextView.setLayoutIdentifier(R.id.xk_keypad_root_layout);
		}
		
		if(aKeypadViewType == 1)
		{
			mPasswordTextView.setUseInputButton(true);
			mPasswordConfirmTextView.setUseInputButton(true);
			mPasswordTextView.setSubTitle(getString(R.string.password));
			mPasswordConfirmTextView.setSubTitle(getString(R.string.password_confirm));
		}
		
		aKeypadType = 1;
		
	    mPasswordTextView.setXKViewType(aKeypadViewType);
    	mPasswordTextView.setXKKeypadType(aKeypadType); // same with next keypad.setXKKeypadType
    	
    	mPasswordConfirmTextView.setXKViewType(aKeypadViewType);
    	mPasswordConfirmTextView.setXKKeypadType(aKeypadType); // same with before keypad.setXKKeypadType
    	////////////////////////////////////////////////////////////////////////
    }
    
    // if use Encryption (XecureKeypad)
    private int checkInputPasswordWithEncryption()
    {
    	// Checks run in order: an empty main field gives 10, any nonzero code from
    	// XUtil.checkPassword is returned as is, and an empty or different confirmation gives 11.
    	// For example, a valid password with an empty confirmation returns 11.
    	int aResult = -1;
		int aConfirmResult = 0;
		
		if(mEncryptedData == null || mEncryptedData.length() == 0)
		{
			return mResultForNotExistPassword;
		}
		
		aResult = XUtil.checkPassword(mEncryptedData, mRandomValue, 2);
		if(aResult !=0)
		{
			return aResult;
		}

		if(mConfirmEncryptedData == null || mConfirmEncryptedData.length() == 0)
		{
			aConfirmResult = -1;
		}
		else{
			// This compares the encrypted strings from the two fields, not the plain text.
			if(mEncryptedData.equals(mConfirmEncryptedData))
			{
				aConfirmResult = 0;
			}
			else
			{
				aConfirmResult = -1;
			}
		}
		
		if(aConfirmResult !=0)
		{
			return mResultForNotCorrectPassword;
		}
		
		return aResult;
    }
    
    /**
     * Same order of checks as the encrypted variant, but on raw bytes and with
     * XUtil.newCheckPasswordFormat.
     */
    private int checkInputPassword() 
	{
		int aResult = -1;
		int aConfirmResult = 0;
		int aIndex = 0;
		
		if (mPassword == null || mPassword.length == 0)
		{
			return mResultForNotExistPassword;
		}
		
		aResult = XUtil.newCheckPasswordFormat(mPassword);
		if(aResult !=0)
		{
			return aResult;
		}
		
		if (mPasswordConfirm == null || mPasswordConfirm.length == 0)
		{
			aConfirmResult = -1;
		}
		else
		{
			// The length check comes first so the loop never indexes past a shorter confirmation.
			// For example, "abc1" and "abc2" both have length 4 and differ at index 3, which gives
			// 11.
			if(mPassword.length != mPasswordConfirm.length)
			{
				aConfirmResult = -1;
			}
			else
			{
				for(aIndex=0;aIndex<mPassword.length;aIndex++)
				{
					if(mPassword[aIndex] != mPasswordConfirm[aIndex])
					{
						aConfirmResult = -1;
						break;
					}
				}
			}
		}
		
		if(aConfirmResult !=0)
		{
			return mResultForNotCorrectPassword;
		}
		
		return aResult;
	}
    
	private void onOKButtonClick(View v) {
		int aResult = -1;
		Intent aIntent = new Intent();
		XTopView aTopView = null;

		aTopView = (XTopView)findViewById(R.id.top_view);
		
		//////////////////////////////////////////////////////////////////////////////////////////////////////
		if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
		{
			// In this mode the plain byte fields stay null, so only the encrypted checker and
			// extras are used.
			mEncryptedData = mPasswordTextView.getEncryptedData(mRandomValue);
			mConfirmEncryptedData = mPasswordConfirmTextView.getEncryptedData(mRandomValue);
		}
		else
		{
			// getBytes() uses the platform default charset, so the result and the format check
			// both see those bytes.
			mPassword = mPasswordTextView.getData().getBytes();
	    	mPasswordConfirm = mPasswordConfirmTextView.getData().getBytes();
		}
		//////////////////////////////////////////////////////////////////////////////////////////////////////
    	
		//////////////////////////////////////////////////////////////////////////////////////////////////////
    	// if use Encryption (XecureKeypad)
    	if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
    	{
    		aResult = checkInputPasswordWithEncryption();
    	}
    	else
    	{
    		aResult = checkInputPassword();
    	}
    	//////////////////////////////////////////////////////////////////////////////////////////////////////

		switch (aResult) {
		case 1:
			aTopView.setDescription(getString(R.string.password_length_error));
			return;
		case 2:
			aTopView.setDescription(getString(R.string.password_syntax_error));
			return;
		case 3:
			aTopView.setDescription(getString(R.string.newpassword_length_error));
			return;
		case 4:
			aTopView.setDescription(getString(R.string.newpassword_syntax_error));
			return;	
		case 5:
			aTopView.setDescription(getString(R.string.newpassword_invalid_error));
			return;	
		case mResultForNotExistPassword:
			aTopView.setDescription(getString(R.string.plugin_input_nothing));
			return;
		case mResultForNotCorrectPassword:
			aTopView.setDescription(getString(R.string.incorrect_confirm_password));
			return;
		default:
			aIntent.putExtra(mMediaIDKey, mMediaID);
			
			// if use Encryption (XecureKeypad)
	    	if(EnvironmentConfig.mXecureKeypadEncryptionUsage)
	    	{
				// In encryption mode mPasswordKey carries the random value, not the password, and
				// the encrypted string goes under mEncryptedDataKey.
				aIntent.putExtra(mPasswordKey, mRandomValue);
				aIntent.putExtra(mEncryptedDataKey, mEncryptedData);
	    	}
	    	else {
				aIntent.putExtra(mPasswordKey, mPassword);
			}
			
			// The result is set before finish, because the overridden finish hands mBlockerParam
			// to finishBlockerActivity.
			mBlockerParam.setBlockerResult(Activity.RESULT_OK, aIntent);
			finish();
			break;
		}
	}
	
	@Override
	public void finish() {
		// remove keypad data from heap memory.
		XUtil.resetByteArray(mPasswordConfirm);
		
		BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
		super.finish();
	}

	@Override
	public void onBackPressed()
	{
		// remove keypad data from heap memory.
		XUtil.resetByteArray(mPassword, mPasswordConfirm, mRandomValue);

		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if((requestCode != XKConstants.XKKeypadRequestCode) || (resultCode != 0))
		{
			if((requestCode != XKConstants.XKKeypadRequestCode) || (resultCode != XKConstants.XKKeypadIndexFailResult))
			{
				
			}
			else
			{
				Toast.makeText(this, "인덱스 생성에 실패하였습니다.", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
