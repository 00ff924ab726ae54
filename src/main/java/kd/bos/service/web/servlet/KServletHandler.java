package kd.bos.service.web.servlet;

import java.util.regex.Pattern;

public class KServletHandler {
	private final KServlet servlet;
	private final Pattern uriPattern;

	public KServletHandler(KServlet servlet, Pattern uriPattern) {
		this.servlet = servlet;
		this.uriPattern = uriPattern;
	}

	/**
	 * Whether the pattern matches the whole URI, context path left off.
	 */
	public boolean isMatch(String uri) {
		return uriPattern.matcher(uri).matches();
	}

	public KServlet getServlet() {
		return servlet;
	}
}
