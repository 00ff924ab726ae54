/*
 * Boots the program once on Jetty for both tests, serving a temporary webapp whose own web.xml
 * registers only AddFilterListener, with a 100-byte form limit. First sets the X-KFilter header
 * and starts a trail request attribute, Second appends to it, and Hello writes the trail and the
 * URI that ThreadTruck holds under KDCommonFilter.REQUEST_URI. The listener writes refusal on the
 * booting thread and a test thread reads it, hence volatile.
 */
package kd.bos.service.bootstrap.embedjetty;

import static kd.bos.service.bootstrap.BootTests.body;
import static kd.bos.service.bootstrap.BootTests.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.FilterChain;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import kd.bos.exception.KDException;
import kd.bos.service.bootstrap.BootTests;
import kd.bos.service.web.filter.KDCommonFilter;
import kd.bos.service.web.filter.KFilter;
import kd.bos.service.web.servlet.KServlet;
import kd.bos.thread.ThreadTruck;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The start on Jetty, with the KFilters and KServlet of kfilter.config and kservlet.config.
 */
public class EmbedJettyServerTest {
	private static String base;
	private static volatile String refusal;

	@BeforeAll
	static void start() throws Exception {
		File webapp = Files.createTempDirectory("webapp").toFile();
		FileUtils.write(new File(webapp, "a.txt"), "hello", StandardCharsets.UTF_8);
		FileUtils.write(new File(webapp, "WEB-INF/web.xml"), "<web-app><listener><listener-class>"
				+ AddFilterListener.class.getName() + "</listener-class></listener></web-app>", StandardCharsets.UTF_8);
		int port = BootTests.boot("JETTY_WEBAPP_PATH", webapp.getPath(), "org.eclipse.jetty.server.Request.maxFormContentSize", "100");
		base = "http://localhost:" + port + "/ierp";
	}

	@Test
	void servesTheWebappThroughTheKFiltersAndKServlets() throws Exception {
		HttpURLConnection file = send("GET", base + "/a.txt", null);
		assertEquals("hello", body(file));
		// /a.txt must not pass through First, which would have set the header.
		assertNull(file.getHeaderField("X-KFilter"));
		// /k/x runs First then Second and reaches Hello, which prints the trail and the URI
		// without the context path.
		assertEquals("first,second /k/x", body(send("GET", base + "/k/x", null)));
		// Dynamic filter registration is expected to be refused with a KDException, which
		// AddFilterListener captures.
		assertEquals("prohibit dynamic add filter", refusal);
	}

	@Test
	void refusesOversizeRequests() throws Exception {
		// 101 'a' characters, one byte over the 100-byte limit in UTF-8.
		String big = new String(new char[101]).replace('\0', 'a');
		String refused = body(send("POST", base + "/x", big));
		// An oversized POST is answered with a JSON array whose message names the URI and the
		// limit and whose detail carries the 400 parse error.
		assertTrue(refused.startsWith("[{\"p\":[{\"msg\":\"/x请求报文超过最大限制100字节\""), refused);
		assertTrue(refused.contains("\"detail\":\"400: Unable to parse request content，Request is larger than max length 100 bytes\""), refused);
		assertTrue(body(send("GET", base + "/x?q=" + big, null)).contains("showMessage"));
		// A small POST to an unmapped path falls through to a plain 404.
		assertEquals(404, send("POST", base + "/x?q=a", "a").getResponseCode());
		// The upload path is not refused for size, so the big body reaches the plain 404 of an
		// unmapped path.
		assertEquals(404, send("POST", base + "/attachment/upload.do", big).getResponseCode());
	}

	public static class AddFilterListener implements ServletContextListener {
		@Override
		public void contextInitialized(ServletContextEvent event) {
			try {
				// Only KDException is caught, so any other failure escapes and breaks context
				// startup.
				event.getServletContext().addFilter("dynamic", First.class.getName());
			} catch (KDException e) {
				refusal = e.getMessage();
			}
		}

		@Override
		public void contextDestroyed(ServletContextEvent event) {
		}
	}

	public static class First implements KFilter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			request.setAttribute("trail", "first");
			((HttpServletResponse) response).setHeader("X-KFilter", "first");
			chain.doFilter(request, response);
		}
	}

	public static class Second implements KFilter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			// Reads the attribute First set, so Second must run after First; run alone it would
			// write "null,second".
			request.setAttribute("trail", request.getAttribute("trail") + ",second");
			chain.doFilter(request, response);
		}
	}

	public static class Hello implements KServlet {
		@Override
		public void service(ServletRequest request, ServletResponse response) throws IOException {
			response.getWriter().write(request.getAttribute("trail") + " " + ThreadTruck.get(KDCommonFilter.REQUEST_URI));
		}
	}
}
