// Stand-in for the PC side of the certificate relay (the PC program a user runs to copy a
// certificate to the phone, or to take one the phone sends). It talks to the relay stand-in
// KSRelayServer at the address of the system property "ks.relay" (default 127.0.0.1:9500).
package com.selvetra.ks.relay;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

/**
 * KSPcCommand push NUMBER CERT_FILE KEY_FILE: sends a certificate and its key to the phone that
 * shows NUMBER. KSPcCommand fetch NUMBER DIR: takes the certificate the phone offers under NUMBER
 * and writes DIR/signCert.der and DIR/signPri.key.
 */
public class KSPcCommand {
	/** Runs one command; 0 when done, else the relay's error code (or 1 for bad arguments). */
	public static int run(String... aArgs) throws IOException {
		boolean aPush = aArgs.length == 4 && aArgs[0].equals("push");
		if (!aPush && !(aArgs.length == 3 && aArgs[0].equals("fetch"))) {
			System.err.println("usage: push NUMBER CERT_FILE KEY_FILE | fetch NUMBER DIR");
			return 1;
		}
		RelayLink aLink = RelayLink.open(RelayLink.address("ks.relay", KSRelayServer.DEFAULT_PORT));
		if (aLink == null) {
			System.err.println("relay not reachable");
			return RelayLink.ERR_NETWORK;
		}
		try {
			Base64.Encoder aEncoder = Base64.getEncoder();
			String aAnswer;
			if (aPush) {
				aAnswer = aLink.ask("PUSH " + aArgs[1] + " "
						+ aEncoder.encodeToString(Files.readAllBytes(new File(aArgs[2]).toPath())) + " "
						+ aEncoder.encodeToString(Files.readAllBytes(new File(aArgs[3]).toPath())));
			} else {
				aAnswer = aLink.ask("FETCH " + aArgs[1]);
			}
			int aCode = RelayLink.codeOf(aAnswer);
			if (aCode == RelayLink.OK && !aPush) {
				String[] aParts = aAnswer.split(" ");
				File aDir = new File(aArgs[2]);
				aDir.mkdirs();
				Files.write(new File(aDir, "signCert.der").toPath(), Base64.getDecoder().decode(aParts[1]));
				Files.write(new File(aDir, "signPri.key").toPath(), Base64.getDecoder().decode(aParts[2]));
			}
			System.out.println(aCode == RelayLink.OK ? "done" : "relay error " + aCode);
			return aCode;
		} finally {
			aLink.close();
		}
	}

	public static void main(String[] aArgs) throws IOException {
		System.exit(run(aArgs) == 0 ? 0 : 1);
	}
}
