package org.apache.log4j;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the logger the code names by the obfuscated class org.apache.log4j.q.
 * Only the members called: the factory b(Class) and the debug call d(String), written over
 * java.util.logging.
 */
public class q {
	private final Logger logger;

	private q(Logger logger) {
		this.logger = logger;
	}

	public static q b(Class<?> clazz) {
		return new q(Logger.getLogger(clazz.getName()));
	}

	public void d(String msg) {
		logger.log(Level.FINE, msg);
	}
}
