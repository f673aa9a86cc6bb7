package br.com.calnono.frm.exceptions;

/**
 * Raised when a lookup finds no element and env.exceptions.trigger.whenelementnotfound is true.
 */
public class NoneElementFoundException extends Exception {

	public NoneElementFoundException() {
		super("None element found.");
	}

}
