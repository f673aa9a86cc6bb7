/*
 * Two web tests whose setup is called with false as its third argument, and whose teardown is the
 * usual one. Each test adds the current driver to a static list, so an outer test can compare the
 * two.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.testng.TestConfig;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * A user's web tests sharing one browser: the three-argument setup with quitDriverAfter false.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "web.properties")
public class SharedBrowserFixture extends TestBase {

	/**
	 * Static and not cleared here, so it grows across runs of the class in one JVM.
	 */
	static final List<RemoteWebDriver> drivers = new ArrayList<>();

	@BeforeMethod
	public void before(Method method, ITestContext context) {
		setup(method, context, false);
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

	@Test
	public void first() throws Exception {
		DefaultBaseController.getPage_(FormPage.class).greet("one");
		drivers.add(DefaultBaseController.getDriver_());
	}

	/**
	 * dependsOnMethods runs second after first, so first's driver is at index 0.
	 */
	@Test(dependsOnMethods = "first")
	public void second() throws Exception {
		drivers.add(DefaultBaseController.getDriver_());
	}

}
