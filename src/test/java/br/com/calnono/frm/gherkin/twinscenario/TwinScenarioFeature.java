package br.com.calnono.frm.gherkin.twinscenario;

import br.com.calnono.frm.bdd.Feature;
import br.com.calnono.frm.bdd.Scenario;

/**
 * A user's feature that names one scenario twice.
 */
@Feature("Twins")
public class TwinScenarioFeature {

	@Scenario("Twice")
	public void first() {
	}

	@Scenario("Twice")
	public void second() {
	}

}
