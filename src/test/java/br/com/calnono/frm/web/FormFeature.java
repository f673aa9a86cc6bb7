/*
 * One web-tagged Gherkin scenario whose three step texts match FormSteps' @Step texts; execute_
 * runs them.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.bdd.Feature;
import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.bdd.Scenario;
import br.com.calnono.frm.bdd.Tags;

/**
 * The in-house Gherkin feature of the form page.
 */
@Feature("Form")
public class FormFeature {

	@Scenario("Greet")
	@Tags({"web"})
	public void greet() throws Exception {
		Gherkin.given_("I type Ana").when_("I greet").then_("I am greeted").execute_();
	}

}
