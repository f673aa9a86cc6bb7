package br.com.calnono.frm.gherkin;

import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's test on the TestBase start that drives in-house Gherkin from its own code.
 */
@TestConfig(controllerType = EmptyController.class, propertiesFile = "gherkin.properties")
public class ChainFixture extends TestBaseFixture {

	@Test
	public void buys() throws Exception {
		Assert.assertThrows(AssertionError.class, () -> Gherkin.given_("I open the cart").when_("I pay").and_("I dance"));
		Gherkin.given_("I open the cart").when_("I pay").then_("I get a receipt").execute_();
		Gherkin.executeScenario_("Shop", "Nested");
	}

}
