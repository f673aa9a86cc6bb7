package br.com.calnono.frm.helpers;

/**
 * Helpers on the calling thread.
 */
public class ThreadHelper {

	/**
	 * Id of the calling thread.
	 */
	public static long getThreadId() {
		return Thread.currentThread().getId();
	}

	/**
	 * Pauses the calling thread for the given milliseconds.
	 */
	public static void wait_(long milliseconds) throws InterruptedException {
		Thread.sleep(milliseconds);
	}

}
