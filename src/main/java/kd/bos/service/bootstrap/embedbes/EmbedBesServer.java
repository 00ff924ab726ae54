/*
 * Boots an embedded BES web server and blocks until it stops. It takes the port, context path and
 * webapp directory from system properties, then environment variables, then defaults. The main
 * application context gets a default web.xml copied from a classpath template, a restricted
 * initializer scan, the encoding filter, and the monitor and Eye installs. An empty-path root
 * context also receives the monitor install. All contexts and the single HTTP/1.1 connector are
 * configured before start; the error-report valve is adjusted after start.
 */
package kd.bos.service.bootstrap.embedbes;

import com.bes.enterprise.web.BESConnector;
import com.bes.enterprise.web.util.descriptor.web.FilterDef;
import com.bes.enterprise.web.util.descriptor.web.FilterMap;
import com.bes.enterprise.web.util.scan.StandardJarScanner;
import com.bes.enterprise.webtier.Context;
import com.bes.enterprise.webtier.Valve;
import com.bes.enterprise.webtier.Wrapper;
import com.bes.enterprise.webtier.core.DefaultContext;
import com.bes.enterprise.webtier.startup.BESCore;
import com.bes.enterprise.webtier.startup.ContextConfig;
import com.bes.enterprise.webtier.valves.ErrorReportValve;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;

import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.framework.filter.EncodingFilter;
import kd.bos.monitor.httpserver.MonitorInstaller;
import kd.bos.service.bootstrap.BootServer;
import kd.bos.service.web.WebResourceUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.WebPortUtil;

import org.apache.commons.io.IOUtils;

public class EmbedBesServer implements BootServer {
	@Override
	public void start(String[] args) throws Exception {
		// 读取端口
		String webport = WebPortUtil.getWebPort(null);
		// When no port is registered yet, JETTY_PORT or 8080 is used and written back, so later
		// WebPortUtil lookups return the same value.
		if (webport == null) {
			String value = getProperty("JETTY_PORT", "8080");
			WebPortUtil.setWebPort(value);
			webport = value;
		}
		// A non-numeric port throws NumberFormatException here, before any server object exists.
		int port = Integer.parseInt(webport);

		// 准备上下文
		String contextPath = getProperty("JETTY_CONTEXT", "/ierp");
		// For example, "ierp" becomes "/ierp".
		if (!contextPath.startsWith("/")) {
			contextPath = "/" + contextPath;
		}

		String webappPath = System.getProperty("bes.webapp.path", "/mservice/webapp");
		// On Windows, bes.webapp.path is ignored in favour of JETTY_WEBAPP_PATH or the relative
		// directory "webapp".
		if (isWindows()) {
			webappPath = getProperty("JETTY_WEBAPP_PATH", "webapp");
		}

		// 准备服务
		BESCore besCore = new BESCore();
		besCore.getHost().setAutoDeploy(false);

		ContextConfig contextConfig = new ContextConfig();
		Context ierpContext = besCore.addWebapp(besCore.getHost(), contextPath, webappPath, contextConfig);

		// 关闭 Jar 清单文件的扫描
		StandardJarScanner jarScanner = (StandardJarScanner)ierpContext.getJarScanner();
		jarScanner.setScanManifest(false);

		// 拷贝资源目录中的 web.xml 模板到目标路径，并作为默认 web.xml
		String webXmlPath = getProperty("JETTY_WEBXML_PATH", EmbedBesServer.class.getClassLoader().getResource(WebResourceUtils.getWebReousrceXmlPath()).getPath());
		String jarSource;
		// An unpacked build directory is read as a plain file. A resource inside a jar has a path
		// like "file:/x/a.jar!/web.xml", which becomes "jar:file:/x/a.jar!/web.xml". The check
		// uses > 0, so a match at position 0 does not count.
		if (webXmlPath.indexOf("target/classes") > 0) {
			jarSource = "file:" + webXmlPath;
		} else {
			jarSource = "jar:" + webXmlPath;
		}
		String tarXmlPath = "";
		// On Windows the copy goes to the classpath root. Elsewhere it goes to bes.webxml.path,
		// which defaults to "/mservice/lib/" and gets a trailing slash added if missing.
		if (isWindows()) {
			tarXmlPath = EmbedBesServer.class.getResource("/").getPath() + "web.xml";	
		} else {			
			String besWebXmlPath = System.getProperty("bes.webxml.path", "/mservice/lib/");
			if (!besWebXmlPath.equals("")) {
				if (!besWebXmlPath.endsWith("/")) {
					besWebXmlPath = besWebXmlPath + "/";
				}
				tarXmlPath = besWebXmlPath + "web.xml";
			}	
		}
		URL url = URI.create(jarSource).toURL();
		File targetFile = new File(tarXmlPath);
		// The template is copied over the target on every start, so edits to the target file are
		// overwritten.
		if (!targetFile.exists()) {
			targetFile.createNewFile();
		}
		IOUtils.copy(url, targetFile);
		// This must be set before besCore.start(), because the context reads its default web.xml
		// while it is being configured.
		contextConfig.setDefaultWebXml(tarXmlPath);

		// 注册 WebSocket 监听器
		ierpContext.addApplicationListener("kd.bos.msgjet.websocket.tomcat.TomcatWsContextListener");
		// 显式地指定需要扫描的 ServletContainerInitializer 实现类
		String containerSciFilter = "org.eclipse.jetty.websocket.jsr356.server.deploy.WebSocketServerContainerInitializer"
				+ "|org.eclipse.jetty.websocket.server.NativeWebSocketServletContainerInitializer"
				+ "|org.apache.tomcat.websocket.server.WsSci"
				+ "|com.apusic.aas.websocket.server.WsSci"
				+ "|com.tongweb.web.websocket.server.WsSci" 
				+ "|com.bes.enterprise.web.jasper.servlet.JasperInitializer";
		// Only the initializer classes listed above are picked up; other
		// ServletContainerInitializer implementations on the classpath are skipped.
		ierpContext.setContainerSciFilter(containerSciFilter);
		// 使用当前类的类加载器作为应用的父类加载器
		ierpContext.setParentClassLoader(EmbedBesServer.class.getClassLoader());
		addEncodingFilter(ierpContext);
		// The generic monitor and Eye install is applied first, followed by the Eye install
		// specific to this application.
		monitorInstall(ierpContext);
		EyeInstaller.installIerp(ierpContext);

		// 创建根应用，路径为空，同时安装监控。
		DefaultContext monitorContext = new DefaultContext();
		StandardJarScanner contextJarScanner = (StandardJarScanner)monitorContext.getJarScanner();
		contextJarScanner.setScanManifest(false);
		// The empty path makes this the root context, so it serves requests that fall outside
		// contextPath.
		monitorContext.setPath("");
		monitorContext.setContainerSciFilter(containerSciFilter);
		monitorContext.addLifecycleListener(new BESCore.FixContextListener());
		besCore.getHost().addChild(monitorContext);
		monitorInstall(monitorContext);	

		// 启动内置应用服务器
		int max = Integer.getInteger("server.tomcat.max-http-form-post-size", 200000000);
		BESConnector connector = new BESConnector("HTTP/1.1");
		connector.setPort(port);
		connector.setMaxPostSize(max);
		besCore.getService().addConnector(connector);

		besCore.start();

		// 错误页面中不显示 ServerInfo
		Valve[] valveArray = besCore.getHost().getPipeline().getValves();
		// Valves are matched by simple class name, and only the first ErrorReportValve found is
		// changed.
		for (Valve tempValve : valveArray) {
			String simpleName = tempValve.getClass().getSimpleName();
			if (simpleName.equals("ErrorReportValve")) {
				ErrorReportValve errorReportValve = (ErrorReportValve)tempValve;
				errorReportValve.setShowServerInfo(false);
				break;
			}
		}
		// Blocks the calling thread, so start returns only after the server shuts down.
		besCore.getServer().await();

	}
	
