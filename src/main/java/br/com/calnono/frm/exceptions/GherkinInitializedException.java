/*
 * Checked exception with no message, cause or members of its own.
 */
package br.com.calnono.frm.exceptions;

public class GherkinInitializedException extends Exception {

}
