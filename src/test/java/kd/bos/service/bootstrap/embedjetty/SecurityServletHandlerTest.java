/*
 * Checks that SecurityServletHandler turns down each way of adding a filter at runtime with a
 * KDException, and that a mapping is accepted once ThreadTruck carries the allow tag.
 */
package kd.bos.service.bootstrap.embedjetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import kd.bos.exception.KDException;
import kd.bos.thread.ThreadTruck;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.junit.jupiter.api.Test;

public class SecurityServletHandlerTest {
	@Test
	void refusesDynamicFiltersAndUnflaggedMappings() {
		SecurityServletHandler handler = new SecurityServletHandler();
		FilterHolder holder = new FilterHolder();
		FilterMapping mapping = new FilterMapping();
		mapping.setFilterName("f");
		mapping.setPathSpec("/*");
		// Only the string-based overload has its message checked. The other overloads only need to
		// throw.
		assertEquals("prohibit dynamic add filter", assertThrows(KDException.class,
				() -> handler.addFilter("a.Filter", "/*", EnumSet.of(DispatcherType.REQUEST))).getMessage());
		assertThrows(KDException.class, () -> handler.addFilter(holder, mapping));
		assertThrows(KDException.class, () -> handler.addFilter(holder));
		assertThrows(KDException.class, () -> handler.addFilterMapping(mapping));

		ThreadTruck.put(SecurityServletHandler.ALLOW_DYNAMIC_ADD_FILTER_TAG, Boolean.TRUE);
		handler.addFilterMapping(mapping);
		// The filter holds one mapping, which shows that the flagged call stored the mapping and
		// did not merely skip the check.
		assertEquals(1, handler.getFilterMappings().length);
	}
}
