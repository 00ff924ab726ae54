/*
 * Makes a Log that forwards both error methods to the SLF4J logger named after the given class.
 */
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
	public static Log getLog(Class<?> clazz) {
		Logger logger = LoggerFactory.getLogger(clazz);
		return new Log() {
			@Override
			public void error(String msg) {
				logger.error(msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				logger.error(msg, t);
			}
		};
	}
}
