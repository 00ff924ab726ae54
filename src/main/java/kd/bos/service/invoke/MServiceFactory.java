package kd.bos.service.invoke;

public class MServiceFactory {
	/**
	 * The micro-service defined at the path, or null. This program defines no micro-services.
	 */
	public static Object getServiceDefineByPath(String path) {
		return null;
	}
}
