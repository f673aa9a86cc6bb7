/*
 * Checked exception that wraps any cause under one fixed general message.
 */
package br.com.calnono.frm.exceptions;

public class GenericException extends Exception {

	public GenericException(Throwable e) {
		super("An generic exception occured.", e);
	}

}
