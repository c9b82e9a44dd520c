/*
 * Hands a stored certificate and its keys back to a calling app, but only after checking that the
 * caller is on a trusted list. A button press first checks that the screen was started for a
 * result. It then queries the trusted list asynchronously and, on a match, opens the certificate
 * picker. The picker's answer arrives in onActivityResult, which starts a background thread that
 * reads the sign and KM certificates and keys for the picked entry and returns them in the result
 * intent. Every failure path ends in ErrorMessage, whose dialog returns the incoming intent with
 * result "11". All steps share mViewControlHandler, which must be created on the UI thread before
 * the export thread posts to it.
 */
package com.nortevia.xecure.yessign;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortevia.sample.R;
import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

public class ExportCertificateToYessign extends Activity {
	private ProgressDialog mProgressDialog;
	Handler mViewControlHandler;
	/**
	 * Static so that setCertificate, which takes no instance, can store the picked entry;
	 * exportCertificate reads it together with mMediaID.
	 */
	private static XDetailData mCertificateInfo = null;
	private static int mMediaID;
	
	/**
	 * The value the picker must put under mOperationResultKey for onActivityResult to start the
	 * export; any other value, or no extra at all, ends in the failure dialog.
	 */
	public static final int 	mResultForExportCertOK = 1;
	public static final String mOperationResultKey = "xecure_smart_result_key";
	
