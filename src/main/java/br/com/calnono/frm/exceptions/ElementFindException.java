/*
 * Checked exception that wraps the cause of a failed element lookup under a fixed message.
 */
package br.com.calnono.frm.exceptions;

public class ElementFindException extends Exception {

	public ElementFindException(Throwable e) {
		super("An exception occured during element finding.", e);
	}

}
