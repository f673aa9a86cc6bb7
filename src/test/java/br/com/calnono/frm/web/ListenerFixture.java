package br.com.calnono.frm.web;

import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

/**
 * A user's web test on the listener start: CustomListener sets up and tears down around it.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "web.properties")
public class ListenerFixture {

	@Test
	@Parameters({"feature", "scenario", "row"})
	public void scenario(String feature, String scenario, String row) throws Exception {
		Gherkin.executeScenario_(feature, scenario);
	}

}
