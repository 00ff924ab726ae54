package kd.bos.service.web.servlet;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.service.web.filter.KFilterConfig;

/**
 * The KServlets listed in the class-path resources kservlet.config, in the form of KFilterConfig.
 */
public class KServletConfig {
	public static List<KServletHandler> getKServlets() {
		List<KServletHandler> servlets = new ArrayList<>();
		for (String[] entry : KFilterConfig.readConfig("kservlet.config")) {
			servlets.add(new KServletHandler((KServlet) KFilterConfig.newInstance(entry[1]), Pattern.compile(entry[2])));
		}
		return servlets;
	}
}
