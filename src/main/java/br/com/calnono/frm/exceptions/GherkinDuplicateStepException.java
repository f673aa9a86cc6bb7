package br.com.calnono.frm.exceptions;

/**
 * Raised when two step methods carry the same step clause.
 */
public class GherkinDuplicateStepException extends Exception {

	private final String step;

	public GherkinDuplicateStepException(String step) {
		super("Duplicated step [" + step + "].");
		this.step = step;
	}

	public String getStep() {
		return step;
	}

}
