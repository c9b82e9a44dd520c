// Stand-in for the KS relay client library (com.selvetra.ks.KSHsaNet, outside code), speaking to
// the relay stand-in com.selvetra.ks.relay.KSRelayServer. The hosts the app names are never
// contacted: the system property "ks.relay" ("host:port") says where the relay is, and without it
// the relay is looked for on this machine (127.0.0.1) at the named port.
package com.selvetra.ks;

import com.selvetra.ks.relay.RelayLink;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Phone side of a certificate copy from a PC: registers with a VID and gets a number, then waits
 * until the PC side pushes a certificate and its key for that number.
 */
public class KSHsaNet {
	private final String[] mAddresses;
	private final String mVid;
	private volatile RelayLink mLink;
	private String mCnum;
	private byte[] mCert;
	private byte[] mKey;

	public KSHsaNet(String aHost, int aPort, String aSecondHost, int aSecondPort, String aVid) {
		mAddresses = new String[] { RelayLink.address("ks.relay", aPort), RelayLink.address("ks.relay", aSecondPort) };
		mVid = aVid;
	}

	/**
	 * Registers with the VID (none: the simple copy). 0 with a number issued, -211 a VID the relay
	 * does not know, -209 the relay closed the connection, -201 no relay reached.
	 */
	public int putIdv() {
		RelayLink aLink = RelayLink.open(mAddresses);
		if (aLink == null) {
			return RelayLink.ERR_NETWORK;
		}
		mLink = aLink;
		String aLine = "RECV";
		if (mVid != null) {
			aLine += " " + Base64.getEncoder().encodeToString(mVid.getBytes(StandardCharsets.UTF_8));
		}
		try {
			String aAnswer = aLink.ask(aLine);
			int aCode = RelayLink.codeOf(aAnswer);
			if (aCode == RelayLink.OK) {
				mCnum = aAnswer.substring(2).trim();
			}
			return aCode;
		} catch (IOException e) {
			return RelayLink.ERR_CONNECTION_CLOSED;
		}
	}

	public String getCnum() throws KSException {
		if (mCnum == null || mCnum.length() == 0) {
			throw new KSException("no number issued");
		}
		return mCnum;
	}

	/** Waits until the PC side pushed the certificate and key; 0 when they arrived. */
	public int getCertificateSofo() {
		if (mLink == null) {
			return RelayLink.ERR_CONNECTION_CLOSED;
		}
		try {
			String aAnswer = mLink.read();
			int aCode = RelayLink.codeOf(aAnswer);
			if (aCode == RelayLink.OK) {
				String[] aParts = aAnswer.split(" ");
				if (aParts.length != 3) {
					return RelayLink.ERR_PROTOCOL;
				}
				mCert = Base64.getDecoder().decode(aParts[1]);
				mKey = Base64.getDecoder().decode(aParts[2]);
			}
			return aCode;
		} catch (IOException e) {
			return RelayLink.ERR_CONNECTION_CLOSED;
		} catch (IllegalArgumentException e) {
			return RelayLink.ERR_PROTOCOL;
		}
	}

	public byte[] getHsaCert() {
		return mCert;
	}

	public byte[] getHsaKey() {
		return mKey;
	}

	/** Ends the connection; a call waiting in another thread then returns -209. */
	public void close() {
		RelayLink aLink = mLink;
		if (aLink != null) {
			aLink.close();
		}
	}
}
