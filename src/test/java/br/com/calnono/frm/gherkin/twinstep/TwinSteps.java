package br.com.calnono.frm.gherkin.twinstep;

import br.com.calnono.frm.bdd.DesignSteps;
import br.com.calnono.frm.bdd.Step;

/**
 * A user's design steps that name one step twice.
 */
@DesignSteps
public class TwinSteps {

	@Step("I repeat myself")
	public void first() {
	}

	@Step("I repeat myself")
	public void second() {
	}

}
