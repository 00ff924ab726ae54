/*
 * CapacityLimiter must accept a size equal to the maximum and throw above it, and the maximum is
 * taken from a system property once one is set. The whitelist must match whole URIs, both from the
 * property and from a built-in entry.
 */
package kd.bos.service.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.bos.capacity.limiter.CapacityLimiter;
import kd.bos.capacity.limiter.CapacityScene;
import kd.bos.exception.KDException;

import org.junit.jupiter.api.Test;

/**
 * The rules that HttpLimitFilter rests on.
 */
public class HttpLimitFilterTest {
	@Test
	void capacityLimiterRefusesOnlyOverTheMaximum() {
		// While test.max.size is unset, the 5L acts as the maximum: 5 passes and 6 throws.
		CapacityScene scene = new CapacityScene("s", "Body size", 5L, true, true, false);
		scene.setShowUnit("bytes");
		scene.setMaxLimitPropKey("test.max.size");
		CapacityLimiter.limit(scene, 5, "default");
		assertThrows(KDException.class, () -> CapacityLimiter.limit(scene, 6, "default"));
		// The limit is raised to 10, and the calls below read it even though the scene was built
		// earlier.
		System.setProperty("test.max.size", "10");
		CapacityLimiter.limit(scene, 9, "under");
		CapacityLimiter.limit(scene, 10, "at");
		// The message joins the scene name, the third argument in parentheses, the size, and the
		// maximum with the show unit.
		assertEquals("Body size over the limit (RequestUri : /x): 11 bytes, maximum 10 bytes",
				assertThrows(KDException.class, () -> CapacityLimiter.limit(scene, 11, "RequestUri : /x")).getMessage());
	}

	@Test
	void whitelistMatchesWholeUris() {
		System.setProperty("server.jetty.httplimit.whitelist.uri", "/open/.*,/b.do");
		HttpLimitFilter filter = new HttpLimitFilter();
		assertTrue(filter.isWhiteListUri("/open/a"));
		assertTrue(filter.isWhiteListUri("/b.do"));
		// This URI is not in the property, so the filter itself whitelists it.
		assertTrue(filter.isWhiteListUri("/image/uploadImage.do"));
		// A pattern must match the whole URI, not part of it.
		assertFalse(filter.isWhiteListUri("/x/open/a"));
		assertFalse(filter.isWhiteListUri("/image/uploadImage.do/x"));
	}
}
