// Part of the stand-ins for the certificate relay (the KS relay service and the cert share
// service): one line-protocol connection to the relay stand-in KSRelayServer, used by the phone
// side clients (KSHsaNet, XCSCertShareClient) and by the PC side command (KSPcCommand).
package com.selvetra.ks.relay;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A connection to the relay. Lines are ASCII; binary data travels as Base64 words.
 * Answers are "OK ...", "CERT cert key", "DONE" or "ERR code"; a closed connection reads null.
 */
public class RelayLink implements Closeable {
	public static final int OK = 0;
	public static final int ERR_NETWORK = -201;
	public static final int ERR_PROTOCOL = -202;
	public static final int ERR_CONNECTION_CLOSED = -209;
	public static final int ERR_NO_SUCH_NUMBER = -210;
	public static final int ERR_WRONG_VID = -211;

	private final Socket mSocket;
	private final BufferedReader mReader;
	private final Writer mWriter;

	private RelayLink(Socket aSocket) throws IOException {
		mSocket = aSocket;
		mReader = new BufferedReader(new InputStreamReader(aSocket.getInputStream(), StandardCharsets.US_ASCII));
		mWriter = new OutputStreamWriter(aSocket.getOutputStream(), StandardCharsets.US_ASCII);
	}

	/**
	 * The relay address ("host:port") for a port that the calling code names: the value of the
	 * system property, else this machine (127.0.0.1) on that port. Named hosts are never used.
	 */
	public static String address(String aProperty, int aPort) {
		return System.getProperty(aProperty, "127.0.0.1:" + aPort);
	}

	/** Connects to the first of the addresses that answers; null when none does. */
	public static RelayLink open(String... aAddresses) {
		for (String aAddress : aAddresses) {
			int aColon = aAddress.lastIndexOf(':');
			Socket aSocket = new Socket();
			try {
				aSocket.connect(new InetSocketAddress(aAddress.substring(0, aColon),
						Integer.parseInt(aAddress.substring(aColon + 1))), 5000);
				return new RelayLink(aSocket);
			} catch (IOException | RuntimeException e) {
				try {
					aSocket.close();
				} catch (IOException ex) {
					// not connected
				}
			}
		}
		return null;
	}

	/** Sends a line and reads the answer (null when the connection was closed). */
	public String ask(String aLine) throws IOException {
		synchronized (mWriter) {
			mWriter.write(aLine + "\n");
			mWriter.flush();
		}
		return read();
	}

	public String read() throws IOException {
		return mReader.readLine();
	}

	/** The code of an answer: 0 for OK, CERT and DONE, the number of ERR, -209 for none. */
	public static int codeOf(String aAnswer) {
		if (aAnswer == null) {
			return ERR_CONNECTION_CLOSED;
		}
		if (aAnswer.startsWith("OK") || aAnswer.startsWith("CERT ") || aAnswer.equals("DONE")) {
			return OK;
		}
		try {
			return aAnswer.startsWith("ERR ") ? Integer.parseInt(aAnswer.substring(4).trim()) : ERR_PROTOCOL;
		} catch (NumberFormatException e) {
			return ERR_PROTOCOL;
		}
	}

	/** Ends the connection; a read waiting in another thread then fails. */
	@Override
	public void close() {
		try {
			mSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