	private Thread mExportCertificateThread;	//인증서 다른 앱에서 사용하기 위한 스레드
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;
	/**
	 * The incoming request intent, checked against the trusted list and, on failure, returned to
	 * the caller with its result extra set to "11".
	 */
	private static Intent mIntent = null;
	private String progressDialogMessage = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export_certificate_to_yessign);
		XUtil.initializeXecureCoreConfig(getApplicationContext(), false);
		
		mIntent = getIntent();
		
		Button aExportButton = null;
		aExportButton = (Button) findViewById(R.id.top_right_button);
		aExportButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View pView) {
				// getCallingActivity is null when this screen was not started with
				// startActivityForResult, so no result could ever reach the caller.
				if( getCallingActivity() == null){
					// This call also creates mViewControlHandler, which ErrorMessage posts to.
					ShowProgressDialog(getString(R.string.message_fail_get_caller));
					ErrorMessage(getString(R.string.message_fail_get_caller));
					return;
				}
				
				verifyReceivedIntent(getCallingPackage());
			}
		});
	}
	private void startCertificateSelection() {
		// Posting through the handler made in ShowProgressDialog starts the picker on the main
		// thread, whatever thread the trusted-list callback runs on.
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent( ExportCertificateToYessign.this, SelectExportCertificateList.class );
				intent.putExtra("ChoiceAction", 2);
				startActivityForResult(intent, SelectExportCertificateList.mExportCertificateID);
			}
		});
	}
	private void ShowProgressDialog( String pProgressDialogMessage ) {
		// The handler is created here on the UI thread, so runnables posted from the export thread
		// run on the main thread. Every method that posts to it but ErrorMessage depends on this
		// having run first.
		mViewControlHandler = new Handler();
		// A dialog is shown only while none is showing. Later calls replace the handler but keep
		// a dialog still showing.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = ProgressDialog.show(this, "Waiting", pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}
	private void verifyReceivedIntent(String pCallingPackage) {
		final String fCallingPackageName = pCallingPackage;
		progressDialogMessage = "호출한 앱이 신뢰할수 있는 앱인지 검증하는 중 입니다.";
		ShowProgressDialog( progressDialogMessage );
		
		// The query is asynchronous; the progress dialog stays up until the listener dismisses it
		// on each of its three outcomes.
		YessignApplicationUtil.queryTrustedApplicationList(	getApplicationContext(), 
															ConnectToYessignApp.testConfiguration, 
															new YessignApplicationUtil.OnCompleteListener<byte[]>() {
																@Override
																public void onComplete(byte[] result, Exception exception) {
																	if(exception != null) {
																		if(mProgressDialog != null)
																			mProgressDialog.dismiss();
																		ErrorMessage(exception.getMessage());
																		return;
																	}
																	
																	// Matches the caller's package name and the incoming
																	// intent against the list bytes returned by the
																	// query.
																	boolean integrity = YessignApplicationUtil.checkReceivedIntent(	getApplicationContext(), 
																																	result, 
																																	fCallingPackageName,
																																	mIntent
																																	);
																	if( integrity == false ) {
																		if(mProgressDialog != null)
																			mProgressDialog.dismiss();
																		ErrorMessage( getString(R.string.message_not_registered_caller) );
																		return;
																	}else{
																		if(mProgressDialog != null)
																			mProgressDialog.dismiss();
																		startCertificateSelection();
																	}
																}
															} 
														);
	}
	
	/**
	 * Must be called before the picker's success result arrives, because exportCertificate
	 * dereferences mCertificateInfo; if it was not, the NullPointerException is caught and the
	 * failure dialog is shown.
	 */
	public static void setCertificate(XDetailData pCertificate, int pMediaID) {
		mCertificateInfo = pCertificate;
		mMediaID = pMediaID;
	}
	
	private void processReceivedIntent() {
		exportCertificate();
	}
	
	//인증서 보내기 공통
	protected void exportCertificate() {
		progressDialogMessage = "인증서를 공용앱으로 내보내는 중 입니다.";
		ShowProgressDialog( progressDialogMessage );
		
		// The work runs off the main thread, so dialogs and toasts go through mViewControlHandler.
		// The call just above has already set that handler on the UI thread, so ErrorMessage never
		// creates one on this thread.
		mExportCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				String subjectRdn;
				try {
					// index 2 of the detail data is the subject RDN
					subjectRdn = mCertificateInfo.getValue(2);
					
					mCertificateDER	= CoreWrapper.getExportRawSignCert(	mMediaID, subjectRdn);
					mKeyDER			= CoreWrapper.getExportRawSignKey	(mMediaID, subjectRdn);
					mKMCertificateDER= CoreWrapper.getExportRawKmCert	(mMediaID, subjectRdn);
					mKMKeyDER		= CoreWrapper.getExportRawKmKey		(mMediaID, subjectRdn);
					
					Intent intent = null;
					
					// Fails only when both certificates are empty: an empty sign certificate with
					// a non-empty KM one still exports. A null array throws here and is caught
					// below.
					if( mCertificateDER.length < 1 && mKMCertificateDER.length < 1 ) {
						ErrorMessage("인증서 내보내기에 실패하였습니다.");
						return;
					}
					
					toastIntent("공용앱이 XecureSmart로부터 인증서 가져오기(요청)", "00", mCertificateDER, mKMCertificateDER );
					
					Uri uri = Uri.parse("yessign-cert-gw://localhost/certget");
					intent = new Intent(Intent.ACTION_VIEW, uri);
					// "00" marks success and ErrorMessage sends "11"; both paths use RESULT_OK, so
					// the caller tells them apart only by this extra.
					intent.putExtra("result", "00");
					intent.putExtra("cert",		mCertificateDER);
					intent.putExtra("key",		mKeyDER);
					intent.putExtra("kmcert",	mKMCertificateDER);
					intent.putExtra("kmkey",	mKMKeyDER);
					
					if( mProgressDialog != null ) {
						mProgressDialog.dismiss();
					}
					
					YessignApplicationUtil.printIntent("BANK-RECV-REQ", mIntent);
					ExportCertificateToYessign.this.setResult(RESULT_OK, intent);
					ExportCertificateToYessign.this.finish();
				} catch (NullPointerException e) {
					ErrorMessage("인증서 내보내기에 실패하였습니다.");
				}
			}
		});
		mExportCertificateThread.start();
	}
	
	private void toastIntent(final String pMessage, final String pResult, final byte[] certificateDER, final byte[] kmCertificateDER) {
		mViewControlHandler.post(new Runnable() {
			@Override public void run() {
				try {
					StringBuilder builder = new StringBuilder();
					builder.append(pMessage);
					if( pResult != null ) {
						builder.append("\n").append("결과:").append(pResult);
					}
					
					// A sign certificate of one byte or less is treated as absent, and the KM
					// certificate's subject is shown instead.
					if( certificateDER != null && certificateDER.length > 1 ) {
						builder.append("\n").append("서명용인증서:").append( YessignApplicationUtil.getCertSubjectDn(certificateDER) );
					}else{
						builder.append("\n").append("서명용인증서:").append( YessignApplicationUtil.getCertSubjectDn(kmCertificateDER) );
					}
					Toast.makeText(ExportCertificateToYessign.this, builder.toString(), Toast.LENGTH_LONG).show();
				} catch (NullPointerException e) {
					 XSLog.e(e.getMessage());
				}
			}
		});
	}
	
	private void ErrorMessage(final String pMessage) {
		// A recreated screen gets the certificate list's answer before any handler exists.
		if (mViewControlHandler == null) {
			mViewControlHandler = new Handler();
		}
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(ExportCertificateToYessign.this)
						.setMessage( pMessage)
						.setPositiveButton(
							"확인",
							new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog, int which) {
									// The failure answer reuses the incoming intent with its
									// result extra set, instead of building a new one.
									mIntent.putExtra("result", "11");
									YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
									
									if( mProgressDialog != null ) {
										mProgressDialog.dismiss();
									}
									ExportCertificateToYessign.this.setResult(RESULT_OK, mIntent);
									ExportCertificateToYessign.this.finish();
								}
							}
						).show();
				} catch (NullPointerException e) {
					XSLog.e(e.getMessage());
				}
			}
		});
	}
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// requestCode and resultCode are both ignored, so only the extra decides. For example, a
		// picker that returns no data leaves -1, which is not 1, so the failure dialog follows.
		int resultFromThat = -1;
		
		if( data != null ) {
			resultFromThat = data.getIntExtra(mOperationResultKey, -1);
		}
		
		if( resultFromThat == mResultForExportCertOK ) {
			processReceivedIntent();
		}else{
			ErrorMessage("인증서 내보내기에 실패하였습니다.");
		}
		
	}
}
