/*
 * Test helpers that boot the whole program through Booter.main on a background daemon thread, then
 * talk to it over HTTP. boot takes its settings as key and value pairs set as system properties,
 * so they last for the rest of the JVM. send opens a connection and writes an optional body, and
 * body reads either the normal or the error stream by status.
 */
package kd.bos.service.bootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Starts the program as its main class does, and sends it requests.
 */
public class BootTests {
	public static int boot(String... settings) throws Exception {
		int port;
		// Asks the OS for a free port, then closes the socket so the server can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("JETTY_PORT", String.valueOf(port));
		for (int i = 0; i < settings.length; i += 2) {
			System.setProperty(settings[i], settings[i + 1]);
		}
		Thread booter = new Thread(() -> {
			try {
				Booter.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		booter.setDaemon(true);
		booter.start();
		// Polls up to 300 times, 100 ms apart, about 30 seconds in all, until the port accepts a
		// connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return port;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("the server did not start");
	}

	public static HttpURLConnection send(String method, String url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		return connection;
	}

	public static String body(HttpURLConnection connection) throws IOException {
		try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return IOUtils.toString(in, StandardCharsets.UTF_8);
		}
	}
}
