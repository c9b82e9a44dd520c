/*
 * Runs a certificate import from a PC as one background job. onCreate starts a worker thread that
 * runs importCert. That job gets a number, shows it through runOnUiThread, and blocks while it
 * waits for the PC. It then writes the received certificate and key to temporary files, imports
 * them into CertMgr's store, and ends through finishWithResult. onBackPressed shares mClient and
 * the volatile mCancelFlag with the worker. The worker checks the flag after each blocking step,
 * so that a cancelled import sets no result of its own.
 */
package com.nortevia.xecure.certshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortevia.sample.R;
import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XSLog;
import com.nortevia.xecurecertshare.client.XCSCertShareClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a certificate from a PC through cert share: shows the number the cert share service
 * issued, waits until the PC sends a certificate and its key for it, and stores them. Results
 * under "xecure_smart_result_key": 32 stored, 33 failed, 34 no number issued; back cancels.
 */
public class ImportCertWithCertShare extends Activity {
	public static final int mResultForImportCertByXCSOK = 32;
	public static final int mResultForImportCertByXCSFail = 33;
	public static final int mResultForImportCertByXCSCreateCNumFail = 34;
	
	private XCSCertShareClient mClient = new XCSCertShareClient();
	/**
	 * Written on the UI thread by onBackPressed and read on the worker thread, hence volatile.
	 */
	private volatile boolean mCancelFlag = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_copy);
		findViewById(R.id.top_right_button).setVisibility(View.INVISIBLE);
		
		// issueImportNumber and waitForPeer block, so they run off the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				importCert();
			}
		}).start();
	}
	
	private void importCert() {
		final String aNumber = mClient.issueImportNumber();
		if (aNumber == null) {
			finishWithResult(mResultForImportCertByXCSCreateCNumFail);
			return;
		}
		// Back was pressed while the number was being issued; the activity is already leaving, so
		// nothing is shown and no result is set.
		if (mCancelFlag) {
			mClient.close();
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView aTextView = (TextView)findViewById(R.id.cnum);
				aTextView.setText(getString(R.string.certshare_cnum, aNumber));
			}
		});
		
		int aResult = mClient.waitForPeer();
		mClient.close();
		// A set flag means back already ended the activity; returning here avoids a second finish.
		if (mCancelFlag) {
			return;
		}
		if (aResult != 0) {
			XSLog.e(getClass().getName() + "::cert share wait result : " + aResult);
			finishWithResult(mResultForImportCertByXCSFail);
			return;
		}
		
		File aTempDir = new File(getFilesDir(), "temp_certshare");
		File aCertFile = new File(aTempDir, "signCert.der");
		File aKeyFile = new File(aTempDir, "signPri.key");
		// Stays -1 when writing a temporary file fails, which gives result 33.
		int aImportResult = -1;
		try {
			aTempDir.mkdirs();
			writeFile(aCertFile, mClient.getCertificate());
			writeFile(aKeyFile, mClient.getPrivateKey());
			// Media 1401 is the app files' NPKI folder and 101 is external storage, as in
			// CertMgr.getMediaDir. Overwrite 1 replaces a stored certificate of the same subject,
			// and no KM pair is passed.
			int aMediaID = EnvironmentConfig.mAppDataOnlyUse ? 1401 : 101;
			aImportResult = CertMgr.getInstance().importCertificateWithDer(aMediaID, null, aCertFile.getPath(), aKeyFile.getPath(), null, null, 1);
		} catch (IOException e) {
			XSLog.e("Could not write file");
		}
		// The temporary copies go whatever the import gave.
		aCertFile.delete();
		aKeyFile.delete();
		aTempDir.delete();
		
		finishWithResult(aImportResult == 0 ? mResultForImportCertByXCSOK : mResultForImportCertByXCSFail);
	}
	
	private static void writeFile(File aFile, byte[] aData) throws IOException {
		FileOutputStream aOut = new FileOutputStream(aFile);
		try {
			aOut.write(aData);
		} finally {
			aOut.close();
		}
	}
	
	/**
	 * Called from the worker thread, so the result and finish are posted to the UI thread. The
	 * outcome travels only in the extra, and the code is always RESULT_OK.
	 */
	private void finishWithResult(final int aResult) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent aIntent = getIntent();
				aIntent.putExtra("xecure_smart_result_key", aResult);
				setResult(RESULT_OK, aIntent);
				finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// The flag is set before close, so the worker sees it once its blocking call returns.
		mCancelFlag = true;
		mClient.close();
		super.onBackPressed();
	}
}
