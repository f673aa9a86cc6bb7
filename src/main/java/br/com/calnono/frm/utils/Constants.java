package br.com.calnono.frm.utils;

/**
 * Final, with static members only.
 */
public final class Constants {

	/**
	 * value to set an empty string;
	 */
	public static final String EMPTY_STRING = "";

	/**
	 * the value to set a wait keyboard for
	 */
	public static final int WAIT_KEYBOARD = 20;

}
