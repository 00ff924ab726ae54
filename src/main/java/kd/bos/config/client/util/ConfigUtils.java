/*
 * Builds a cluster's setting paths from the root of the configUrl setting, then cluster,
 * "/config/", app and a leaf; with configUrl "h:1/r", cluster c and app a, the property path is
 * /r/c/config/a/prop, and common settings use app "common".
 */
package kd.bos.config.client.util;

import kd.bos.util.SystemProperties;
import kd.bos.zk.ZKFactory;

/**
 * Paths of a cluster's settings under the root of the configUrl setting.
 */
public class ConfigUtils {
	public static String getCommonPropertyPath(String clusterName) {
		return getAppPropertyPath(clusterName, "common");
	}

	public static String getAppPropertyPath(String clusterName, String appName) {
		return getAppPath(clusterName, appName) + "/prop";
	}

	public static String getAppServicePath(String clusterName, String appName) {
		return getAppPath(clusterName, appName) + "/service";
	}

	private static String getAppPath(String clusterName, String appName) {
		return ZKFactory.getZkRootPath(SystemProperties.getWithEnv("configUrl")) + clusterName + "/config/" + appName;
	}
}
