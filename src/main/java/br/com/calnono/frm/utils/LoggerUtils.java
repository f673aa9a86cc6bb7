package br.com.calnono.frm.utils;

import br.com.calnono.frm.helpers.ThreadHelper;

/**
 * Final, with static members only.
 */
public final class LoggerUtils {

	/**
	 * Prefixes a log message with the id of the calling thread, e.g. "[Thread 1] message".
	 */
	public static String getMessage(String message) {
		return "[Thread " + ThreadHelper.getThreadId() + "] " + message;
	}

}
