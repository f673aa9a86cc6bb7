package br.com.calnono.frm.gherkin;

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
	public void alterLogsADuplicateScenarioAndSchedulesNothing() {
		XmlSuite suite = GherkinTest.suite("@smoke");
		suite.getParameters().put("PropertiesFile", "gherkin-twin-scenario.properties");
		new XmlTest(suite).setName("user test");
		new CustomListener().alter(Collections.singletonList(suite));
		Assert.assertTrue(suite.getTests().isEmpty(), String.valueOf(suite.getTests()));
	}

}
