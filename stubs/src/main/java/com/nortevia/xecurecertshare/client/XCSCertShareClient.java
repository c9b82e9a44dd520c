// Stand-in for the client of the maker's cert share library (com.nortevia.xecurecertshare.client,
// native code in the product), which passes a certificate between the phone and a PC. It talks to
// the relay stand-in com.selvetra.ks.relay.KSRelayServer at the address of the system property
// "xcs.relay" ("host:port"; default 127.0.0.1:9500, this machine).
package com.nortevia.xecurecertshare.client;

import com.selvetra.ks.relay.KSRelayServer;
import com.selvetra.ks.relay.RelayLink;

import java.io.IOException;
import java.util.Base64;

/**
 * One share: offer a certificate (issueExportNumber) or ask for one (issueImportNumber), show the
 * number to the user, then waitForPeer until the PC took it or sent one.
 */
public class XCSCertShareClient {
	private volatile RelayLink mLink;
	private byte[] mCert;
	private byte[] mKey;

	/** Offers the certificate and key; the number the PC must give, or null on failure. */
	public String issueExportNumber(byte[] aCert, byte[] aKey) {
		Base64.Encoder aEncoder = Base64.getEncoder();
		return issue("SEND " + aEncoder.encodeToString(aCert) + " " + aEncoder.encodeToString(aKey));
	}

	/** Asks to receive a certificate; the number the PC must give, or null on failure. */
	public String issueImportNumber() {
		return issue("RECV");
	}

	private String issue(String aLine) {
		mLink = RelayLink.open(RelayLink.address("xcs.relay", KSRelayServer.DEFAULT_PORT));
		if (mLink == null) {
			return null;
		}
		try {
			String aAnswer = mLink.ask(aLine);
			return RelayLink.codeOf(aAnswer) == RelayLink.OK ? aAnswer.substring(2).trim() : null;
		} catch (IOException e) {
			return null;
		}
	}

	/** Waits until the PC took the offered certificate, or sent one; 0 then, else an error code. */
	public int waitForPeer() {
		try {
			String aAnswer = mLink.read();
			int aCode = RelayLink.codeOf(aAnswer);
			if (aCode == RelayLink.OK && aAnswer.startsWith("CERT ")) {
				String[] aParts = aAnswer.split(" ");
				mCert = Base64.getDecoder().decode(aParts[1]);
				mKey = Base64.getDecoder().decode(aParts[2]);
			}
			return aCode;
		} catch (IOException | RuntimeException e) {
			return RelayLink.ERR_CONNECTION_CLOSED;
		}
	}

	/** The certificate the PC sent (DER). */
	public byte[] getCertificate() {
		return mCert;
	}

	/** The key the PC sent (as stored: encrypted under the certificate's password). */
	public byte[] getPrivateKey() {
		return mKey;
	}

	/** Ends the share; a wait in another thread then returns an error. */
	public void close() {
		RelayLink aLink = mLink;
		if (aLink != null) {
			aLink.close();
		}
	}
}
