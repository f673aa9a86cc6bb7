package br.com.calnono.frm.gherkin;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.testng.TestClassTemplate;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

/**
 * A user's @TestConfig class on the listener's annotation mode that runs the scenario named by
 * the feature and scenario parameters through TestClassTemplate.
 */
@TestConfig(controllerType = EmptyController.class, propertiesFile = "gherkin.properties")
public class TemplateFixture extends TestClassTemplate {

	@Override
	@Test
	@Parameters({"feature", "scenario", "row"})
	public void executeScenario(String feature, String scenario, String row) {
		super.executeScenario(feature, scenario, row);
	}

}
