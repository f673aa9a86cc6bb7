package br.com.calnono.frm.gherkin;

import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.testng.TestConfig;

import java.lang.reflect.Method;

import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * A user's test on the TestBase start that drives in-house Gherkin from its own code.
 */
@TestConfig(controllerType = EmptyController.class, propertiesFile = "gherkin.properties")
public class ChainFixture extends TestBase {

	@BeforeMethod
	public void before(Method method, ITestContext context) {
		setup(method, context);
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

	@Test
	public void buys() throws Exception {
		Gherkin.given_("I open the cart").when_("I pay").and_("I dance").then_("I get a receipt").execute_();
		Gherkin.executeScenario_("Shop", "Nested");
	}

}
