/*
 * Serves a JSON status of the ierp web context at /eye on another context. install only registers
 * the servlet by class name and maps it, so the container creates the servlet, which reads the
 * ierp context from a static volatile field on each GET. installIerp must store that context
 * before /eye is requested; the reply gives the context's path and whether its state is available.
 */
package kd.bos.eye.httpserver;

import com.bes.enterprise.webtier.Context;
import com.bes.enterprise.webtier.startup.BESCore;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;

public class EyeInstaller {
	private static volatile Context ierpContext;

	public static void installIerp(Context context) {
		ierpContext = context;
	}

	/**
	 * Maps the eye servlet at /eye on the context.
	 */
	public static void install(Context context) {
		BESCore.addServlet(context, "eye", EyeServlet.class.getName());
		context.addServletMappingDecoded("/eye", "eye");
	}

	/**
	 * Answers with the ierp context's path and whether it is available.
	 */
	public static class EyeServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			ActionUtil.writeResponseResult(resp, String.format("{\"path\":\"%s\",\"available\":%b}",
					ierpContext.getPath(), ierpContext.getState().isAvailable()));
		}
	}
}
