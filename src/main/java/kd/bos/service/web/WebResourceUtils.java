package kd.bos.service.web;

public class WebResourceUtils {
	/**
	 * The class-path path of the web.xml template that both embedded servers use.
	 */
	public static String getWebReousrceXmlPath() {
		return "kd/bos/service/web/web.xml";
	}
}
