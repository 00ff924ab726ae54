/*
 * Binds a named KFilter to a URI pattern; isMatch uses matches, so "/k/.*" matches /k/x but not
 * /a/k/x.
 */
package kd.bos.service.web.filter;

import java.util.regex.Pattern;

public class KFilterHandler {
	private final String name;
	private final KFilter filter;
	private final Pattern uriPattern;

	public KFilterHandler(String name, KFilter filter, Pattern uriPattern) {
		this.name = name;
		this.filter = filter;
		this.uriPattern = uriPattern;
	}

	/**
	 * Whether the pattern matches the whole URI, context path left off.
	 */
	public boolean isMatch(String uri) {
		return uriPattern.matcher(uri).matches();
	}

	public String getName() {
		return name;
	}

	public KFilter getFilter() {
		return filter;
	}
}
