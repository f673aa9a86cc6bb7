package br.com.calnono.frm.cucumber;

import br.com.calnono.frm.bdd.std.CucumberAbstractTest;

import io.cucumber.testng.CucumberOptions;

/**
 * A user's Cucumber runner that forgot @TestConfig.
 */
@CucumberOptions(features = "classpath:cucumber/greet.feature", glue = "br.com.calnono.frm.cucumber.glue")
public class NoConfigRunner extends CucumberAbstractTest {
}
