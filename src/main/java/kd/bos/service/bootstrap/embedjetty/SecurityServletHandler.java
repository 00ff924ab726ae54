/*
 * A Jetty ServletHandler subclass that refuses runtime filter registration. Each addFilter
 * overload throws KDException. addFilterMapping goes through only when the current thread's
 * ThreadTruck holds Boolean.TRUE under the allow tag, so callers must set that tag on the thread
 * before adding a mapping.
 */
package kd.bos.service.bootstrap.embedjetty;

import java.util.EnumSet;

import javax.servlet.DispatcherType;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.thread.ThreadTruck;

import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.FilterMapping;
import org.eclipse.jetty.servlet.ServletHandler;

/**
 * 安全的 ServletHandler。
 */
public class SecurityServletHandler extends ServletHandler {

	/**
	 * This is the ThreadTruck key checked in addFilterMapping.
	 */
	public static final String ALLOW_DYNAMIC_ADD_FILTER_TAG = "allowDynamicAddFilterTag";

	/**
	 * 禁止添加 Filter。
	 */
    @Deprecated
    public FilterHolder addFilter(String className, String pathSpec, EnumSet<DispatcherType> dispatches) {
		throw new KDException(BosErrorCode.bOS, "prohibit dynamic add filter");
    }

	/**
	 * 禁止添加 Filter。
	 */
	@Override
	public void addFilter(FilterHolder filter, FilterMapping filterMapping) {
		throw new KDException(BosErrorCode.bOS, "prohibit dynamic add filter");
	}

	/**
	 * 禁止添加 Filter。
	 */
    @Override
    public void addFilter(FilterHolder filter) {
		throw new KDException(BosErrorCode.bOS, "prohibit dynamic add filter");
    }

    /**
     * 仅当线程中设置了允许动态添加的标记时才添加 Filter 映射，否则禁止。
     */
    @Override
    public void addFilterMapping(FilterMapping mapping) {
    	Boolean isAllow = (Boolean) ThreadTruck.get(ALLOW_DYNAMIC_ADD_FILTER_TAG);
    	// If the tag is absent, get returns null and the mapping is rejected; only Boolean.TRUE
    	// passes it to the parent.
    	if (Boolean.TRUE.equals(isAllow)) {
    		super.addFilterMapping(mapping);
    	} else {
    		throw new KDException(BosErrorCode.bOS, "prohibit dynamic add filter");
    	}
    }
}
