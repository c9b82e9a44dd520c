package com.soltato.usim.smartcert3rd.client;

import com.soltato.usim.smartcert3rd.SmartCertResult;

/**
 * Told by the library when the USIM certificate service is bound (or could not be) and when the
 * certificate app that SmartUsimInstallFunc installs has arrived. Result code 0 means success.
 */
public interface SmartCertListener {
	public void onSmartCertBind(SmartCertResult result);

	public void onSmartCertIntalled(SmartCertResult result);
}
