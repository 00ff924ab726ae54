/*
 * Logs an OutOfMemoryError at error level with its message and stack trace through the class's
 * Log.
 */
package kd.bos.thread;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class OutOfMemoryObserver {
	private static final Log LOGGER = LogFactory.getLog(OutOfMemoryObserver.class);

	public static void onOutOfMemory(OutOfMemoryError error) {
		LOGGER.error("OutOfMemoryError: " + error.getMessage(), error);
	}
}
