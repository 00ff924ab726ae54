package kd.bos.util;

/**
 * A setting is read from the system properties first, then from the environment variable of the
 * same name.
 */
public class SystemProperties {
	public static String getWithEnv(String key) {
		return getWithEnv(key, null);
	}

	public static String getWithEnv(String key, String defaultValue) {
		String value = System.getProperty(key);
		if (value == null) {
			value = System.getenv(key);
		}
		return value == null ? defaultValue : value;
	}
}
