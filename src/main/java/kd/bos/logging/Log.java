/*
 * Minimal logger with only error messages, with or without a throwable.
 */
package kd.bos.logging;

public interface Log {
	void error(String msg);

	void error(String msg, Throwable t);
}
