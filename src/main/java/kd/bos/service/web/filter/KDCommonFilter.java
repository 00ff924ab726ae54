/*
 * Assembles, per request, a chain made of the configured KFilters whose URI pattern matches,
 * optionally ending in a configured KServlet instead of the container's chain. doFilter records
 * the context-relative URI in ThreadTruck, calls build, runs the resulting chain, and always
 * removes the ThreadTruck entries afterwards. Under a Spring Boot booter, build also marks
 * microservice requests in ThreadTruck and forces the "providerInterceptorEntranceFilter" into
 * their chain.
 */
package kd.bos.service.web.filter;

import java.io.IOException;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.service.invoke.MServiceFactory;
import kd.bos.service.web.servlet.KServlet;
import kd.bos.service.web.servlet.KServletConfig;
import kd.bos.service.web.servlet.KServletHandler;
import kd.bos.thread.OutOfMemoryObserver;
import kd.bos.thread.ThreadTruck;

public class KDCommonFilter implements Filter {
	private static List<KFilterHandler> filterList = KFilterConfig.getKFilters();
	private static final boolean isSpringBoot = MserviceAssemblyConfig.getMserviceBooterType().equalsIgnoreCase("springboot");
	public static final String ISMSERVICEREQUSET = "isMserviceRequset";
	public static final String REQUEST_URI = "request_uri";

	private static List<KServletHandler> servletList = KServletConfig.getKServlets();
	/**
	 * The container chain is swapped for a KServlet only when its toString starts with this
	 * prefix, "dispatcherServlet@" when springboot.enable is set and "ChainEnd@" otherwise, unless
	 * kdservlet.chain.pre overrides it.
	 */
	private static String servletChainPre = System.getProperty("kdservlet.chain.pre",
	    (Boolean.getBoolean("springboot.enable") ? "dispatcherServlet@" : "ChainEnd@"));

	private static FilterChain build(final String uri, FilterChain filterChain) {
		if ((servletList.size() > 0) && (filterChain.toString().startsWith(servletChainPre))) {
			int servletSize = servletList.size();
			// The first KServlet whose pattern matches wins; the original chain is then never
			// called.
			for (int i = 0; i < servletSize; ++i) {
				final KServletHandler kservlet = servletList.get(i);
				if (kservlet.isMatch(uri)) {
					filterChain = new FilterChain() {
						public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
							KServlet servlet = kservlet.getServlet();
							servlet.service(request, response);
						}
					};
					break;
				}
			}
		}
		FilterChain last = filterChain;
		boolean isMserviceRequset = false;
		if (isSpringBoot) {
			isMserviceRequset = isMserviceRequest(uri);
			if (isMserviceRequset) {
				ThreadTruck.put(ISMSERVICEREQUSET, Boolean.TRUE.toString());
			}
		}
		// Walking backwards wraps each matching filter around the previous result, so
		// filterList.get(0) runs first and the servlet or container chain runs last.
		for (int i = filterList.size() - 1; i >= 0; --i) {
			KFilterHandler kfilter = filterList.get(i);
			if (kfilter.isMatch(uri)
				|| (isSpringBoot && isMserviceRequset
					&& "providerInterceptorEntranceFilter".equals(kfilter.getName()))) {
				final KFilter filter = kfilter.getFilter();
				final FilterChain next = last;
				last = new FilterChain() {
					public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
						filter.doFilter(request, response, next);
					}
				};
			}
		}
		return last;
	}

	/**
	 * Checks in order: any ".do" URI is not a microservice call, "/health/handShake" is, the two
	 * dispatch names match with or without a leading slash, otherwise a registered service path
	 * decides.
	 */
	private static boolean isMserviceRequest(String uri) {
		if (uri.endsWith(".do"))
			return false;
		if ("/health/handShake".equals(uri)) {
			return true;
		}
		String uriNoPre = uri;
		if (uriNoPre.startsWith("/")) {
			uriNoPre = uri.substring(1);
		}
		if ("kdDispatchServiceFeign".equals(uriNoPre) || "kdConverterServiceRequest".equals(uriNoPre))
			return true;
		
		if (MServiceFactory.getServiceDefineByPath(uri) != null) {
			return true;
		} else {
			return false;
		}
	}

	public void init(FilterConfig filterConfig) throws ServletException {
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain)
			throws IOException, ServletException {
		String uri = getURI(request);
		try {
			ThreadTruck.put(REQUEST_URI, uri);
			FilterChain chain = build(uri, filterChain);
			chain.doFilter(request, response);
		} catch (OutOfMemoryError e) {
			// The observer is notified and the error is rethrown, so the container still sees it.
			OutOfMemoryObserver.onOutOfMemory(e);
			throw e;
		} finally {
			// Cleared in finally because ThreadTruck is per thread; a pooled thread would
			// otherwise carry the flag into its next request.
			ThreadTruck.remove(ISMSERVICEREQUSET);
			ThreadTruck.remove(REQUEST_URI);
		}
	}

	private String getURI(ServletRequest request) {
		String uri = ((HttpServletRequest) request).getRequestURI();
		String contextPath = ((HttpServletRequest) request).getContextPath();
		uri = uri.split("\\?")[0];
		return uri.substring(contextPath.length(), uri.length());
	}
}
