/*
 * Checked exception that wraps the cause of an execution failure under a fixed message.
 */
package br.com.calnono.frm.exceptions;

public class GherkinException extends Exception {

	public GherkinException(Throwable e) {
		super("An execution exception occured.", e);
	}

}
