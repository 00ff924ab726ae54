/*
 * Starts an embedded Jetty server with one web application and blocks until the server stops.
 * Port, context path and webapp folder come from JETTY_PORT, JETTY_CONTEXT and JETTY_WEBAPP_PATH,
 * defaulting to 8080, /ierp and webapp, though a port already stored in WebPortUtil wins over the
 * setting.
 */
package kd.bos.service.bootstrap.embedjetty;

import kd.bos.service.bootstrap.BootServer;
import kd.bos.service.web.WebResourceUtils;
import kd.bos.util.SystemProperties;
import kd.bos.util.WebPortUtil;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

public class EmbedJettyServer implements BootServer {
	@Override
	public void start(String[] args) throws Exception {
		int port = Integer.parseInt(WebPortUtil.getWebPort(SystemProperties.getWithEnv("JETTY_PORT", "8080")));
		WebAppContext context = new WebAppContext();
		context.setServletHandler(new SecurityServletHandler());
		context.setContextPath(SystemProperties.getWithEnv("JETTY_CONTEXT", "/ierp"));
		context.setResourceBase(SystemProperties.getWithEnv("JETTY_WEBAPP_PATH", "webapp"));
		// The template's filters follow those of the webapp's own WEB-INF/web.xml, so KDCommonFilter
		// stays the last one.
		context.addOverrideDescriptor(EmbedJettyServer.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).toString());
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		// join blocks the calling thread for as long as the server runs.
		server.join();
	}
}
