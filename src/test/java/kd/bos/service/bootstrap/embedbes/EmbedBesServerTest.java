/*
 * Boots the program with webserver.type set to bes and checks, in one request sequence, static
 * files, the KFilter chain, the /monitor and /eye servlets and error pages.
 */
package kd.bos.service.bootstrap.embedbes;

import static kd.bos.service.bootstrap.BootTests.body;
import static kd.bos.service.bootstrap.BootTests.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.service.bootstrap.BootTests;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * The start with webserver.type=bes, on the BES stand-in.
 */
public class EmbedBesServerTest {
	@Test
	void servesTheWebappMonitorAndErrorPages() throws Exception {
		File webapp = Files.createTempDirectory("webapp").toFile();
		File lib = Files.createTempDirectory("lib").toFile();
		FileUtils.write(new File(webapp, "a.txt"), "héllo", StandardCharsets.UTF_8);
		// bes.webxml.path points at an empty folder that the start is expected to fill with
		// web.xml, and the form limit is set to 100 bytes.
		int port = BootTests.boot("webserver.type", "bes", "bes.webapp.path", webapp.getPath(), "bes.webxml.path", lib.getPath(),
				"org.eclipse.jetty.server.Request.maxFormContentSize", "100");
		String base = "http://localhost:" + port;

		// A 101-byte POST for a static file must still return the file, so the form limit does not
		// apply to it, and the accented text checks the UTF-8 response encoding.
		HttpURLConnection file = send("POST", base + "/ierp/a.txt", new String(new char[101]));
		assertEquals("héllo", body(file));
		assertEquals("text/plain;charset=UTF-8", file.getContentType());
		assertTrue(new File(lib, "web.xml").isFile());
		// Expects the X-KFilter header that EmbedJettyServerTest.First sets, so KFilters run under
		// this server as well.
		assertEquals("first", send("GET", base + "/ierp/k/a", null).getHeaderField("X-KFilter"));
		assertTrue(body(send("GET", base + "/monitor", null)).matches("\\{\"uptime\":\\d+,\"heapUsed\":\\d+,\"heapMax\":\\d+,\"threads\":\\d+}"));
		// /eye must report the webapp context at /ierp as available, which needs the ierp context
		// to have been handed to EyeInstaller.
		assertEquals("{\"path\":\"/ierp\",\"available\":true}", body(send("GET", base + "/eye", null)));
		HttpURLConnection missing = send("GET", base + "/ierp/missing.txt", null);
		assertEquals(404, missing.getResponseCode());
		// The error page must not reveal which container serves it.
		assertFalse(body(missing).contains("Tomcat"));
	}
}
