/*
 * Checks one search end to end. TestNG runs setup before each test and teardown after it; in
 * between, the test gets the SearchPage, searches and compares the result text.
 */
package example;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.testng.TestConfig;

import java.lang.reflect.Method;

import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * TestConfig gives setup the web controller, the headless Chromium options and project.properties.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChromeOptions.class, propertiesFile = "project.properties")
public class SearchTest extends TestBase {

	@BeforeMethod
	public void before(Method method, ITestContext context) {
		setup(method, context);
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

	@Test
	public void searchShowsTheResults() throws Exception {
		SearchPage page = DefaultBaseController.getPage_(SearchPage.class);
		page.searchFor("testng");
		Assert.assertEquals(page.result().getText(), "Results for testng");
	}

}
