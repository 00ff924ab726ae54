/*
 * Sends five URIs through KDCommonFilter with the springboot booter type. Each goes through a
 * proxy request whose URI carries the /ierp prefix. The chain lambda checks that REQUEST_URI holds
 * the URI with that prefix removed, and Provider records what ThreadTruck holds when it runs. Only
 * the three service paths reach Provider, each flagged true, and both ThreadTruck values are
 * cleared after the loop.
 */
package kd.bos.service.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import kd.bos.thread.ThreadTruck;

import org.junit.jupiter.api.Test;

/**
 * The springboot booter type: micro-service requests get providerInterceptorEntranceFilter, whose
 * pattern in kfilter.config matches nothing.
 */
public class KDCommonFilterTest {
	/**
	 * Static, because the static nested Provider appends here, one entry per call.
	 */
	private static final List<String> provided = new ArrayList<>();

	@Test
	void springBootMserviceRequestsGetTheProviderInterceptor() throws Exception {
		System.setProperty("mservice.booter.type", "springboot");
		KDCommonFilter filter = new KDCommonFilter();
		for (String uri : new String[] {"/health/handShake", "/kdDispatchServiceFeign", "/kdConverterServiceRequest", "/kdDispatchServiceFeign.do", "/a"}) {
			// getRequestURI answers /ierp plus the URI, and every other call answers /ierp, so
			// getContextPath gives /ierp.
			HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
					(proxy, method, args) -> "getRequestURI".equals(method.getName()) ? "/ierp" + uri : "/ierp");
			filter.doFilter(request, null, (req, resp) -> assertEquals(uri, ThreadTruck.get(KDCommonFilter.REQUEST_URI)));
		}
		// /kdDispatchServiceFeign.do is missing, so the service paths match exactly rather than by
		// prefix.
		assertEquals(Arrays.asList("/health/handShake true", "/kdDispatchServiceFeign true", "/kdConverterServiceRequest true"), provided);
		assertNull(ThreadTruck.get(KDCommonFilter.REQUEST_URI));
		assertNull(ThreadTruck.get(KDCommonFilter.ISMSERVICEREQUSET));
	}

	public static class Provider implements KFilter {
		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws java.io.IOException, javax.servlet.ServletException {
			provided.add(ThreadTruck.get(KDCommonFilter.REQUEST_URI) + " " + ThreadTruck.get(KDCommonFilter.ISMSERVICEREQUSET));
			// Continuing the chain lets the request go on, so the test's chain lambda still runs
			// for these URIs.
			chain.doFilter(request, response);
		}
	}
}
