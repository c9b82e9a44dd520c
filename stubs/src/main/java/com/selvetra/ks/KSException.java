// Stand-in for the KS relay client library's exception (com.selvetra.ks, outside code).
package com.selvetra.ks;

/**
 * Failure of a KS relay call.
 */
public class KSException extends Exception {
	private static final long serialVersionUID = 1L;

	public KSException(String aMessage) {
		super(aMessage);
	}
}
