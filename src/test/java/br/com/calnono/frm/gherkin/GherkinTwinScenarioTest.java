/*
 * Points the tag-mode suite at gherkin-twin-scenario.properties, whose features package names one
 * scenario twice. It then calls alter directly. alter must leave the suite with no tests at all,
 * and later lookups must keep failing: GherkinScanner.getInstance throws a NullPointerException,
 * and Gherkin.createOrInstance throws the duplicate exception on every try.
 */
package br.com.calnono.frm.gherkin;

import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.bdd.GherkinScanner;
import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.testng.CustomListener;

import java.util.Collections;

import org.testng.Assert;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * A JVM of its own: its features package holds a scenario named twice.
 */
public class GherkinTwinScenarioTest {

	@Test
	public void alterLogsADuplicateScenarioAndSchedulesNothing() throws Exception {
		XmlSuite suite = GherkinTest.suite("@smoke");
		// This replaces the gherkin.properties that suite set.
		suite.getParameters().put("PropertiesFile", "gherkin-twin-scenario.properties");
		// The user test is added before alter, so an empty list afterwards shows alter removed it
		// too.
		new XmlTest(suite).setName("user test");
		new CustomListener().alter(Collections.singletonList(suite));
		Assert.assertTrue(suite.getTests().isEmpty(), String.valueOf(suite.getTests()));
		// the failed scans leave no half-built scanner or Gherkin behind
		Assert.assertThrows(NullPointerException.class, GherkinScanner::getInstance);
		// The call is tried twice, so the second attempt must fail the same way instead of
		// returning a stored instance.
		for (int i = 0; i < 2; i++) {
			Assert.assertThrows(GherkinDuplicateScenarioException.class, () -> Gherkin.createOrInstance(EmptyController.class));
		}
	}

}
