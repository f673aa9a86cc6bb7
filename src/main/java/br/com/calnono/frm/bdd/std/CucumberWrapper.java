package br.com.calnono.frm.bdd.std;

import br.com.calnono.frm.helpers.CucumberWrapperHelper;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.utils.LoggerUtils;

import java.lang.reflect.Method;

import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.log4testng.Logger;

/**
 * The purpose of this class is to execute the setup and teardown of the test
 * case.
 * 
 */
public class CucumberWrapper {

	private Logger logger = Logger.getLogger(CucumberWrapper.class);
	private CucumberAbstractTest cucumberTest;
	private CucumberWrapperHelper helper;

	/**
	 * The helper keeps a back-reference to this wrapper, and through getTest() reaches the test
	 * instance.
	 */
	public CucumberWrapper(CucumberAbstractTest cucumberAbstractTest) {
		this.cucumberTest = cucumberAbstractTest;
		helper = new CucumberWrapperHelper(this);
	}

	/**
	 * Execute the test case setup.
	 * 
	 * @param method
	 * @param context
	 */
	public void setup(Method method, ITestContext context, String scenario, String feature) {

		logger.warn("Initializing setup of cenario.");

		// Setup failures are logged and swallowed. Only when env.web.assertfail.onsetup is true
		// does the TestNG method fail. The closing log line is written either way.
		try {
			// Get test method information.
			helper.getTestMethod(method, context);

			// Set properties file name.
			helper.setPropertiesFileName();

			// Do test case setup.
			helper.doBefore(helper.getTestMethod(method, context), scenario, feature);

		} catch (Exception e) {
			logger.error(LoggerUtils.getMessage("Error on cenario setup."), e);
			if (PropertyHelper.getBooleanProperty("env.web.assertfail.onsetup")) {
				Assert.fail("Setup error.", e);
			}
		}

		logger.warn("Terminated setup of cenario.");
	}

	/**
	 * Execute the test case setup.
	 * 
	 * @param method
	 * @param context
	 */
	public void setup(Method method, ITestContext context, String scenario) {

		// This overload has no feature name. Its error handling matches the four-argument setup.
		logger.warn("Initializing setup of cenario.");

		try {
			// Get test method information.
			helper.getTestMethod(method, context);

			// Set properties file name.
			helper.setPropertiesFileName();

			// Do test case setup.
			helper.doBefore(helper.getTestMethod(method, context), scenario);

		} catch (Exception e) {
			logger.error(LoggerUtils.getMessage("Error on cenario setup."), e);
			if (PropertyHelper.getBooleanProperty("env.web.assertfail.onsetup")) {
				Assert.fail("Setup error.", e);
			}
		}

		logger.warn("Terminated setup of cenario.");
	}

	/**
	 * Execute the test case teardown.
	 * 
	 * @param method
	 * @param context
	 * @param testResult
	 */
	public void teardown(Method method, ITestContext context, ITestResult testResult) {

		logger.warn("Initializing tear down of cenario.");

		try {
			// doAfter runs only when one of these two flags is true. Otherwise teardown only
			// writes the log lines.
			if (PropertyHelper.getBooleanProperty("env.appium.aws")
					|| PropertyHelper.getBooleanProperty("env.testng.execution.test")) {
				helper.doAfter(helper.getTestMethod(method, context), testResult);
			}
		} catch (Exception e) {
			logger.error(LoggerUtils.getMessage("Error on cenario tear down."), e);
			// Teardown failures fail the method only when env.web.assertfail.onteardown is true.
			if (PropertyHelper.getBooleanProperty("env.web.assertfail.onteardown")) {
				Assert.fail("Teardown error.", e);
			}
		}

		logger.warn("Terminated tear down of cenario.");
	}

	/**
	 * Get the test class.
	 */
	public CucumberAbstractTest getTest() {
		return cucumberTest;
	}

}
