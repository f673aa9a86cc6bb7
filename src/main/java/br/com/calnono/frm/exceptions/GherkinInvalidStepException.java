package br.com.calnono.frm.exceptions;

/**
 * Raised when a queued method is not annotated as a step.
 */
public class GherkinInvalidStepException extends Exception {

	public GherkinInvalidStepException(String methodName) {
		super("Method [" + methodName + "] is not a valid step.");
	}

}
