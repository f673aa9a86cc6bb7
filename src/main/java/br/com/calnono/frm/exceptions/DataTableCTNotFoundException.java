package br.com.calnono.frm.exceptions;

/**
 * Raised when no row of the DataTable holds the requested CT.
 */
public class DataTableCTNotFoundException extends Exception {

	public DataTableCTNotFoundException(int ct) {
		super("CT [" + ct + "] not found in the datatable.");
	}

}
