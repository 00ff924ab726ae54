package kd.bos.zk;

public class ZKFactory {
	/**
	 * The root path of a config URL "host:port[,host:port]/root": "/root/", or "/" without one.
	 */
	public static String getZkRootPath(String configUrl) {
		int idx = configUrl.indexOf('/');
		String root = idx == -1 ? "" : configUrl.substring(idx + 1).split("\\?")[0];
		return root.isEmpty() ? "/" : "/" + root + "/";
	}
}
