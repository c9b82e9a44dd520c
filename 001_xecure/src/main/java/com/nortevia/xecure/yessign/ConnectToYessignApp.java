package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 공용앱 활용을 위한 클래스
 */


public class ConnectToYessignApp extends Activity {

	/**
	 * Public IDs. The request codes used with the callee app are the private values 0 and 1 below.
	 */
	public static final int mExportCertificateID = 72900;
	public static final int mImportCertificateID = 73100;
	private static final int mExportCertificateToYessign = 0;
	private static final int mImportCertificateToYessign = 1;
	public static final int RESULT_EXPORT_CERTIFICATE_OK = 4;
	public static final int RESULT_EXPORT_CERTIFICATE_FAIL = 6;
	public static final int RESULT_IMPORT_CERTIFICATE_FAIL = 7;
	public static final String mMediaIDKey					= "export_cert_media_id_key";
	public static final String mSelectedCertDataKey			= "export_cert_selected_cert_data_key";
	public static final int RESULT_EXPORT_CERT_FAIL		= 2;
	
	private int mChoiceActionFlag;
	private static Intent mIntent = null;
	
	private ProgressDialog mProgressDialog;
	private static XDetailData mSelectedData;
	private int mMediaID;
	private String mResult;
	
	Handler mViewControlHandler = null;
	private Thread mImportCertificateThread;
	private Thread mExportCertificateThread;
	private String aProgressDialogMessage = "";
	
	/**
	 * These static arrays carry key material between the export thread, onActivityResult and the
	 * import thread. Whichever ran last determines their contents.
	 */
	private static byte[] mCertificateDER	= null;							//사용자의 공개키 인증서 정보를 저장하기 위한 바이트 배열
	private static byte[] mKeyDER			= null;							//사용자의 개인키 정보를 저장하기 위한 바이트 배열 
	private static byte[] mKMCertificateDER = null;							//사용자의 공개키 인증서 정보를 저장하기 위한 바이트 배열
	private static byte[] mKMKeyDER			= null;							//사용자의 개인키 정보를 저장하기 위한 바이트 배열
	
	public static boolean testConfiguration = false;
	
	private static final String YESSIGN_PACKAGE_NAME = "com.yessign.cert.android";

	
	/** Activity methods */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 0 means export and 1 means import. The same values are reused as request codes. A
        // missing extra gives -1, and then neither branch runs.
        mChoiceActionFlag = getIntent().getIntExtra("ChoiceAction", -1);
        // This is static and shared. onActivityResult replaces it with the callee's returned
        // intent, and ErrorMessage marks it with result "11" and logs it.
        mIntent = getIntent();
	
