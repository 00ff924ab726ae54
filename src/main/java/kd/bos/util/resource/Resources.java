package kd.bos.util.resource;

/**
 * Localized texts. No resource bundle ships here, so the text in the default language is used.
 */
public class Resources {
	public static String getString(String text, String key, String project, Object... args) {
		return args.length == 0 ? text : String.format(text, args);
	}
}
