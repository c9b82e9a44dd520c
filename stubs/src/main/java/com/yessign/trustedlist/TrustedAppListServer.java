// Stand-in for the public certificate app's (yessign) trusted-application list server, which
// tells a bank app which apps it may exchange certificates with. It runs on this machine
// (127.0.0.1); the app finds it through the system properties "yessign.trusted.list.url" and
// "yessign.trusted.list.test.url" (see YessignApplicationUtil).
package com.yessign.trustedlist;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Serves, at any path, the list of the applications added to it as JSON:
 * {"applications":[{"package":"...","certs":["SHA-256 of the signing certificate, hex"]}]}.
 */
public class TrustedAppListServer {
	private final Map<String, String> mApplications = new LinkedHashMap<String, String>();
	private HttpServer mServer;

	/** Lists an application with the SHA-256 of its signing certificate. */
	public synchronized void addApplication(String aPackageName, byte[] aSigningCertificate) throws NoSuchAlgorithmException {
		StringBuilder aHex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(aSigningCertificate)) {
			aHex.append(String.format("%02X", b));
		}
		mApplications.put(aPackageName, aHex.toString());
	}

	/** Starts on 127.0.0.1 at the given port (0: any free port); returns the list's address. */
	public String start(int aPort) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), aPort), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/trusted_app_list";
	}

	public void stop() {
		mServer.stop(0);
	}

	private void serve(HttpExchange aExchange) throws IOException {
		StringBuilder aJson = new StringBuilder("{\"applications\":[");
		synchronized (this) {
			for (Map.Entry<String, String> aEntry : mApplications.entrySet()) {
				if (aJson.charAt(aJson.length() - 1) == '}') {
					aJson.append(',');
				}
				aJson.append("{\"package\":\"").append(aEntry.getKey()).append("\",\"certs\":[\"").append(aEntry.getValue()).append("\"]}");
			}
		}
		byte[] aBody = aJson.append("]}").toString().getBytes(StandardCharsets.UTF_8);
		aExchange.getResponseHeaders().set("Content-Type", "application/json");
		aExchange.sendResponseHeaders(200, aBody.length);
		try (OutputStream aOut = aExchange.getResponseBody()) {
			aOut.write(aBody);
		}
	}
}
