package br.com.calnono.frm.cucumber;

import br.com.calnono.frm.bdd.std.CucumberAbstractTest;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.testng.TestConfig;

import io.cucumber.testng.CucumberOptions;

/**
 * A user's Cucumber runner over cucumber/greet.feature with cucumber-pdf.properties.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "cucumber-pdf.properties")
@CucumberOptions(features = "classpath:cucumber/greet.feature", glue = "br.com.calnono.frm.cucumber.glue")
public class PdfRunner extends CucumberAbstractTest {
}
