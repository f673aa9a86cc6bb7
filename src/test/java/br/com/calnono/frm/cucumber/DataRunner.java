package br.com.calnono.frm.cucumber;

import br.com.calnono.frm.bdd.std.CucumberAbstractTest;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.testng.TestConfig;

import io.cucumber.testng.CucumberOptions;

/**
 * A user's Cucumber runner over cucumber/data.feature with cucumber.properties.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "cucumber.properties")
@CucumberOptions(features = "classpath:cucumber/data.feature", glue = "br.com.calnono.frm.cucumber.glue")
public class DataRunner extends CucumberAbstractTest {
}
