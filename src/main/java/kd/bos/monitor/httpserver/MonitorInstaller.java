/*
 * Serves live JVM figures as JSON at /monitor: install registers the servlet by class name on the
 * given context and maps it, and each GET reads the runtime, memory and thread management beans
 * afresh. The reply gives uptime in milliseconds, used and maximum heap in bytes, and the live
 * thread count.
 */
package kd.bos.monitor.httpserver;

import com.bes.enterprise.webtier.Context;
import com.bes.enterprise.webtier.startup.BESCore;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;

public class MonitorInstaller {
	/**
	 * Maps the monitor servlet at /monitor on the context.
	 */
	public static void install(Context context) throws IOException {
		BESCore.addServlet(context, "monitor", MonitorServlet.class.getName());
		context.addServletMappingDecoded("/monitor", "monitor");
	}

	/**
	 * Answers with the JVM's live figures.
	 */
	public static class MonitorServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
			// heapMax is -1 when the JVM has no defined heap maximum, as MemoryUsage reports it,
			// and %d writes it as is.
			ActionUtil.writeResponseResult(resp, String.format("{\"uptime\":%d,\"heapUsed\":%d,\"heapMax\":%d,\"threads\":%d}",
					ManagementFactory.getRuntimeMXBean().getUptime(), heap.getUsed(), heap.getMax(),
					ManagementFactory.getThreadMXBean().getThreadCount()));
		}
	}
}
