package kd.bos.config.client.configcenter;

public class KConfigCenterFactory {
	private static final String DB_PREFIX = "db@";

	/**
	 * The config center of the cluster. DB is the only type here: its url is "db@" followed by a
	 * JDBC URL.
	 */
	public static KConfigCenterSourceSave getSourceForSave(ConfigType type, String url, String clusterName) {
		return new KConfigCenterSourceSave(url.substring(DB_PREFIX.length()), clusterName);
	}
}