	    if(mChoiceActionFlag == mExportCertificateToYessign){														//내보내기 Case
	    	
			mMediaID = getIntent().getIntExtra(mMediaIDKey, -1);												//넘어온 미디어명 저장
			mSelectedData = new XDetailData(getIntent().getStringArrayExtra(mSelectedCertDataKey),0);
			
			exportCertificate();
	
	    }else if(mChoiceActionFlag == mImportCertificateToYessign){												//가져오기 Case
	
	    	Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certget"));	//공용앱 요청
	    	startYessignApplication(aIntent, mImportCertificateToYessign);										//공용앱 호출
	
	    }
    }
    
    /**
	 * 프로그래스 다이얼로그 출력
	 * 
	 * @param pProgressDialogMessage
	 * 			프로그래스 출력 메시지
	 */
    
	private void ShowProgressDialog(String pProgressDialogMessage) {
		// ShowProgressDialog is always called on the UI thread before any worker thread starts, so
		// this Handler is bound to the main looper. ErrorMessage and toastIntent post to it from
		// worker threads. If it were first created on a worker thread, which has no looper, new
		// Handler() would throw.
		mViewControlHandler = new Handler();
		// Only one dialog is created per activity instance. Later calls keep the existing one and
		// its original message.
		if(mProgressDialog == null) {
			// The dialog is indeterminate and cannot be cancelled, so it stays until dismissed in
			// code.
			mProgressDialog = ProgressDialog.show(ConnectToYessignApp.this, "Waiting", pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	/**
	 * XecureSmart 에 있는 인증서를 Intent를 활용하여, 공용앱으로 내보내기
	 */
	protected void exportCertificate() {
		aProgressDialogMessage= "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		
		mExportCertificateThread = new Thread(new Runnable(){
					public void run() {
						
						try{
							// Index 7 of the selected certificate data is used as the subject RDN
							// for all four CoreWrapper lookups.
							String aSubjectRDN = mSelectedData.getValue(7);
							mCertificateDER		=	CoreWrapper.getExportRawSignCert(mMediaID, aSubjectRDN);		/* 서명용 인증서 */
							mKeyDER				=	CoreWrapper.getExportRawSignKey(mMediaID, aSubjectRDN);	/* 개인키 */
							mKMCertificateDER	=	CoreWrapper.getExportRawKmCert(mMediaID, aSubjectRDN);	/* 암호용 인증서 */
							mKMKeyDER			=	CoreWrapper.getExportRawKmKey(mMediaID, aSubjectRDN);	/* 암호용 개인키 */
							
							// ErrorMessage only posts to the handler, so this thread returns rather
							// than send the push intent. A null array from CoreWrapper throws here
							// and ends up in the catch below.
							if(mCertificateDER.length < 1 && mKMCertificateDER.length < 1){
								ErrorMessage("", 1);
								return;
							}
									
							// "00" is the success code. onActivityResult compares the callee's
							// reply to it, and ErrorMessage writes "11".
							String result = "00";
							toastIntent("공용앱이 XecureSmart로부터 인증서 가져오기(요청)", result, mCertificateDER, mKMCertificateDER);
							Intent aIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"));				//Intent 생성
							aIntent.putExtra("result", result);
							aIntent.putExtra("cert", mCertificateDER);										
							aIntent.putExtra("key", mKeyDER);					
							aIntent.putExtra("kmcert", mKMCertificateDER);
							aIntent.putExtra("kmkey", mKMKeyDER);
							startYessignApplication(aIntent, mExportCertificateToYessign);					//공용앱 호출
						}catch (NullPointerException e){
							ErrorMessage("", 1);
						}
					}
		});
		mExportCertificateThread.start();
	}
	
	/**
     * 공용앱 Intent 를 전송하기 위한 메소드
     * 
     * @param intent
     *            공용앱으로 전송할 Intent
     * @param requestCode
     *            공용앱과의 Intent 를 서로 구분하기 위한 Request Code
     */

	private void startYessignApplication(final Intent intent, final int requestCode) {
		
		// The query completes asynchronously. The progress dialog is dismissed in the callback
		// before either outcome is handled.
		YessignApplicationUtil.queryTrustedApplicationList(getApplicationContext(), testConfiguration,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {

			@Override
			public void onComplete(byte[] result, Exception exception) {
				
				if(mProgressDialog != null){
						mProgressDialog.dismiss();
				}
				
				if (exception != null) {
					// pFlag 1 sends the export failure result and pFlag 0 sends the import "not
					// saved" result.
					if(mChoiceActionFlag == mExportCertificateToYessign){
						ErrorMessage(exception.getMessage(), 1);
					}else{
						ErrorMessage(exception.getMessage(), 0);
					}
					return;
				}
				Intent callIntent = YessignApplicationUtil.getExplicitIntent(getApplicationContext(), result, intent, null);
				if(callIntent != null){
					startActivityForResult(callIntent, requestCode);
				}
				
				// When no trusted explicit intent exists, there are two cases. If the package is
				// installed, it is not registered as a callee. If it is not installed, the Play
				// Store app is opened, and the web page is the fallback when no store app exists.
				if (callIntent == null) {
					// callee 앱이 설치되어야 하는 경우 : Google Play 이동
					try {
						getPackageManager().getPackageInfo(YESSIGN_PACKAGE_NAME, 0);
						
						if(mChoiceActionFlag == mExportCertificateToYessign){
							ErrorMessage(getString(R.string.message_not_registered_callee), 1);
						}else{
							ErrorMessage(getString(R.string.message_not_registered_callee), 0);
						}
						
					} catch (PackageManager.NameNotFoundException e) {
						// 안드로이드 마켓 앱 바로 실행
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + YESSIGN_PACKAGE_NAME)));
							if(mChoiceActionFlag == mExportCertificateToYessign){
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 1);
							}else{
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 0);
							}
						} catch (ActivityNotFoundException anfe) {
							// 웹페이지 실행
							Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + YESSIGN_PACKAGE_NAME));
							startActivity(webIntent);
							
							if(mChoiceActionFlag == mExportCertificateToYessign){
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 1);
							}else{
								ErrorMessage("공용앱을 먼저 설치해주시기 바랍니다.", 0);
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Toast 출력 메소드
	 * 
	 * @param pMessage
	 *            출력 메시지
	 */
	
	private void toastIntent(final String pMessage,final String pResult, final byte[] pCertificateDER, final byte[] pKMCertificateDER){
		
		// The handler is created lazily, on whichever thread first calls this method.
		if(mViewControlHandler == null){
			mViewControlHandler = new Handler();
		}
		
		mViewControlHandler.post(new Runnable(){
			public void run(){
				try{
					StringBuilder builder = new StringBuilder();
					builder.append(pMessage);
					if(pResult != null){
						builder.append("\n").append("결과:").append(pResult);
					}
					// A signing certificate must have more than one byte to be shown. Otherwise
					// the KM certificate's subject DN is shown instead.
					if(pCertificateDER != null && pCertificateDER.length > 1){
						builder.append("\n").append("서명용인증서:").append(YessignApplicationUtil.getCertSubjectDn(pCertificateDER));
					}else{
						builder.append("\n").append("서명용인증서:").append(YessignApplicationUtil.getCertSubjectDn(pKMCertificateDER));
					}

					Toast.makeText(ConnectToYessignApp.this, builder.toString(), Toast.LENGTH_LONG).show();
				}catch(NullPointerException e){
					XSLog.e(e.getMessage());
				}
			}
		});
		
	}
	
	/**
	 * 공용앱에서 받아온 사용자의 인증서를 저장하는 메소드
	 */
	
	protected void importCertificate() {
		
		aProgressDialogMessage = "공용앱으로 부터 가져온 인증서를 저장하는 중 입니다.";
		ShowProgressDialog(aProgressDialogMessage);
		
		mImportCertificateThread = new Thread(new Runnable(){
			public void run(){
			try {
				
				File aTempDir = null;														//임시폴더 변수 선언
				File aTempUserCert	= null;													//인증서 파일 저장을 위한 변수
				File aTempUserKey	= null;													//개인키 파일 저장을 위한 변수
				File aTempUserKmCert	= null;												//암호용 인증서 파일 저장을 위한 변수
				File aTempUserKmKey	= null;													//암호용 개인키 파일 저장을 위한 변수
				FileOutputStream aCert = null;												//인증서 파일 저장을 위한 스트림
				FileOutputStream aKey  = null;												//개인키 파일 저장을 위한 스트림
				FileOutputStream aKMCert = null;											//암호용 인증서 파일 저장을 위한 스트림
				FileOutputStream aKMKey  = null;											//암호용개인키 파일 저장을 위한 스트림
				
				String aCertPath   = null;													//인증서 경로
				String aKeyPath    = null;													//개인키 경로
				String aKmCertPath = null;													//암호용 인증서 경로
				String aKmKeyPath = null;													//암호용 개인키 경로
				String aSofoPath = null;													//임시폴더 경로
				
				//--------------------------------------------- 인증서 경로 및 미디어 설정--------------------------------------------------------------
				
				aSofoPath = XApplication.getContext().getFilesDir()+"/temp";			 	//files/temp 경로 임시폴더 경로 저장
				aCertPath   = aSofoPath+File.separator+"SignCert.der";						//서명용 인증서명		SignCert.der  
				aKeyPath    = aSofoPath+File.separator+"SignPri.key";						//서명용 개인키명		SignPri.key
				aKmCertPath = aSofoPath+File.separator+"KmSignCert.der";					//암호용 인증서명		KmSignCert.der
				aKmKeyPath 	= aSofoPath+File.separator+"KmSignPri.key";						//암호용 개인키명		KmSignPri.key	
				//-----------------------------------------------------------------------------------------------------------------------------------------	
				
				
					if((mCertificateDER != null && mKeyDER != null) || (mKMCertificateDER != null && mKMKeyDER != null)){
						
						try {
						int aResult = -1; 
						
						aTempDir = new File(aSofoPath); 									//files/temp 경로	
						if( !aTempDir.exists() )
						{
							boolean aMkdirResult = false;
							aMkdirResult = aTempDir.mkdir(); 								//files/temp 경로 생성
							XSLog.d( getClass().getName()+"::Make directory result : "+aMkdirResult );
							// Failure is posted, and nothing is written.
							if(aMkdirResult == false){
								ErrorMessage("", 0);
								return;
							}
						}
						
						
						if(mCertificateDER != null && mKeyDER != null)
						{
							aTempUserCert = new File(aSofoPath, "SignCert.der"); 				//인증서 임시저장 경로 및 이름 설정
							aTempUserKey  = new File(aSofoPath, "SignPri.key"); 				//개인키 임시저장 경로 및 이름 설정

							aCert 	= new FileOutputStream(aTempUserCert) ; 				//인증서 파일 저장을 위한 스트림
							aKey	= new FileOutputStream(aTempUserKey) ; 					//개인키 파일 저장을 위한 스트림
							
							aCert.write(mCertificateDER);  						    		//SignCert.der 파일 생성
							aKey.write(mKeyDER);  									    	//SignPri.key 파일 생성
						}
						
						if(mKMCertificateDER != null && mKMKeyDER != null)
						{
							aTempUserKmCert = new File(aSofoPath, "KmSignCert.der"); 					//암호용 인증서 임시저장 경로 및 이름 설정
							aTempUserKmKey  = new File(aSofoPath, "KmSignPri.key"); 					//암호용 개인키 임시저장 경로 및 이름 설정
						
							aKMCert 	= new FileOutputStream(aTempUserKmCert) ; 					//암호용 인증서 파일 저장을 위한 스트림
							aKMKey		= new FileOutputStream(aTempUserKmKey) ; 					//암호용 개인키 파일 저장을 위한 스트림
							
							aKMCert.write(mKMCertificateDER);  						    			//KmSignCert.der 파일 생성
							aKMKey.write(mKMKeyDER);  									    		//KmSignPri.key 파일 생성
						}
						
						// Media 101 is used when the configuration is SD-card only, and 1401
						// otherwise.
						if(EnvironmentConfig.mSDCardOnlyUse){
							mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;										//sdcard only
						}else{
							mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;		
						}	
						
						/**
						 * 임시 저장한 인증서 파일을 미디어에 등록한다.
						 * 
						 * @return	int
						 *		-1 - 인증서 실패
						 **/
						
						if(mKMCertificateDER != null && mKMKeyDER != null){
							if(mCertificateDER != null && mKMCertificateDER != null){
								aResult = CertMgr.getInstance().importCert(
										 mMediaID,
										 null,
										 null,
										 null,
										 aCertPath,
										 aKeyPath,
										 aKmCertPath,
										 aKmKeyPath);
								
								// The temporary cert and key files are deleted right after
								// importCert, whatever it returns.
								aTempUserCert.delete();
								aTempUserKey.delete();
								aTempUserKmCert.delete();
								aTempUserKmKey.delete();
								aTempDir.delete();
							}
						}else{
							aResult = CertMgr.getInstance().importCert(
									 mMediaID,
									 null,
									 null,
									 null,
									 aCertPath,
									 aKeyPath,
									 null,
									 null);
							
							aTempUserCert.delete();
							aTempUserKey.delete();
							aTempDir.delete();
						}
						
						// Only -1 counts as failure. Any other value is treated as a successful
						// save.
						if(aResult == -1){
							ErrorMessage("", 0);
						}else{
							if(mProgressDialog != null){
								mProgressDialog.dismiss();
							}
							Intent aIntent = getIntent();										
							// Values of xecure_smart_result_key used in this class: 2 means saved,
							// 3 means not saved, 13 means the callee's result was not "00".
							aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertOK);	// 저장 OK
							setResult(RESULT_OK,aIntent);
							finish();
						}
						
						} catch (FileNotFoundException e){
							// FileNotFoundException IS-A IOException
							ErrorMessage("", 0);
						} catch (IOException e){
							ErrorMessage("", 0);
						} finally{
							try{
								if(aCert != null){
									aCert.close();
								}
								if(aKey != null){
									aKey.close();
								}
								if(aKMCert != null){
									aKMCert.close();
								}
								if(aKMKey != null){
									aKMKey.close();
								}					
							}catch(IOException e){
								ErrorMessage("", 0);
							}
						}
					}else{
						ErrorMessage("", 0);
					}
			}catch(NullPointerException e){
				ErrorMessage("", 0);
			}
			}
		});
		mImportCertificateThread.start();
	}
	
	/**
	 * 에러메시지를 출력하는 메소드
	 * 
	 * @param pMessage
	 *            에러메시지
	 * @param pFlag
	 *            0 이면 저장 실패 결과를, 그 외에는 내보내기 실패 결과를 설정
	 */
	
	private void ErrorMessage(final String pMessage, final int pFlag){
		if(mViewControlHandler == null){
			mViewControlHandler = new Handler();
		}
		mViewControlHandler.post(new Runnable(){
			public void run(){
				try{
					StringBuilder builder = new StringBuilder();
					builder.append(pMessage);
					
					mIntent.putExtra("result", "11");
					YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
					
					if(mProgressDialog != null){
						mProgressDialog.dismiss();
					}
					Intent aIntent = getIntent();
					
					if(pFlag == 0)
					{
						aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertFail);	// 저장 NO
						setResult(RESULT_OK,aIntent);
					}
					
					else
					{
						
						// The export failure result carries no data intent.
						setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
					}
						 
					// An empty message skips the toast. Otherwise the handler's thread, which is
					// the main thread, sleeps one second before finish.
					if(builder.length() > 1)
					{
						Toast.makeText(ConnectToYessignApp.this, builder.toString(), Toast.LENGTH_LONG).show();
						Thread.sleep( 1000 );
					}
					finish();
				}catch(InterruptedException e) {
					XSLog.e(e.getMessage());
				}catch(NullPointerException e){
					XSLog.e(e.getMessage());
				}
			}
		});
	}
	
	
	/** 
	 * 공용앱에서 실행결과를 받아오기 위한 메소드
	 */
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A null intent means the callee returned no data. Export then fails with
		// RESULT_EXPORT_CERTIFICATE_FAIL, and import reports key 3 (not saved).
		if (intent != null) {
			
			mIntent = intent;
			YessignApplicationUtil.printIntent("BANK-RECV-RESP", intent);
			
			if (requestCode == mExportCertificateToYessign) {
				// A reply without extras or without a "result" string is not "00".
				mResult = intent.getStringExtra("result");
				
				toastIntent("XecureSmart가 공용앱으로 인증서 내보내기(응답)", mResult, mCertificateDER, mKMCertificateDER);

				super.onActivityResult(requestCode, resultCode, intent);
				if("00".equals(mResult)){
					setResult(RESULT_EXPORT_CERTIFICATE_OK);
					finish();
				}else{
					Intent aIntent = getIntent();										
					aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForExportCertFail);	// 공용앱 결과값 NO
					setResult(RESULT_OK,aIntent);
					finish();
				}
			} else if (requestCode == mImportCertificateToYessign) {
				mResult = intent.getStringExtra("result");
				mCertificateDER = intent.getByteArrayExtra("cert");
				mKeyDER = intent.getByteArrayExtra("key");
				mKMCertificateDER = intent.getByteArrayExtra("kmcert");
				mKMKeyDER = intent.getByteArrayExtra("kmkey");
				// ErrorMessage is posted, not run at once, so this returns before the toast and
				// importCertificate below. A missing array counts as empty.
				if((mCertificateDER == null || mCertificateDER.length < 1) && (mKMCertificateDER == null || mKMCertificateDER.length < 1)){
					intent.putExtra("result", "11");
					ErrorMessage("인증서 가져오기에 실패하였습니다.", 0);
					return;
				}
				
				toastIntent("XecureSmart가 공용앱으로부터 인증서 가져오기(응답)", mResult, mCertificateDER, mKMCertificateDER);
				
				importCertificate();
				
				super.onActivityResult(requestCode, resultCode, intent);
			}
		} else {
			if(requestCode == mExportCertificateToYessign){
				setResult(RESULT_EXPORT_CERTIFICATE_FAIL);
			}else if(requestCode == mImportCertificateToYessign){
				Intent aIntent = getIntent();
				aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertFail);	// 저장 NO
				setResult(RESULT_OK,aIntent);
			}
			finish();
		}
	}
}
