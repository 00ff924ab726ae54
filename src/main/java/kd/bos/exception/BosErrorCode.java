package kd.bos.exception;

public class BosErrorCode {
	/**
	 * A platform error whose message is its single argument.
	 */
	public static final ErrorCode bOS = new ErrorCode("bOS", "%s");
}
