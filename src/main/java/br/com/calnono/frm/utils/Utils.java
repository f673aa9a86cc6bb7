package br.com.calnono.frm.utils;

import com.saucelabs.saucerest.SauceREST;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Final, with static members only.
 */
public final class Utils {

	/** How many times the Sauce Labs build is asked for before giving up. */
	private static final int SAUCE_BUILD_TRIES = 10;

	/**
	 * The current date and time in the given SimpleDateFormat pattern.
	 */
	public static String getDateFormatted(String pattern) {
		return new SimpleDateFormat(pattern).format(new Date());
	}

	/**
	 * The first eight characters of a random UUID.
	 */
	public static String shortUUID() {
		return UUID.randomUUID().toString().substring(0, 8);
	}

	/**
	 * Pauses the calling thread for the given seconds.
	 */
	public static void wait(int seconds) throws InterruptedException {
		Thread.sleep(seconds * 1000L);
	}

	public static String getOSName() {
		return System.getProperty("os.name");
	}

	/**
	 * Asks Sauce Labs for the build of this thread (Globals.SauceLabs.BUILD) until it answers JSON,
	 * waiting a second between tries, and returns it. Throws IllegalStateException when it never
	 * does.
	 */
	public static JSONObject waitLoadJsonSauce(SauceREST sauceRest) throws InterruptedException {
		for (int i = 0; i < SAUCE_BUILD_TRIES; i++) {
			String build = sauceRest.getBuild(Globals.SauceLabs.BUILD.get());
			if (build != null && build.trim().startsWith("{")) {
				return new JSONObject(build);
			}
			wait(1);
		}
		throw new IllegalStateException("Build [" + Globals.SauceLabs.BUILD.get() + "] not found on saucelabs.");
	}

}
