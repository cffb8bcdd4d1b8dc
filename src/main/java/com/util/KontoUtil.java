/*
 * Formats an exception as "[java.io.IOException]: message", using "-" for a null message.
 */
package com.util;

public class KontoUtil {
	public static String formatException(Exception exc) {
		return String.format("[%s]: %s",
				exc.getClass().getName(),
				exc.getMessage() == null ? "-" : exc.getMessage());
	}
}
