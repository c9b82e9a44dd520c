// Stand-in for the certificate relay server that the KS relay client (KSHsaNet) and the cert
// share library (XCSCertShareClient) use to pass a certificate between a PC and the phone. It
// listens on this machine only (127.0.0.1). Start: KSRelayServer [port [vid ...]].
package com.selvetra.ks.relay;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The relay. A phone opens a session and gets an 8-digit number for it:
 * "RECV [vid]" (waits for a certificate; the Base64 VID, when given, must be one the relay knows,
 * else "ERR -211") or "SEND cert key" (offers one). A PC then uses the number on its own
 * connection: "PUSH number cert key" hands a certificate to a waiting phone ("CERT cert key" on
 * the phone's connection), "FETCH number" takes the one a phone offers (the phone gets "DONE").
 * When the sessions are full, the relay closes a new session's connection without an answer.
 */
public class KSRelayServer implements Closeable {
	public static final int DEFAULT_PORT = 9500;

	private final ServerSocket mServerSocket;
	private final int mMaxSessions;
	private final Set<String> mVids;
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final SecureRandom mRandom = new SecureRandom();

	private static class Session {
		Socket mSocket;
		Writer mWriter;
		String mOffer;
	}

	/** Listens on 127.0.0.1 at the port (0: any free one) and serves on daemon threads. */
	public KSRelayServer(int aPort, int aMaxSessions, Collection<String> aVids) throws IOException {
		mServerSocket = new ServerSocket(aPort, 50, InetAddress.getLoopbackAddress());
		mMaxSessions = aMaxSessions;
		mVids = new HashSet<String>(aVids);
		Thread aThread = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "ks-relay");
		aThread.setDaemon(true);
		aThread.start();
	}

	public int getPort() {
		return mServerSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		mServerSocket.close();
		synchronized (mSessions) {
			for (Session aSession : mSessions.values()) {
				aSession.mSocket.close();
			}
			mSessions.clear();
		}
	}

	private void acceptLoop() {
		while (!mServerSocket.isClosed()) {
			try {
				final Socket aSocket = mServerSocket.accept();
				Thread aThread = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(aSocket);
					}
				}, "ks-relay-client");
				aThread.setDaemon(true);
				aThread.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void serve(Socket aSocket) {
		try {
			BufferedReader aReader = new BufferedReader(new InputStreamReader(aSocket.getInputStream(), StandardCharsets.US_ASCII));
			Writer aWriter = new OutputStreamWriter(aSocket.getOutputStream(), StandardCharsets.US_ASCII);
			String aLine = aReader.readLine();
			String[] aParts = aLine == null ? new String[] { "" } : aLine.split(" ");
			String aAnswer;
			if (aParts[0].equals("RECV") && aParts.length <= 2) {
				if (aParts.length == 2 && !mVids.contains(decode(aParts[1]))) {
					aAnswer = "ERR " + RelayLink.ERR_WRONG_VID;
				} else {
					holdSession(aSocket, aReader, aWriter, null);
					return;
				}
			} else if (aParts[0].equals("SEND") && aParts.length == 3) {
				holdSession(aSocket, aReader, aWriter, aParts[1] + " " + aParts[2]);
				return;
			} else if (aParts[0].equals("PUSH") && aParts.length == 4) {
				aAnswer = push(aParts[1], aParts[2] + " " + aParts[3]);
			} else if (aParts[0].equals("FETCH") && aParts.length == 2) {
				aAnswer = fetch(aParts[1]);
			} else {
				aAnswer = "ERR " + RelayLink.ERR_PROTOCOL;
			}
			send(aWriter, aAnswer);
		} catch (IOException e) {
			// the peer went away
		} finally {
			close(aSocket);
		}
	}

	/** Issues a number for the phone's connection and keeps it until the phone closes it. */
	private void holdSession(Socket aSocket, BufferedReader aReader, Writer aWriter, String aOffer) throws IOException {
		Session aSession = new Session();
		aSession.mSocket = aSocket;
		aSession.mWriter = aWriter;
		aSession.mOffer = aOffer;
		String aNumber;
		synchronized (mSessions) {
			if (mSessions.size() >= mMaxSessions) {
				return;
			}
			do {
				aNumber = String.format("%08d", mRandom.nextInt(100000000));
			} while (mSessions.containsKey(aNumber));
			mSessions.put(aNumber, aSession);
		}
		try {
			send(aWriter, "OK " + aNumber);
			while (aReader.readLine() != null) {
				// the phone only waits
			}
		} finally {
			synchronized (mSessions) {
				if (mSessions.get(aNumber) == aSession) {
					mSessions.remove(aNumber);
				}
			}
		}
	}

	private Session take(String aNumber, boolean aOffering) {
		synchronized (mSessions) {
			Session aSession = mSessions.get(aNumber);
			if (aSession == null || (aSession.mOffer != null) != aOffering) {
				return null;
			}
			return mSessions.remove(aNumber);
		}
	}

	private String push(String aNumber, String aCertAndKey) {
		Session aSession = take(aNumber, false);
		if (aSession == null) {
			return "ERR " + RelayLink.ERR_NO_SUCH_NUMBER;
		}
		try {
			send(aSession.mWriter, "CERT " + aCertAndKey);
			return "OK";
		} catch (IOException e) {
			return "ERR " + RelayLink.ERR_CONNECTION_CLOSED;
		}
	}

	private String fetch(String aNumber) {
		Session aSession = take(aNumber, true);
		if (aSession == null) {
			return "ERR " + RelayLink.ERR_NO_SUCH_NUMBER;
		}
		try {
			send(aSession.mWriter, "DONE");
		} catch (IOException e) {
			// the phone left after offering; the PC still gets what it offered
		}
		return "CERT " + aSession.mOffer;
	}

	private static void send(Writer aWriter, String aLine) throws IOException {
		synchronized (aWriter) {
			aWriter.write(aLine + "\n");
			aWriter.flush();
		}
	}

	private static String decode(String aBase64) {
		try {
			return new String(Base64.getDecoder().decode(aBase64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void close(Socket aSocket) {
		try {
			aSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Runs the relay until the process ends: [port (9500)] [known vid ...]. */
	public static void main(String[] aArgs) throws Exception {
		int aPort = aArgs.length > 0 ? Integer.parseInt(aArgs[0]) : DEFAULT_PORT;
		Collection<String> aVids = aArgs.length > 1 ? Arrays.asList(aArgs).subList(1, aArgs.length) : new HashSet<String>();
		KSRelayServer aServer = new KSRelayServer(aPort, 100, aVids);
		System.out.println("relay listening on 127.0.0.1:" + aServer.getPort());
		Thread.currentThread().join();
	}
}
