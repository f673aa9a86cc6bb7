/*
 * Drives per-scenario setup and teardown for a Cucumber run under TestNG, based on the TestConfig
 * annotation on the runner's test class. The constructor reads that annotation and picks the
 * property file. A doBefore overload then initializes the controller, applies web options,
 * prepares screenshot and PDF output, runs setup_, positions the data table on the row named by
 * the scenario's @ct tag and opens the configured URL. doAfter reports the result, tears down and
 * closes the PDF. Scenario and feature names are shared through Globals and cleared at the end of
 * doAfter.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.bdd.std.CucumberWrapper;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.exceptions.DataTableCTNotFoundException;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.utils.Globals;
import br.com.calnono.frm.utils.ScreenshotUtils;
import br.com.calnono.frm.utils.StandardNullOptions;

import io.cucumber.java.Scenario;
import io.cucumber.testng.Pickle;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

public class CucumberWrapperHelper {

	private CucumberWrapper parent;
	/**
	 * Read once in the constructor; setDataTableRow skips all data table work while this is null.
	 */
	private TestConfig config;
	/**
	 * Tags of the last scenario passed to loadAndSetDataTableRow, keyed by lowercased name
	 * including the leading @.
	 */
	private Map<String, String> tagsMap;
	private LoggerHelper logger = new LoggerHelper(CucumberWrapperHelper.class);

	public CucumberWrapperHelper(CucumberWrapper parent) {
		super();
		this.parent = parent;
		// The config must be loaded first, because setPropertiesFileName dereferences it and would
		// throw a NullPointerException otherwise.
		loadTestConfig();
		setPropertiesFileName();
	}

	public void loadTestConfig() {

		if (hasTestConfig()) {
			config = getTestClassConfig();
		} else {
			// Fails construction outright when the annotation is missing, so a helper never exists
			// without a config.
			throw new IllegalAccessError(
					"Test config annotation is not present on your test runner class. Please add an annotation of type "
							+ "TestConfig to your runner class");
		}

	}

	public void doBefore(Scenario scenario) throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		// Controller initialization comes first because doWebCustomizations casts the controller
		// instance returned by getInstance.
		if (this.config.controllerType() != null) {
			DefaultBaseController.initializeController(config.controllerType());
		}

		doWebCustomizations(this.config);

		// Screenshot directories are created locally only when not running on AWS; both PDF and
		// screenshot output need them.
		if ((PropertyHelper.getBooleanProperty("env.pdf.generate")
				|| PropertyHelper.getBooleanProperty("env.screenshot.take"))
				&& PropertyHelper.getBooleanProperty("env.appium.aws") == false) {
			ScreenshotUtils.createScreenshotDirectory_(scenario.getName());
		}

		if (PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.appium.aws") == false) {
			// The PDF goes inside the screenshot directory created just above, named after the
			// scenario.
			PDFHelper.initialize_(ScreenshotUtils.getDir_() + scenario.getName(), scenario.getName(), config, date);
		}

		DefaultBaseController.setup_();

		// The data table row is selected after setup_, and navigate reads the driver through
		// getDriver_, so it runs last.
		loadAndSetDataTableRow(scenario);
		navigate(this.config);
	}

	public void doBefore(ITestNGMethod method, String scenario, String feature) throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Runs only for before-configuration or test methods, and only when the test class carries
		// TestConfig; other methods skip all setup.
		if (this.isBeforeMethod(method) || this.isTestMethod(method)) {
			// This local config shadows the field, so a config read here is not stored for
			// setDataTableRow.
			TestConfig config = this.getTestClassConfig();

			if (config.controllerType() != null) {
				DefaultBaseController.initializeController(config.controllerType());
			}

			doWebCustomizations(config);

			// Names are published before the directories are created so other code reading Globals
			// during setup sees this scenario.
			Globals.setScenarioName(scenario);
			Globals.setFeatureName(feature);

			if ((PropertyHelper.getBooleanProperty("env.pdf.generate")
					|| PropertyHelper.getBooleanProperty("env.screenshot.take"))
					&& PropertyHelper.getBooleanProperty("env.appium.aws") == false) {
				ScreenshotUtils.createScreenshotDirectory_(feature, scenario);
			}

			if (PropertyHelper.getBooleanProperty("env.pdf.generate")
					&& PropertyHelper.getBooleanProperty("env.appium.aws") == false) {
				// Double quotes are stripped from the scenario name before it becomes part of a
				// file path.
				PDFHelper.initialize_(ScreenshotUtils.getDir_() + scenario.replace("\"", ""),
						parent.getTest().getCurrentScenario().getName(), config, date);
			}

			// On AWS, output goes under the directory named by the DEVICEFARM_LOG_DIR environment
			// variable, in a folder named after the current scenario.
			if (PropertyHelper.getBooleanProperty("env.screenshot.take")
					&& PropertyHelper.getBooleanProperty("env.appium.aws")) {
				logger.debug("Creating directory [" + System.getenv("DEVICEFARM_LOG_DIR") + File.separator
						+ parent.getTest().getCurrentScenario().getName() + "] for AWS");
				new File(System.getenv("DEVICEFARM_LOG_DIR") + File.separator
						+ parent.getTest().getCurrentScenario().getName()).mkdirs();
			}
			if (PropertyHelper.getBooleanProperty("env.pdf.generate")
					&& PropertyHelper.getBooleanProperty("env.appium.aws")) {
				PDFHelper.initialize_(System.getenv("DEVICEFARM_LOG_DIR") + File.separator
						+ parent.getTest().getCurrentScenario().getName() + File.separator + scenario, scenario, config,
						date);
			}

			DefaultBaseController.setup_();

			// A Sauce Labs session is started only after setup_, once the controller can report
			// whether it is running there.
			if (DefaultBaseController.getInstance().isSauceLabsRunning()) {

				DefaultBaseController.getInstance().startSauceLabsSession(Globals.SauceLabs.USER, Globals.SauceLabs.KEY,
						Globals.SauceLabs.DATA_CENTER, Globals.SauceLabs.URL, true);
			}

			this.loadAndSetDataTableRow(this.parent.getTest().getCurrentScenario());
			this.navigate(config);
		}
	}

	/**
	 * Same sequence as the overload that also takes a feature, but sets no feature name and uses
	 * the scenario name unchanged in the local PDF path.
	 */
	public void doBefore(ITestNGMethod method, String scenario) throws Exception {
		SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		if (this.isBeforeMethod(method) || this.isTestMethod(method)) {
			TestConfig config = this.getTestClassConfig();

			if (config.controllerType() != null) {
				DefaultBaseController.initializeController(config.controllerType());
			}

			doWebCustomizations(config);

			Globals.setScenarioName(scenario);

			if ((PropertyHelper.getBooleanProperty("env.pdf.generate")
					|| PropertyHelper.getBooleanProperty("env.screenshot.take"))
					&& PropertyHelper.getBooleanProperty("env.appium.aws") == false) {
				ScreenshotUtils.createScreenshotDirectory_(scenario);
			}

			if (PropertyHelper.getBooleanProperty("env.pdf.generate")
					&& PropertyHelper.getBooleanProperty("env.appium.aws") == false) {
				PDFHelper.initialize_(ScreenshotUtils.getDir_() + scenario,
						parent.getTest().getCurrentScenario().getName(), config, date);
			}

			if (PropertyHelper.getBooleanProperty("env.screenshot.take")
					&& PropertyHelper.getBooleanProperty("env.appium.aws")) {
				logger.debug("Creating directory [" + System.getenv("DEVICEFARM_LOG_DIR") + File.separator
						+ parent.getTest().getCurrentScenario().getName() + "] for AWS");
				new File(System.getenv("DEVICEFARM_LOG_DIR") + File.separator
						+ parent.getTest().getCurrentScenario().getName()).mkdirs();
			}
			if (PropertyHelper.getBooleanProperty("env.pdf.generate")
					&& PropertyHelper.getBooleanProperty("env.appium.aws")) {
				PDFHelper.initialize_(System.getenv("DEVICEFARM_LOG_DIR") + File.separator
						+ parent.getTest().getCurrentScenario().getName() + File.separator + scenario, scenario, config,
						date);
			}

			DefaultBaseController.setup_();

			if (DefaultBaseController.getInstance().isSauceLabsRunning()) {

				DefaultBaseController.getInstance().startSauceLabsSession(Globals.SauceLabs.USER, Globals.SauceLabs.KEY,
						Globals.SauceLabs.DATA_CENTER, Globals.SauceLabs.URL, true);
			}

			this.loadAndSetDataTableRow(this.parent.getTest().getCurrentScenario());
			this.navigate(config);
		}
	}

	/**
	 * Teardown runs only for test methods, and only when a controller type is configured and the
	 * controller was actually initialized.
	 */
	public void doAfter(ITestNGMethod method, ITestResult testResult) throws Exception {
		if (this.isTestMethod(method)) {
			TestConfig config = this.getTestClassConfig();

			if (config.controllerType() != null && DefaultBaseController.isControllerInitialized()) {
				// The failure screenshot is added before tearDown_, and terminate_ runs last, even
				// when a step before it throws, so the PDF includes it.
				try {
					if (PropertyHelper.getBooleanProperty("env.pdf.generate") && !testResult.isSuccess()) {
						PDFHelper.addTextScreenshotFinalReport_("Error thrown on scenario execution",
								PropertyHelper.getBooleanProperty("env.screenshot.take"), testResult.getThrowable());
					}

					if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
						if (testResult.isSuccess()) {
							DefaultBaseController.getInstance().passSauceLabsJob();
						} else {
							DefaultBaseController.getInstance().failSauceLabsJob();
						}
					}

					DefaultBaseController.tearDown_();

					// Web runs also kill leftover processes after the driver is torn down.
					if (config.controllerType() == WebController.class) {
						PageBase.killAllProcesses();
					}
				} finally {
					if (PropertyHelper.getBooleanProperty("env.pdf.generate")) {
						PDFHelper.terminate_(testResult.isSuccess());
					}
				}
			}
		}

		// Names are cleared even for non-test methods, so a later scenario never inherits stale
		// values.
		Globals.setScenarioName("");
		Globals.setFeatureName("");

	}

	/**
	 * Throws NullPointerException instead of returning false when the parent or its test object is
	 * missing.
	 */
	public boolean hasTestConfig() {
		if (this.parent == null) {
			throw new NullPointerException("Parent object is null. It's not possible to check if test has configuration."
					+ " Ensure your runner class is properly configured.");
		} else if (this.parent.getTest() == null) {
			throw new NullPointerException(
					"Test object is null. It's not possible to check if test has configuration."
							+ " Ensure your runner class is properly configured.");
		} else {
			return this.parent.getTest().getClass().isAnnotationPresent(TestConfig.class);
		}
	}

	public TestConfig getTestClassConfig() {

		// Returns null when the annotation is absent, so callers that use the result directly will
		// fail on the next dereference.
		if (hasTestConfig()) {
			return this.parent.getTest().getClass().getAnnotation(TestConfig.class);
		} else {
			return null;
		}
	}

	public void doWebCustomizations(TestConfig config) throws Exception {

		// Options are applied only when the annotation names a custom options class and the
		// controller is the web one; the default StandardNullOptions means no customization.
		if (config.customizedOptions() != StandardNullOptions.class) {
			if (config.controllerType() == WebController.class) {

				// The options class is created reflectively, so it needs an accessible no-argument
				// constructor.
				MutableCapabilities options = config.customizedOptions().newInstance().getOptions();

				((WebController) DefaultBaseController.getInstance()).addOptions(options);
			}
		}
	}

	public void loadAndSetDataTableRow(Scenario scenario) throws Exception {
		int ct = 0;
		String wsName = null;
		tagsMap = this.getMapFromTags(scenario.getSourceTagNames());

		if (tagsMap.containsKey("@ct")) {
			// A non-numeric @ct value makes parseInt throw NumberFormatException.
			ct = Integer.parseInt(tagsMap.get("@ct"));
		}
		// tag keys keep their leading @ and are stored lowercased by getMapFromTags
		if (tagsMap.containsKey("@wsname")) {
			wsName = tagsMap.get("@wsname");
		}

		setDataTableRow(ct, wsName);
	}

	public void loadAndSetDataTableRow(Pickle scenario) throws Exception {
		Collection<String> tags = scenario.getTags();
		tagsMap = this.getMapFromTags(tags);
		int ct = 0;
		String wsName = "";

		if (tagsMap.containsKey("@ct")) {
			ct = Integer.parseInt(tagsMap.get("@ct"));
			logger.debug("Found [@ct] tag found with value [" + ct + "] for search row on datatable.");
			if (tagsMap.containsKey("@wsname")) {
				wsName = tagsMap.get("@wsname");
				logger.debug(
						"Found [@wsname] tag found with value [" + wsName + "] for search worksheet on datatable.");
			}

			setDataTableRow(ct, wsName);
		}
	}

	/**
	 * Scans from the first row and stops on the first row whose CT column equals ct as text,
	 * leaving the data table positioned there for later reads.
	 */
	public void setDataTableRow(int ct, String wsName) throws Exception {
		boolean foundCT;
		if (config != null) {
			if (!DataTableHelper.isDtInitialized()) {
				// The table is opened with the requested row and worksheet only on first use;
				// later calls reuse it.
				DataTableHelper.initializeDt_(ct, wsName);
			}

			// The worksheet is switched only for a non-empty name that differs from the current
			// one, so null and empty keep the current sheet.
			if (wsName != null && !wsName.isEmpty() && !wsName.equals(DataTableHelper.getWorksheetName_())) {
				DataTableHelper.setWorksheet_(wsName);
			}

			foundCT = false;
			DataTableHelper.getDt_().setFirstRow();

			while (DataTableHelper.getDt_().read()) {
				// The match is exact text, so a CT cell of 03 does not match ct 3.
				if (DataTableHelper.getDt_().getStringOf("CT").equals(String.valueOf(ct))) {
					foundCT = true;
					break;
				}

				DataTableHelper.getDt_().setNextRow();
			}

			// Reaching the end without a match is an error rather than a silent default row.
			if (!foundCT) {
				throw new DataTableCTNotFoundException(ct);
			}
		}

	}

	public void navigate(TestConfig config) throws Exception {
		if (config.controllerType() == WebController.class) {
			// An empty env.web.url means the browser is left on its start page.
			if (!PropertyHelper.getProperty("env.web.url").equals("")) {

				DefaultBaseController.getDriver_().get(PropertyHelper.getProperty("env.web.url"));
			}
		}
	}

	public Map<String, String> getMapFromTags(Collection<String> tags) {
		String[] values;
		Map<String, String> results = new HashMap<String, String>();
		Iterator<String> it = tags.iterator();

		while (it.hasNext()) {
			String tag = it.next();
			if (tag.contains("=")) {
				values = tag.split("=");
				if (values.length == 2) {
					results.put(values[0].toLowerCase(), values[1]);
				}
			}
		}

		return results;
	}

	public void setPropertiesFileName() {
		logger.debug("Reading property [env.configfile] from maven or system with value ["
				+ System.getProperty("env.configfile") + "]");
		// A non-empty env.configfile system property overrides the propertiesFile named in the
		// annotation.
		if (System.getProperty("env.configfile") != null && !System.getProperty("env.configfile").isEmpty()) {

			PropertyHelper.setCurrentPropertyFile(System.getProperty("env.configfile"));
		} else if (!this.config.propertiesFile().isEmpty()) {
			PropertyHelper.setCurrentPropertyFile(config.propertiesFile());
		}

		// dtFilePropertyAlias names a property whose value is the data table file, so it is read
		// after the property file has been chosen.
		if (!this.config.dtFilePropertyAlias().isEmpty()) {
			DataTableHelper.setDataTableFile(PropertyHelper.getProperty(config.dtFilePropertyAlias()));
		}
	}

	/**
	 * Matches by name only, so overloaded methods resolve to the first listed; returns null when
	 * no name matches.
	 */
	public ITestNGMethod getTestMethod(Method method, ITestContext testContext) {
		for (ITestNGMethod m : testContext.getAllTestMethods()) {
			if (m.getMethodName().equals(method.getName())) {
				return m;
			}
		}
		return null;
	}

	public boolean isBeforeMethod(ITestNGMethod method) {
		// Both checks also require TestConfig on the test class, so unannotated classes are never
		// set up or torn down.
		return method.isBeforeTestConfiguration() && this.parent.getTest().getClass().isAnnotationPresent(TestConfig.class);
	}

	public boolean isTestMethod(ITestNGMethod method) {
		return method.isTest() && this.parent.getTest().getClass().isAnnotationPresent(TestConfig.class);
	}

}