	private boolean isWindows() {
		String osName = System.getProperty("os.name");
		if (StringUtils.isNotEmpty(osName)) {
			return osName.toLowerCase().contains("win");
		} else {
			return false;
		}
	}
	
	/**
	 * An empty string counts as set, so it is returned instead of the default.
	 */
	private static String getProperty(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value != null) {
			return value;
		}
		value = System.getenv(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}

	/**
	 * 用于初始化 Servlet Context 的默认配置。
	 *
	 * @param besCore 应用服务器实例
	 * @param context Servlet 上下文
	 */
	private static void initWebappDefaults(BESCore besCore, Context context) {
		// Registers the container's default servlet on "/", loaded first at startup. It is marked
		// overridable so a web.xml mapping can replace it. Sessions time out after 30 minutes.
		Wrapper servlet = BESCore.addServlet(context, "default", "com.bes.enterprise.webtier.servlets.DefaultServlet");
		servlet.setLoadOnStartup(1);
		servlet.setOverridable(true);
		context.addServletMappingDecoded("/", "default");
		context.setSessionTimeout(30);
	}

	/**
	 * 安装监控机制。
	 *
	 * @param context 此 Servlet上下文
	 */
	private void monitorInstall(Context context) {
		try {
			MonitorInstaller.install(context);
			// 同时安装 Eye
			EyeInstaller.install(context);
		} catch (IOException e) {
			// The checked IOException is rethrown as an Error, which aborts startup.
			throw new Error("EmbedTomcatServer monitorInstall IOException:" + e.getMessage(), e);
		}
	}

	private void addEncodingFilter(Context context) {
		FilterDef filterDef = new FilterDef();
		filterDef.setFilterName("encodingFilter");
		filterDef.setFilter(new EncodingFilter());
		filterDef.setFilterClass(EncodingFilter.class.getName());
		context.addFilterDef(filterDef);
		FilterMap filterMap = new FilterMap();
		filterMap.setFilterName("encodingFilter");
		// The filter definition and the mapping must share the name "encodingFilter" for the
		// pattern "*" to bind to EncodingFilter.
		filterMap.addURLPattern("*");
		context.addFilterMap(filterMap);
	}
}
