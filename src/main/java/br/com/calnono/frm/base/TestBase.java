/*
 * Runs shared per-scenario setup and tear down for test classes, and keeps two per-thread flags so
 * parallel test threads do not overwrite each other's state. Setup finds the TestNG method for the
 * reflected Method and picks the properties file from the test class configuration. It calls the
 * helper's before-step only when the AWS Appium or TestNG execution property is on, and tear down
 * checks the same properties before the after-step. The three-argument setup records whether the
 * driver is quit after each scenario, and teardown reads that flag to choose the doAfter variant.
 * Errors are logged, and they fail the test only when the matching assertfail property is set.
 */
package br.com.calnono.frm.base;

import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.helpers.TestBaseHelper;
import br.com.calnono.frm.utils.Globals;
import br.com.calnono.frm.utils.LoggerUtils;

import java.lang.reflect.Method;

import org.testng.Assert;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.log4testng.Logger;

/**
 * TestBase class is the base class for test classes in your project. This
 * class provides setup and tear down of scenarios.
 */
public abstract class TestBase {
	/**
	 * Per-thread marker for the first setup on that thread. It is null until a setup runs, then
	 * true, and the three-argument setup sets it to false when it finishes, so only the first such
	 * call on a thread passes true to doBefore.
	 */
	private static ThreadLocal<Boolean> firstTime = new ThreadLocal<Boolean>();
	/**
	 * Per-thread choice of whether the driver is quit after each scenario. Only the first setup on
	 * a thread writes it, because later calls find a non-null value. Teardown treats anything
	 * except an explicit false as quit-after.
	 */
	private static ThreadLocal<Boolean> quitDriverAfter = new ThreadLocal<Boolean>();
	
	/*
	 * Utils
	 */
	Logger logger = Logger.getLogger(TestBase.class);
	
	/*
	 * Helpers
	 */
	TestBaseHelper testBaseHelper = new TestBaseHelper();
	
	public void setup(Method method, ITestContext context) {
		logger.warn("Initializing setup of cenario.");
		
		// Defaults to quitting the driver after each scenario when no earlier setup on this thread
		// chose otherwise.
		if (quitDriverAfter.get() == null)
			quitDriverAfter.set(true);
		
		if (firstTime.get() == null)
			firstTime.set(true);
			
		try {	
			ITestNGMethod testNGMethod = testBaseHelper.getTestMethod(method, context);
			// The properties file name is set first, before the property lookups below.
			testBaseHelper.setPropertiesFileName(testBaseHelper.getTestClassConfig(testNGMethod));
			
			if (PropertyHelper.getBooleanProperty("env.appium.aws") || 
					PropertyHelper.getBooleanProperty("env.testng.execution.test"))
				testBaseHelper.doBefore(testBaseHelper.getTestMethod(method, context));
		}
		catch (Exception e) {
			logger.error(LoggerUtils.getMessage("Error on cenario setup."), e);
			if (PropertyHelper.getBooleanProperty("env.web.assertfail.onsetup"))
				Assert.fail("Setup error.", e);
		}
		
		logger.warn("Terminated setup of cenario.");
	}
	
	/**
	 * Does the same steps as the two-argument setup, but passes the caller's quitDriverAfter and
	 * the thread's first-time flag to doBefore. The parameter shadows the static field, hence the
	 * TestBase prefix when storing it.
	 */
	public void setup(Method method, ITestContext context, Boolean quitDriverAfter) {
		logger.warn("Initializing setup of cenario.");
		
		if (TestBase.quitDriverAfter.get() == null)
			TestBase.quitDriverAfter.set(quitDriverAfter);
		
		if (firstTime.get() == null)
			firstTime.set(true);
			
		try {	
			ITestNGMethod testNGMethod = testBaseHelper.getTestMethod(method, context);
			testBaseHelper.setPropertiesFileName(testBaseHelper.getTestClassConfig(testNGMethod));
			
			if (PropertyHelper.getBooleanProperty("env.appium.aws") || 
					PropertyHelper.getBooleanProperty("env.testng.execution.test"))
				testBaseHelper.doBefore(testBaseHelper.getTestMethod(method, context), quitDriverAfter, firstTime.get());
		}
		catch (Exception e) {
			logger.error(LoggerUtils.getMessage("Error on cenario setup."), e);
			if (PropertyHelper.getBooleanProperty("env.web.assertfail.onsetup"))
				Assert.fail("Setup error.", e);
		}
		
		logger.warn("Terminated setup of cenario.");
		// Cleared once a setup reaches its end, including one whose error was only logged, so
		// every later setup on this thread passes false.
		firstTime.set(false);
	}
	
	public void teardown(Method method, ITestContext context, ITestResult testResult) {
		logger.warn("Initializing tear down of cenario.");
		
		try {
			// Total number of test methods in the context, passed to doAfter when the driver is
			// kept between scenarios.
			int countScenarios = context.getAllTestMethods().length;
			
			if (PropertyHelper.getBooleanProperty("env.appium.aws") ||
					PropertyHelper.getBooleanProperty("env.testng.execution.test")){
				// Only an explicit false stored by setup selects the variant that takes the
				// scenario count; null (no setup on this thread) or true use the plain doAfter.
				if (quitDriverAfter.get() != null && quitDriverAfter.get().booleanValue() == false)
					testBaseHelper.doAfter(testBaseHelper.getTestMethod(method, context), testResult, countScenarios);
				else
					testBaseHelper.doAfter(testBaseHelper.getTestMethod(method, context), testResult);
			}
			
			// Reports PASSED only for ITestResult.SUCCESS; every other status, skipped included,
			// is logged as FAILED.
			if (PropertyHelper.getBooleanProperty("env.web.saucelabs")) 
				logger.info("Cenario [" + method.getName().toUpperCase() + "], status run [" + ((testResult.getStatus() == ITestResult.SUCCESS) ? "Passed" : "Failed").toUpperCase() + "], name build [" + Globals.SauceLabs.BUILD.get() + "] and URL saucelabs [" + Globals.SauceLabs.URL_BUILD.get() + "]");
		}
		catch (Exception e) {
			logger.error(LoggerUtils.getMessage("Error on cenario tear down."), e);	
			if (PropertyHelper.getBooleanProperty("env.web.assertfail.onteardown"))
				Assert.fail("Teardown error.", e);
		}

		logger.warn("Terminated tear down of cenario.");
	}
}
