/*
 * Loads filter entries from every class-path resource named kfilter.config and turns each into a
 * KFilterHandler, creating the filter class through its no-argument constructor and compiling the
 * URI expression. readConfig and newInstance are shared with KServletConfig. A resource that
 * cannot be read or a class that cannot be created becomes an IllegalStateException, so one bad
 * entry stops the whole load.
 */
package kd.bos.service.web.filter;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * The KFilters listed in the class-path resources kfilter.config.
 */
public class KFilterConfig {
	public static List<KFilterHandler> getKFilters() {
		List<KFilterHandler> filters = new ArrayList<>();
		for (String[] entry : readConfig("kfilter.config")) {
			filters.add(new KFilterHandler(entry[0], (KFilter) newInstance(entry[1]), Pattern.compile(entry[2])));
		}
		return filters;
	}

	/**
	 * The entries of every class-path resource of that name, in file order, one a line:
	 * "name,class,URI regular expression". Blank lines are skipped.
	 */
	public static List<String[]> readConfig(String resource) {
		List<String[]> entries = new ArrayList<>();
		try {
			Enumeration<URL> urls = KFilterConfig.class.getClassLoader().getResources(resource);
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					for (String line : IOUtils.readLines(in, StandardCharsets.UTF_8)) {
						if (!line.trim().isEmpty()) {
							// The limit of 3 keeps any comma of the regular expression in the
							// third field: the line "a,b.C,/k/(x|y),z" gives a, b.C and
							// /k/(x|y),z.
							entries.add(line.trim().split(",", 3));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + resource, e);
		}
		return entries;
	}

	public static Object newInstance(String className) {
		try {
			return Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
	}
}
