/*
 * An unchecked exception whose message is the error code's format applied to the arguments.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public KDException(ErrorCode errorCode, Object... args) {
		super(String.format(errorCode.getMessage(), args));
	}
}
