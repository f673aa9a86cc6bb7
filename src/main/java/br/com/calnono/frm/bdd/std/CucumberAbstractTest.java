/*
 * Runs each Cucumber scenario as one TestNG test invocation. setupClass builds the Cucumber runner
 * and the CucumberWrapper. The scenarios data provider feeds runScenario one scenario and its
 * feature per row. Around each invocation, setup records the current scenario and passes its text
 * to the wrapper, and teardown hands the result to the wrapper. teardownClass closes the runner
 * once all rows have run.
 */
package br.com.calnono.frm.bdd.std;

import br.com.calnono.frm.helpers.LoggerHelper;

import io.cucumber.testng.AbstractTestNGCucumberTests;
import io.cucumber.testng.FeatureWrapper;
import io.cucumber.testng.Pickle;
import io.cucumber.testng.PickleWrapper;
import io.cucumber.testng.TestNGCucumberRunner;

import java.lang.reflect.Method;

import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class CucumberAbstractTest extends AbstractTestNGCucumberTests {

	private TestNGCucumberRunner testNGCucumberRunner;
	private CucumberWrapper wrapper;
	private String scenario;
	private String feature;
	private Pickle currentScenario;
	private LoggerHelper logger;

	/**
	 * Execute the setup of the test case.
	 * 
	 * @throws Exception
	 */
	@BeforeClass(alwaysRun = true)
	public void setupClass() throws Exception {
		testNGCucumberRunner = new TestNGCucumberRunner(this.getClass());
		wrapper = new CucumberWrapper(this);
	}

	@BeforeMethod
	public void setup(Object[] params, Method method, ITestContext context) {

		// TestNG passes runScenario's two arguments here. With fewer than two, these fields keep
		// their previous values, or null on the first call.
		if (params.length >= 2) {
			PickleWrapper pickleWrapper = (PickleWrapper) params[0];
			FeatureWrapper featureWrapper = (FeatureWrapper) params[1];
			currentScenario = pickleWrapper.getPickle();
			scenario = params[0].toString();
			feature = params[1].toString();
		}

		// The wrapper is only created in setupClass, so that method must run first.
		wrapper.setup(method, context, scenario, feature);
		logger = new LoggerHelper(CucumberAbstractTest.class);
	}

	@AfterMethod
	public void teardown(Method method, ITestContext context, ITestResult testResult) {
		wrapper.teardown(method, context, testResult);
	}

	@Test(groups = "cucumber", description = "Runs Cucumber Scenarios", dataProvider = "scenarios")
	public void runScenario(PickleWrapper pickleWrapper, FeatureWrapper featureWrapper) throws Throwable {
		// Each data provider row holds two columns, so both parameters are declared even though
		// only the scenario is run.
		testNGCucumberRunner.runScenario(pickleWrapper.getPickle());
	}

	/**
	 * Returns two dimensional array of PickleWrapper scenarios with their
	 * associated FeatureWrapper feature.
	 *
	 * @return a two dimensional array of scenarios features.
	 */
	@DataProvider
	public Object[][] scenarios() {
		// If the runner was never created, an empty array gives TestNG no rows to run.
		if (testNGCucumberRunner == null) {
			return new Object[0][0];
		}
		return testNGCucumberRunner.provideScenarios();
	}

	/**
	 * Execute the teardown of the test case.
	 * 
	 * @throws Exception
	 */
	@AfterClass(alwaysRun = true)
	public void teardownClass() throws Exception {
		// When setupClass failed before creating the runner, there is nothing to finish.
		if (testNGCucumberRunner != null) {
			testNGCucumberRunner.finish();
		}
	}

	/**
	 * Returns the scenario recorded by the latest setup, or null if no setup has recorded one yet.
	 */
	public Pickle getCurrentScenario() {
		return currentScenario;
	}

}
