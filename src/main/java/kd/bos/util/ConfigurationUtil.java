/*
 * Reads settings through SystemProperties and keeps, per key, a thread-safe list of change
 * listeners, where several listeners may share a key in the order they were added.
 */
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigurationUtil {
	private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();

	public static String getString(String key) {
		return SystemProperties.getWithEnv(key);
	}

	public static void observeChange(String key, ConfigurationChangeListener listener) {
		LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
	}
}
