package br.com.calnono.frm.cucumber;

import br.com.calnono.frm.bdd.std.CucumberAbstractTest;

import io.cucumber.testng.CucumberOptions;

/**
 * A user's Cucumber runner whose plugin name Cucumber cannot read, so no runner is made.
 */
@CucumberOptions(features = "classpath:cucumber/greet.feature", glue = "br.com.calnono.frm.cucumber.glue", plugin = "no-such-plugin")
public class BadPluginRunner extends CucumberAbstractTest {
}
