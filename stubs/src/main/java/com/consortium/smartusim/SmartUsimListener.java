// Stand-in for outside code: the listener of the consortium's smart USIM library (SmartUsim).
package com.consortium.smartusim;

/**
 * Hears what SmartUsim did: event 1 when the USIM certificate service is bound (or not), event 3
 * when the certificate app it installed has arrived. Result code 0 means success.
 */
public interface SmartUsimListener {
	public void onSmartUsimResult(int eventCode, SmartUsimResultCode smartUsimResultCode);
}
