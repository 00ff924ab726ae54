package kd.bos.encrypt;

public class Encrypters {
	/**
	 * Decodes a password of a config URL. The platform's encoding is not known here, so a plain
	 * value is taken as it is.
	 */
	public static String decode(String value) {
		return value;
	}
}
