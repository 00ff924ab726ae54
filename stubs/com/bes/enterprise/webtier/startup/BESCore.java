/*
 * Stand-in for the BES application server's class of this name: BES is not served by any
 * registry, so this hands on to Tomcat embed, which does the same work.
 */
package com.bes.enterprise.webtier.startup;

import com.bes.enterprise.webtier.Context;
import com.bes.enterprise.webtier.Valve;
import com.bes.enterprise.webtier.Wrapper;
import com.bes.enterprise.webtier.core.DefaultContext;
import com.bes.enterprise.webtier.valves.ErrorReportValve;

import java.util.Arrays;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;

public class BESCore {
	private final Tomcat tomcat = new Tomcat();
	private final Host host = new Host();

	public BESCore() {
		StandardHost standardHost = (StandardHost) tomcat.getHost();
		standardHost.setContextClass(DefaultContext.class.getName());
		standardHost.setErrorReportValveClass(ErrorReportValve.class.getName());
	}

	public Host getHost() {
		return host;
	}

	public Context addWebapp(Host host, String contextPath, String docBase, ContextConfig config) {
		return (Context) tomcat.addWebapp(tomcat.getHost(), contextPath, docBase, config);
	}

	public Service getService() {
		return tomcat.getService();
	}

	public Server getServer() {
		return tomcat.getServer();
	}

	public void start() throws LifecycleException {
		tomcat.start();
	}

	public static Wrapper addServlet(Context context, String servletName, String servletClass) {
		return (Wrapper) Tomcat.addServlet(context, servletName, servletClass);
	}

	public static class FixContextListener extends Tomcat.FixContextListener {
	}

	public class Host {
		public void setAutoDeploy(boolean autoDeploy) {
			tomcat.getHost().setAutoDeploy(autoDeploy);
		}

		public void addChild(Context child) {
			tomcat.getHost().addChild(child);
		}

		public Pipeline getPipeline() {
			return new Pipeline();
		}
	}

	public class Pipeline {
		/**
		 * The valves of the host that are BES valves, in pipeline order.
		 */
		public Valve[] getValves() {
			return Arrays.stream(tomcat.getHost().getPipeline().getValves()).filter(Valve.class::isInstance).toArray(Valve[]::new);
		}
	}
}
