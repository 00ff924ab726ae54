package kd.bos.util;

/**
 * The web port of this process, once it is stored.
 */
public class WebPortUtil {
	private static volatile String webPort;

	public static String getWebPort(String defaultPort) {
		return webPort == null ? defaultPort : webPort;
	}

	public static void setWebPort(String port) {
		webPort = port;
	}
}
