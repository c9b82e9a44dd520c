/*
 * Runs a two-step certificate import screen. A worker thread first registers the VID from the
 * launching intent with a KSHsaNet session and shows the number it returns. When the user then
 * presses the top-right button, a second worker fetches the certificate and private key through
 * the same session, writes them to temporary files and imports them with CertMgr. Both workers
 * report only by posting integer codes to mHandler, which updates the screen or turns the code
 * into a result extra and ends the activity. The session in mHsa and the mCancelFlag set by the
 * back key or by cancelling the dialog are shared between the UI and the workers, while a
 * countdown timer limits the second step to mTotalTime.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvetra.ks.KSException;
import com.selvetra.ks.KSHsaNet;
import com.nortevia.sample.R;
import com.nortevia.xecure.XApplication;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.XSLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class XecureSmartCertMgrCopy extends Activity {
	public static final int mXecureSmartCertMgrCopyID = 72500;
	/**
	 * Intent extra key; its string value is passed to KSHsaNet as the VID when the number is
	 * requested.
	 */
	public static final String mVidKey = "vid_key"; 
	
    private ProgressDialog mProgressBarDialog;
    private ProgressBar mProgressBar;
    /**
     * Counts countdown ticks; each tick adds one, so with the default 180 s total and 1 s interval
     * it reaches the progress bar maximum of 180.
     */
    private int mProgressStatus = 0;
    
    /**
     * Created by the number-request worker and reused by the copy worker; it is closed in finish,
     * on back press and, once a number exists, on dialog cancel.
     */
    private KSHsaNet mHsa = null;
    private String mCnum = null;
    private TextView mTextview;
    private Handler mHandler;
    
    private RestTimeCountDownTimer mRestTimeCountDownTimer;
    private long mTotalTime = 180000;			// default 3 min(180sec)
    private long mCountDownInterval = 1000;		// default 1 sec
    /**
     * Set from the UI thread when the user cancels; workers check it only after their blocking
     * network call returns, so a cancel takes effect then rather than during the call.
     */
    private boolean mCancelFlag = false;
    /**
     * Becomes true only after a number was received; the OK button checks it so the copy step
     * cannot start without a number.
     */
    private boolean mCompleteGetCNum = false;
    
    private int mGetCNumResult = 0;
    private int mGetCertificateResult = 0;
    private Thread mCopyThread;
    
    /**
     * Message codes posted to mHandler by the workers and the timer; each one except the
     * number-created code is mapped to the TBrowser constant of the same name before the activity
     * ends.
     */
    private int mResultForImportCertOK = 2;
    private int mResultForImportCertFail = 3;
    private int mResultForImportCertCancel = 4;
    private int mResultForImportCertCopyFail = 5;
    private int mResultForImportCertCreateCNumOK = 6;
    private int mResultForImportCertCreateCNumFail = 7;
    private int mResultForImportCertWrongVID = 8;
    private int mResultForImportCertNotExistSDCard = 9;
    private int mResultForImportCertConnectionDone = 10;
    private int mResultForImportCertNetworkError = 11;
        
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy);
		
    	Button aOKButton = (Button)findViewById(R.id.top_right_button);
    	aOKButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			onOKButtonClick(v);
    		}
    	});
		
		// Runs on the main thread and is where worker results touch views or end the activity.
		// Every code except mResultForImportCertCreateCNumOK puts the matching TBrowser value
		// under "xecure_smart_result_key", returns RESULT_OK even for failures (so the outcome is
		// carried only by the extra), dismisses the dialog and calls finish. Codes not listed are
		// ignored.
		mHandler = new Handler() {
        	@Override
         	public void handleMessage(Message msg) {
        		Intent aIntent = getIntent();
        		if (msg.what == mResultForImportCertOK) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertOK);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertFail) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertFail);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertCancel) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertCancel);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}

        			finish();
        		} else if (msg.what == mResultForImportCertCopyFail) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertCopyFail);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertCreateCNumOK) {
        	    	mTextview = (TextView)findViewById(R.id.cnum);
        	    	mTextview.setText("인증번호 : " + mCnum);
        	    	
	    			if (mProgressBarDialog != null) {
	        			mProgressBarDialog.dismiss();
	    			}
        		} else if (msg.what == mResultForImportCertCreateCNumFail) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertCreateCNumFail);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertWrongVID) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertWrongVID);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertNotExistSDCard) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertNotExistSDCard);
        			setResult(RESULT_OK, aIntent);
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertConnectionDone) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertConnectionDone);
        			setResult(RESULT_OK, aIntent);	
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		} else if (msg.what == mResultForImportCertNetworkError) {
        			aIntent.putExtra("xecure_smart_result_key", TBrowser.mResultForImportCertNetworkError);
        			setResult(RESULT_OK, aIntent);	
        			if (mProgressBarDialog != null) {
            			mProgressBarDialog.dismiss();
        			}
        			
        			finish();
        		}        		
        	}
        };
		
		// Starts the number request as soon as the layout is set; mHandler has to exist first
		// because the worker posts to it.
		getCNum();
	}
	
	@Override
	public void finish() {
		super.finish();
		
		if (mHsa != null) {
			mHsa.close();
		}				
		if (mRestTimeCountDownTimer != null) {
			mRestTimeCountDownTimer.cancel();
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		if (mHsa != null) {
			mHsa.close();
		}
		
		if (mCopyThread != null && mCopyThread.isAlive()) {
			mCancelFlag = true;
			mRestTimeCountDownTimer.cancel();
			mCopyThread.interrupt();
		}
	}
	
	/**
	 * Handles the top-right button. Once a number exists, it reveals the remaining-time area and
	 * hides the button so the copy cannot start twice. It then sizes the progress bar in whole
	 * seconds (180000 / 1000 = 180) and starts the copy worker. Without a number, it posts the
	 * number-failure code, which ends the screen.
	 */
	private void onOKButtonClick(View v) {
		if (mCompleteGetCNum) {
			View aView = findViewById(R.id.rest_time_layout);
			aView.setVisibility(View.VISIBLE);
			
	    	Button aButton = (Button)findViewById(R.id.top_right_button);
	    	aButton.setVisibility(View.INVISIBLE);
			
			mRestTimeCountDownTimer = new RestTimeCountDownTimer(mTotalTime, mCountDownInterval);
			mProgressBar = (ProgressBar)findViewById(R.id.rest_time_progressbar);
			mProgressBar.setMax((int)(mTotalTime / 1000));
			mCopyThread = new Thread(new CopyRunnable());
			mCopyThread.start();
		} else {
			mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCreateCNumFail));	
		}
	}
	
	/**
	 * Shows a cancelable indeterminate dialog and starts the number worker. Cancelling while that
	 * worker is still waiting sets mCancelFlag and interrupts it; the worker posts the cancel code
	 * once its call returns.
	 */
	private void getCNum() {
		final Thread GetCNNumThread = new Thread(new GetCNNumRunnable());
		
		mProgressBarDialog = new ProgressDialog(this);
		mProgressBarDialog.setTitle(getString(R.string.xecure_smart_cert_mgr_copy_copying));
		mProgressBarDialog.setMessage("인증번호를 가져오는 중입니다.");
		mProgressBarDialog.setIndeterminate(true);
		mProgressBarDialog.setCancelable(true);
		mProgressBarDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mCnum != null) {
                	mHsa.close();
                }
                
                if (GetCNNumThread.isAlive() && mCompleteGetCNum == false) {
		            mCancelFlag = true;
		            GetCNNumThread.interrupt();
                }
            }
		});
		mProgressBarDialog.show();
		
		GetCNNumThread.start();
	}
	
    /**
     * Builds the session from the VID extra and calls putIdv. A return of 0 leads to getCnum and
     * the number-created code. A return of -211 maps to the wrong-VID code, -209 maps to the
     * connection-done code, and any other value maps to the network-error code. If a cancel was
     * flagged meanwhile, the result is dropped and the cancel code is posted instead.
     */
    private class GetCNNumRunnable implements Runnable {
		@Override
		public void run() {
            String aVid = null;
            Intent aIntent = getIntent();
            
            aVid = aIntent.getStringExtra(XecureSmartCertMgrCopy.mVidKey);
            
			mHsa = new KSHsaNet("203.0.113.10", 9500, "203.0.113.10", 9500, aVid);
			mGetCNumResult = mHsa.putIdv();
			
			XSLog.d(getClass().getName() + "::putIDV return value : " + mGetCNumResult);
			
			if (!mCancelFlag) {
				if (mGetCNumResult == 0) {
					try {
						mCnum = mHsa.getCnum();
						mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCreateCNumOK));
						
						mCompleteGetCNum = true;
					} catch (KSException e) {
						XSLog.e("KSException Error : " + e.getMessage());
						mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCreateCNumFail));
					}
				} else if (mGetCNumResult == -211) { 
        			mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertWrongVID));
        		} else if (mGetCNumResult == -209) {
        			mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertConnectionDone));
        		} else {
        			mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertNetworkError));
        		}
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertCancel));
			}
		}
    }
	
    /**
     * Starts the countdown, then blocks on getCertificateSofo. On success it writes the returned
     * certificate and key bytes to SignCert.der and SignPri.key under the app's files/temp
     * directory, because importCertificateWithDer takes file paths. It then imports them into the
     * SD-card location. The result code is collected in aMsg and posted at the end, except on a
     * directory-creation failure, which posts and returns early.
     */
    private class CopyRunnable implements Runnable {
        @Override
        public void run() {
        	mRestTimeCountDownTimer.start();
        	
        	File aTempDir = null;
        	File aTempUserCert = null;
        	File aTempUserKey = null;
        	FileOutputStream aCert = null;
        	FileOutputStream aKey = null;
        	String aCertPath = null;
        	String aKeyPath = null;
        	String aSofoPath = null;
        	Message aMsg = null;
        	
        	aSofoPath = XApplication.getContext().getFilesDir() + "/temp";
        	aCertPath = aSofoPath + "/SignCert.der";
        	aKeyPath = aSofoPath + "/SignPri.key";
        	
			mGetCertificateResult = mHsa.getCertificateSofo();
			
			if (!mCancelFlag) {
				if (mGetCertificateResult == 0) {
		            try {
		            	byte[] userCert = mHsa.getHsaCert();				
		            	byte[] userKey = mHsa.getHsaKey();
		            	int aResult = 0;
		            	
		            	// The temp directory is created only when missing; mkdir creates a single
		            	// level under the files directory, and a failure posts the copy-fail code
		            	// and returns.
		            	aTempDir = new File(aSofoPath);
		            	if (!aTempDir.exists()) {
		            		boolean aMkdirResult = false;		            		
		            		
		            		aMkdirResult = aTempDir.mkdir();
		            		
		            		XSLog.d(getClass().getName() + "::Make directory result : " + aMkdirResult);
		            		
		            		if (!aMkdirResult) {
		            			aMsg = mHandler.obtainMessage(mResultForImportCertCopyFail);
		            			mHandler.sendMessage(aMsg);
		            			return;
		            		}
		            	}		            	
	            		aTempUserCert = new File(aSofoPath, "SignCert.der");            		
	            		aTempUserKey = new File(aSofoPath, "SignPri.key");
	            		
	                    // 대상 파일을 쓰기 모드로 파일 스트림 만들기
	            		aCert = new FileOutputStream(aTempUserCert);
	            		// 대상 파일을 쓰기 모드로 파일 스트림 만들기
	            		aKey = new FileOutputStream(aTempUserKey);
	             		
	             		aCert.write(userCert);
	             		aKey.write(userKey);
	            		
	            		aResult = CertMgr.getInstance().importCertificateWithDer(XecureSmartCertMgr.mCERT_LOCATION_SDCARD, null, aCertPath, aKeyPath, null, null, 1);
	            		XSLog.d(getClass().getName() + "::importCert result : " + aResult);
	            		
	            		// An import return of 0 means success; any other value is reported as an
	            		// import failure.
	            		if (aResult == 0) {
	            			aMsg = mHandler.obtainMessage(mResultForImportCertOK);
	            		} else {
	            			aMsg = mHandler.obtainMessage(mResultForImportCertFail);
	            		}	           		
	            		
	            		// Temp files are removed after the import whatever its result; the
	            		// directory delete can succeed only once both files are gone.
	            		aTempUserCert.delete();
	            		aTempUserKey.delete();	            		
	            		aTempDir.delete();
		            } catch (IOException e){
		            	XSLog.e("Could not write file");		            	
		            	aMsg = mHandler.obtainMessage(mResultForImportCertCopyFail);
		            } finally {
		            	// Streams are closed on every path; a close failure replaces any earlier
		            	// result with the copy-fail code, even after a successful import.
		            	try {
		            		if (aCert != null) {
		            			aCert.close();
		            		}
		            		if (aKey != null) {
		            			aKey.close();
		            		}
		            	} catch (IOException ex) {		            		
		            		XSLog.e("Fail to close FileOutputStream.");
		            		aMsg = mHandler.obtainMessage(mResultForImportCertCopyFail);
		            	}
		            }
				} else {
					aMsg = mHandler.obtainMessage(mResultForImportCertCopyFail);
				}
	            
	            mHandler.sendMessage(aMsg);	   
             }		 
        }
    }
        /**
         * Limits the copy step. Each tick updates the remaining-time text and the progress bar,
         * and expiry posts the connection-done code, which ends the screen through mHandler.
         */
        private class RestTimeCountDownTimer extends CountDownTimer {
            public RestTimeCountDownTimer(long aStartTime, long aInterval) {
                super(aStartTime, aInterval);
            }

            @Override
            public void onFinish() {
            	mHandler.sendMessage(mHandler.obtainMessage(mResultForImportCertConnectionDone));
            }

            @Override
            public void onTick(long aCurrentSecond) {
            	TextView aTextView = (TextView)findViewById(R.id.rest_time_text);

            	String aRestTime = aTextView.getText().toString();
            	int aSecond = (int)(aCurrentSecond / 1000);
            	int aMinute = aSecond / 60;
            	
            	aSecond = aSecond % 60;
            	
            	aRestTime = "인증서를 가져오고 있는 중입니다.\n";
            	aRestTime += "남은 시간 : ";
            	if (aMinute != 0) {
            		aRestTime += aMinute + "분 ";
            		if (aSecond < 10) {
            			aRestTime += "0" + aSecond + "초";
            		} else {
            			aRestTime += aSecond + "초";
            		}
            	} else {
            		if (aSecond < 10) {
            			aRestTime += "0" + aSecond + "초";
            		} else {
            			aRestTime += aSecond + "초";
            		}
            	}
            	
            	aTextView.setText(aRestTime);
            	
           	
            	// Progress is a tick count, not computed from aCurrentSecond; with the 1 s
            	// interval each tick fills one of the 180 steps.
            	mProgressStatus += 1;
            	mProgressBar.setProgress(mProgressStatus);
            }
     }
}
