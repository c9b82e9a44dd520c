package com.soltato.usim.smartcert3rd.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.soltato.usim.smartcert3rd.SmartCertResult;

/**
 * Waits for the app that SmartUsimInstallFunc started installing: when a package is added, the
 * listener hears onSmartCertIntalled with code 0, once.
 */
public class SmartCertInstalledListener {

	public void setUSimInstallCallback(final SmartCertListener listener, Context context) {
		final Context aContext = context.getApplicationContext();
		IntentFilter aFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		aFilter.addDataScheme("package");

		aContext.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				aContext.unregisterReceiver(this);
				listener.onSmartCertIntalled(new SmartCertResult(intent.getData().getSchemeSpecificPart(), 0));
			}
		}, aFilter);
	}
}
