// Stand-in for the web server that receives the files a page uploads through
// XecureSmart (XSFileUpload). It listens on 127.0.0.1 only.
package com.nortevia.standin.upload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Upload server: every POST body is stored whole in the store folder under the name that the
 * X-File-Name header gives, and answered "OK". A body that arrives short is dropped and answered
 * "FAIL".
 */
public class FileUploadServer {
	private final File mStoreDir;
	private HttpServer mServer;

	public FileUploadServer(File aStoreDir) {
		mStoreDir = aStoreDir;
	}

	/** Starts on a free port of 127.0.0.1 and returns that port. */
	public int start() throws IOException {
		mStoreDir.mkdirs();
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::receive);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void receive(HttpExchange aExchange) throws IOException {
		String aReply = "FAIL";
		String aName = aExchange.getRequestHeaders().getFirst("X-File-Name");
		String aLength = aExchange.getRequestHeaders().getFirst("Content-Length");
		if ("POST".equals(aExchange.getRequestMethod()) && aName != null && aLength != null) {
			File aFile = new File(mStoreDir, new File(URLDecoder.decode(aName, "UTF-8")).getName());
			long aReceived = 0;
			try (InputStream aIn = aExchange.getRequestBody(); OutputStream aOut = new FileOutputStream(aFile)) {
				byte[] aBuffer = new byte[8192];
				int aRead;
				while ((aRead = aIn.read(aBuffer)) > 0) {
					aOut.write(aBuffer, 0, aRead);
					aReceived += aRead;
				}
			} catch (IOException e) {
				aReceived = -1;
			}
			if (aReceived == Long.parseLong(aLength)) {
				aReply = "OK";
			} else {
				aFile.delete();
			}
		}
		byte[] aBody = aReply.getBytes(StandardCharsets.UTF_8);
		aExchange.sendResponseHeaders(200, aBody.length);
		try (OutputStream aOut = aExchange.getResponseBody()) {
			aOut.write(aBody);
		}
	}
}
