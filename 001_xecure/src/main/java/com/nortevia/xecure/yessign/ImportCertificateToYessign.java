/*
 * Receives certificate and private-key bytes from a calling app and imports them into local
 * certificate storage. A button tap checks the caller against a trusted-application list that is
 * fetched asynchronously. If the caller passes, the activity reads the key material from the
 * request extras and writes it to temporary files on a background thread. It then passes those
 * file paths to CertMgr.importCert and deletes the files. Static fields carry the byte arrays and
 * the reply intent between these steps. Every outcome is reported through mViewControlHandler,
 * which ends the activity with a "result" extra of "00" for success or "11" for failure.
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
import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecure.util.XUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImportCertificateToYessign extends Activity {

	/**
	 * Filled by processReceivedIntent and read by the import thread; being static, these values
	 * outlive the activity instance that set them.
	 */
	private static byte[] mCertificateDER = null;
	private static byte[] mKeyDER = null;
	private static byte[] mKMCertificateDER = null;
	private static byte[] mKMKeyDER = null;
	/**
	 * Result extra from the incoming request; it is only shown in the success toast.
	 */
	private static String mResult;
	
	/**
	 * Storage location passed to importCert, chosen from EnvironmentConfig just before the import.
	 */
	private static int 		mMediaID;
	
	private Thread mImportCertificateThread;

	private ProgressDialog mProgressDialog;
	private String aProgressDialogMessage = "";
	
	/**
	 * ErrorMessage and toastIntent post through this handler, so it must be non-null before either
	 * runs; ShowProgressDialog or the missing-caller branch creates it.
	 */
	Handler mViewControlHandler;
	
	/**
	 * Intent handed to setResult: first the incoming request, then a fresh certpush intent once
	 * the payload is accepted.
	 */
	private static Intent mIntent = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_certificate_to_yessign);

		XUtil.initializeXecureCoreConfig(getApplicationContext(), false);

		Button aImportButton = null;

		aImportButton = (Button) findViewById(R.id.top_right_button);
		aImportButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View pView) {
				// No calling activity means the caller used startActivity instead of
				// startActivityForResult, so there is no package to verify. The handler is created
				// here because ShowProgressDialog, which normally creates it, has not run.
				if (getCallingActivity() == null) {
					if (mViewControlHandler == null) {
						mViewControlHandler = new Handler();
					}
					mIntent = getIntent();
					ErrorMessage(getString(R.string.message_fail_get_caller));
					return;
				}

				verifyReceivedIntent(getCallingPackage(), getIntent());
			}
		});
		
	}
	
	/**
	 * The progress dialog is dismissed on each of the callback's three exits before it reports an
	 * error or moves on.
	 */
	private void verifyReceivedIntent(final String callingPackageName, Intent intent) {
		final String fCallingPackageName = callingPackageName;
		mIntent = intent;

		aProgressDialogMessage = "인증서를 저장하는 중 입니다.";

		ShowProgressDialog(aProgressDialogMessage);

		YessignApplicationUtil.queryTrustedApplicationList(getApplicationContext(), ConnectToYessignApp.testConfiguration,
				new YessignApplicationUtil.OnCompleteListener<byte[]>() {
					@Override
					public void onComplete(byte[] result, Exception exception) {
						if (exception != null) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							ErrorMessage(exception.getMessage());
							return;
						}
						
						// Checks the caller's package and intent against the list bytes; if this
						// returns false, the not-registered message is shown and nothing is
						// imported.
						boolean integrity = YessignApplicationUtil.checkReceivedIntent(
								getApplicationContext(), result, fCallingPackageName,
								mIntent);

						if (!integrity) {
							if (mProgressDialog != null) {
								mProgressDialog.dismiss();
							}

							ErrorMessage(getString(R.string.message_not_registered_caller));
							return;
						}

						if (mProgressDialog != null) {
							mProgressDialog.dismiss();
						}

						processReceivedIntent(mIntent);
					}
				});
	}

	/**
	 * The request is rejected only when both the signing and KM certificates are null or empty;
	 * whether the matching keys are present is checked later, in importCertificate.
	 */
	private void processReceivedIntent(Intent intent) {
		YessignApplicationUtil.printIntent("BANK-RECV-REQ", intent);

		mCertificateDER = intent.getByteArrayExtra("cert");
		mKeyDER = intent.getByteArrayExtra("key");
		mKMCertificateDER = intent.getByteArrayExtra("kmcert");
		mKMKeyDER = intent.getByteArrayExtra("kmkey");
		mResult = intent.getStringExtra("result");

		if ((mCertificateDER == null || mCertificateDER.length < 1)
				&& (mKMCertificateDER == null || mKMCertificateDER.length < 1)) {
			ErrorMessage("인증서 저장에 실패하였습니다.");
			return;
		}

		// The reply carries only this action, the URI and a later "result" extra; none of the
		// request's extras are echoed back.
		mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("yessign-cert-gw://localhost/certpush"));
		importCertificate();
	}

	/**
	 * The handler is replaced on every call, but the dialog is created once per instance and
	 * cannot be cancelled by back or by touching outside it.
	 */
	private void ShowProgressDialog(String pProgressDialogMessage) {
		mViewControlHandler = new Handler();

		if (mProgressDialog == null) {
			mProgressDialog = ProgressDialog.show(this, "Waiting",
					pProgressDialogMessage, true, false);
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
	}

	protected void importCertificate() {
		// File writes and the import run off the UI thread, so any failure must go through
		// ErrorMessage, which posts to the handler.
		mImportCertificateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					File aTempDir = null;
					File aTempUserCert = null;
					File aTempUserKey = null;
					File aTempUserKmCert = null;
					File aTempUserKmKey = null;

					FileOutputStream aCert = null;
					FileOutputStream aKey = null;
					FileOutputStream aKMCert = null;
					FileOutputStream aKMKey = null;
					String aCertPath = null;
					String aKeyPath = null;
					String aKmCertPath = null;
					String aKmKeyPath = null;
					String aSofoPath = null;

					// The string paths go to importCert, and File objects built from the same
					// directory and names are used for writing, so both sets of names must be kept
					// in sync.
					aSofoPath = XApplication.getContext().getFilesDir() + "/temp";

					// Initialize.
					aCertPath = aSofoPath + "/SignCert.der";
					aKeyPath = aSofoPath + "/SignPri.key";
					aKmCertPath = aSofoPath + "/KmSignCert.der";
					aKmKeyPath = aSofoPath + "/KmSignPri.key";

					// At least one complete certificate/key pair is required; for example, cert
					// and key with a null kmkey writes and imports only the signing pair.
					if (mCertificateDER != null && mKeyDER != null
							|| mKMCertificateDER != null && mKMKeyDER != null) {
						try {
							int aResult = -1;

							aTempDir = new File(aSofoPath);

							if (!aTempDir.exists()) {
								boolean aMkdirResult = false;

								// mkdir creates only the last path component, so the app files
								// directory itself must already exist.
								aMkdirResult = aTempDir.mkdir();

								XSLog.d(getClass().getName() + "::Make directory result : " + aMkdirResult);

								if (!aMkdirResult) {
									ErrorMessage("인증서 저장에 실패하였습니다.");
									return;
								}
							}

							if (mCertificateDER != null && mKeyDER != null) {
								aTempUserCert = new File(aSofoPath, "SignCert.der");
								aTempUserKey = new File(aSofoPath, "SignPri.key");
								
								aCert = new FileOutputStream(aTempUserCert);
								aKey = new FileOutputStream(aTempUserKey);
								
								aCert.write(mCertificateDER);
								aKey.write(mKeyDER);
							}

							if (mKMCertificateDER != null && mKMKeyDER != null) {
								aTempUserKmCert = new File(aSofoPath, "KmSignCert.der");
								aTempUserKmKey = new File(aSofoPath, "KmSignPri.key");
								
								aKMCert = new FileOutputStream(aTempUserKmCert);
								aKMKey = new FileOutputStream(aTempUserKmKey);

								aKMCert.write(mKMCertificateDER);
								aKMKey.write(mKMKeyDER);
							}

							// SD-card-only configuration sends the import to the SD card location;
							// otherwise it goes to app data.
							if (EnvironmentConfig.mSDCardOnlyUse) {
								mMediaID = XecureSmartCertMgr.mCERT_LOCATION_SDCARD;
							} else {
								mMediaID = XecureSmartCertMgr.mCERT_LOCATION_APPDATA;
							}

							
							// When a KM pair is present, both pairs go to importCert in one call.
							// Otherwise only the signing pair's paths are passed. A KM pair without
							// a signing certificate is not imported and leaves the failure result.
							if(mKMCertificateDER != null && mKMKeyDER != null) {
								if(mCertificateDER != null && mKMCertificateDER != null) {
									aResult = CertMgr.getInstance().importCert(mMediaID, null, null, null, aCertPath, aKeyPath, aKmCertPath, aKmKeyPath);

									aTempUserCert.delete();
									aTempUserKey.delete();

									aTempUserKmCert.delete();
									aTempUserKmKey.delete();

									aTempDir.delete();
								}
							} else {
								aResult = CertMgr.getInstance().importCert(mMediaID, null, null, null, aCertPath, aKeyPath, null, null);

								aTempUserCert.delete();
								aTempUserKey.delete();

								aTempDir.delete();
							}

							// Only -1 counts as failure; aResult also stays -1 when a KM pair is
							// present without a signing certificate.
							if (aResult == -1) {
								ErrorMessage("인증서 저장에 실패하였습니다.");
							} else {
								// "00" is the success code; failure replies use "11" and the same
								// RESULT_OK, so the caller must read the extra to tell them apart.
								mIntent.putExtra("result", "00");

								YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
								
								toastIntent("공용앱이 XecureSmart로 인증서 내보내기(요청)", mResult, mCertificateDER,
										mKMCertificateDER);

								if (mProgressDialog != null) {
									mProgressDialog.dismiss();
								}

								setResult(RESULT_OK, mIntent);
								finish();
							}
						} catch (FileNotFoundException e) {
							ErrorMessage("인증서 저장에 실패하였습니다.");
						} catch (IOException e) {
							ErrorMessage("인증서 저장에 실패하였습니다.");
						} finally {
							// Closing happens after importCert has already run, and any close
							// error also triggers the failure dialog.
							try {
								if (aCert != null) {
									aCert.close();
								}
								if (aKey != null) {
									aKey.close();
								}
								if (aKMCert != null) {
									aKMCert.close();
								}
								if (aKMKey != null) {
									aKMKey.close();
								}
							} catch (IOException e) {
								ErrorMessage("인증서 저장에 실패하였습니다.");
							}
						}
					} else {
						ErrorMessage("인증서 저장에 실패하였습니다.");
					}
				} catch (NullPointerException e) {
					ErrorMessage("인증서 저장에 실패하였습니다.");
				}
			}
		});

		mImportCertificateThread.start();
	}

	/**
	 * The dialog's OK button writes "11" into mIntent, dismisses the progress dialog and finishes;
	 * a NullPointerException while building the dialog is only logged.
	 */
	private void ErrorMessage(final String pMessage) {
		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					new AlertDialog.Builder(ImportCertificateToYessign.this)
							.setMessage(pMessage)
							.setPositiveButton("확인",
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											mIntent.putExtra("result", "11");
											YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);
											
											if (mProgressDialog != null) {
												mProgressDialog.dismiss();
											}
											
											setResult(RESULT_OK, mIntent);
											finish();
										}
									}).show();
				} catch (NullPointerException e) {
					XSLog.e(e.getMessage());
				}
			}
		});
	}

	/**
	 * The toast text holds the message, the result when non-null, and a subject DN taken from the
	 * signing certificate when it is longer than one byte, otherwise from the KM certificate.
	 */
	private void toastIntent(final String pMessage, final String pResult,
			final byte[] pCertificateDER, final byte[] pKMCertificateDER) {

		mViewControlHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					StringBuilder builder = new StringBuilder();

					builder.append(pMessage);

					if (pResult != null) {
						builder.append("\n").append("결과:").append(pResult);
					}

					if (pCertificateDER != null && pCertificateDER.length > 1) {
						builder.append("\n")
								.append("서명용인증서:")
								.append(YessignApplicationUtil.getCertSubjectDn(pCertificateDER));
					} else {
						builder.append("\n")
								.append("서명용인증서:")
								.append(YessignApplicationUtil.getCertSubjectDn(pKMCertificateDER));
					}

					Toast.makeText(ImportCertificateToYessign.this, builder.toString(), Toast.LENGTH_LONG)
							.show();
				} catch (NullPointerException e) {
					XSLog.e(e.getMessage());
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// Without a reply intent the activity finishes without calling setResult, so the caller
		// receives the default cancelled result.
		if(mIntent != null) {
			mIntent.putExtra("result", "11");
			YessignApplicationUtil.printIntent("BANK-SEND-RESP", mIntent);

			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			setResult(RESULT_OK, mIntent);
		}
		
		finish();
	}
}
