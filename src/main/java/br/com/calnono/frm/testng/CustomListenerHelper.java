/*
 * Prepares and cleans up each test run and can rewrite a tagged suite into one test per scenario
 * and datatable row. Settings come from suite parameters (ControllerType, CustomOptions,
 * PropertiesFile, DtFilePropertyAlias) when ControllerType is non-empty, and otherwise from the
 * TestConfig annotation on the test class. doBeforeInvocation loads properties, starts the
 * controller, applies web options, prepares screenshot and PDF output, positions the datatable,
 * runs controller setup, may open a Sauce Labs session and then navigates. doAfterInvocation
 * reports, tears down, closes the PDF and datatable and clears the global names. Both steps share
 * state only through static helpers, and modify writes the feature, scenario and row parameters
 * that the datatable lookups read back later.
 */
package br.com.calnono.frm.testng;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.bdd.GherkinScanner;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.exceptions.GherkinDuplicateStepException;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PDFHelper;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.helpers.TagHelper;
import br.com.calnono.frm.interfaces.CustomDriverOptions;
import br.com.calnono.frm.utils.Globals;
import br.com.calnono.frm.utils.ScreenshotUtils;
import br.com.calnono.frm.utils.StandardNullOptions;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.MutableCapabilities;
import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.testng.Assert;
import org.testng.IInvokedMethod;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.annotations.BeforeTest;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class CustomListenerHelper {

    protected LoggerHelper logger = new LoggerHelper(CustomListenerHelper.class);

    protected String uuid;

    public CustomListenerHelper() {
        logger.debug("Custom listener helper constructor invoked");
    }

    /**
     * In suite-parameter mode any before-test configuration method qualifies; otherwise the real
     * class must also carry TestConfig.
     */
    public boolean isBeforeMethod(IInvokedMethod method) {
        logger.debug("Is before method invoked for [" + method + "]");
        if (isXmlSetup(method)) {
            return method.getTestMethod().isBeforeTestConfiguration();
        }
        return (method.getTestMethod().isBeforeTestConfiguration()
                && method.getTestMethod().getRealClass().isAnnotationPresent(TestConfig.class));
    }

    /**
     * doBeforeInvocation uses this gate, so configuration methods are skipped, and in annotation
     * mode so are classes without TestConfig.
     */
    public boolean isTestMethod(IInvokedMethod method) {
        logger.debug("Is test method invoked for [" + method + "]");
        if (isXmlSetup(method)) {
            return method.getTestMethod().isTest();
        }
        return (method.getTestMethod().isTest()
                && method.getTestMethod().getRealClass().isAnnotationPresent(TestConfig.class));
    }

    /**
     * The teardown counterpart of isTestMethod, used by doAfterInvocation.
     */
    public boolean isTestMethodAndExecuted(IInvokedMethod method) {
        logger.debug("Is test method and executed invoked for [" + method + "]");
        // Results still in the started status are excluded, so teardown is skipped for them.
        if (isXmlSetup(method)) {
            return (method.getTestMethod().isTest() && method.getTestResult().getStatus() != ITestResult.STARTED);
        }
        return (method.getTestMethod().isTest()
                && method.getTestMethod().getRealClass().isAnnotationPresent(TestConfig.class)
                && method.getTestResult().getStatus() != ITestResult.STARTED);
    }

    /**
     * In annotation mode this is reached only after isTestMethod or isTestMethodAndExecuted has
     * required TestConfig on the class, so the annotation read here is present.
     */
    public TestConfig getTestClassConfig(IInvokedMethod method) {
        logger.debug("Get test class configuration invoked for method [" + method + "]");
        if (isXmlSetup(method)) {
            String controllerType = method.getTestResult().getTestContext().getCurrentXmlTest().getSuite()
                    .getParameter("ControllerType");
            String customOptionsType = method.getTestResult().getTestContext().getCurrentXmlTest().getSuite()
                    .getParameter("CustomOptions");
            String propertiesFile = method.getTestResult().getTestContext().getCurrentXmlTest().getSuite()
                    .getParameter("PropertiesFile");
            String dtFilePropertyAlias = method.getTestResult().getTestContext().getCurrentXmlTest().getSuite()
                    .getParameter("DtFilePropertyAlias");
            return getTextXmlConfig(controllerType, customOptionsType, propertiesFile, dtFilePropertyAlias);
        } else {
            return (TestConfig) method.getTestMethod().getRealClass().getAnnotation(TestConfig.class);
        }
    }

    /**
     * modify uses this before any test exists, so only the suite's own parameters are available.
     */
    public TestConfig getTestXmlConfig(XmlSuite suite) {
        logger.debug("Get test xml configuration invoked for suite [" + suite + "]");
        String controllerType = suite.getParameter("ControllerType");
        String customOptionsType = suite.getParameter("CustomOptions");
        String propertiesFile = suite.getParameter("PropertiesFile");
        String dtFilePropertyAlias = suite.getParameter("DtFilePropertyAlias");
        return getTextXmlConfig(controllerType, customOptionsType, propertiesFile, dtFilePropertyAlias);
    }

    /**
     * Returns an anonymous implementation of the TestConfig annotation interface over the four
     * captured strings. Class names are resolved on every call to customizedOptions or
     * controllerType, not once. So an unknown name fails only when it is first asked for. A value
     * such as the fully qualified name of WebController resolves to WebController.class, which
     * makes the identity checks in doBeforeInvocation and doAfterInvocation succeed.
     */
    public TestConfig getTextXmlConfig(String controllerType, String customOptionsType, String propertiesFile,
            String dtFilePropertyAlias) {
        logger.debug("Get test xml configuration invoked for controller type [" + controllerType
                + "] with customized options type [" + customOptionsType + "]");
        TestConfig config = new TestConfig() {
            @Override
            public Class<? extends Annotation> annotationType() {
                return TestConfig.class;
            }

            @Override
            public Class<? extends CustomDriverOptions> customizedOptions() {

                // A null or empty CustomOptions yields StandardNullOptions, the marker that
                // doWebCustomizations treats as no custom options.
                if (customOptionsType != null && !customOptionsType.isEmpty()) {

                    Class<? extends CustomDriverOptions> clz = null;
                    try {
                        // The cast is unchecked, so this line does not verify that the named class
                        // implements CustomDriverOptions.
                        clz = (Class<? extends CustomDriverOptions>) Class.forName(customOptionsType);
                    } catch (ClassNotFoundException e) {
                        // Assert.fail throws AssertionError, so an unknown class name ends the
                        // call here and the return below is not reached.
                        Assert.fail("Invalid custom options type [" + customOptionsType + "]", e);
                    }
                    return clz;
                }
                return StandardNullOptions.class;
            }

            @Override
            public Class<? extends DefaultBaseController> controllerType() {
                // Same rule as for the options class: the name must be a fully qualified class
                // name on the classpath.
                if (controllerType != null && !controllerType.isEmpty()) {

                    Class<? extends DefaultBaseController> clz = null;
                    try {
                        clz = (Class<? extends DefaultBaseController>) Class.forName(controllerType);
                    } catch (ClassNotFoundException e) {
                        Assert.fail("Invalid controller type [" + controllerType + "]", e);
                    }
                    return clz;
                }
                // A null controller type makes doBeforeInvocation skip controller initialization
                // and doAfterInvocation skip teardown.
                return null;
            }

            @Override
            public String propertiesFile() {
                return propertiesFile;
            }

            @Override
            public String dtFilePropertyAlias() {
                return dtFilePropertyAlias;
            }
        };
        logger.debug("Configuraton [" + config + "] will be returned");
        return config;
    }

    /**
     * Scans the real test class for methods annotated with BeforeTest, its own or inherited, and
     * returns true when none are found. Each call builds a new Reflections scan.
     */
    public synchronized boolean testClassDoesNotContainsBefore(IInvokedMethod method) {
        logger.debug("Test class does not contains before invoked for [" + method + "]");
        Class<?> realClass = method.getTestMethod().getRealClass();
        Reflections reflections = new Reflections(realClass, new MethodAnnotationsScanner());
        return reflections.getMethodsAnnotatedWith(BeforeTest.class).stream()
                .noneMatch(before -> before.getDeclaringClass().isAssignableFrom(realClass));
    }

    /**
     * In suite-parameter mode the annotation is looked up on the scenario method that
     * GherkinScanner maps to the feature and scenario parameters. Otherwise it must sit on the
     * test method itself.
     */
    @SuppressWarnings("null")
    public boolean hasDataTableConfig(IInvokedMethod method) {
        logger.debug("Has datatable configuration invoked for method [" + method + "]");
        if (isXmlSetup(method)) {
            // Only the first class is read; modify gives each generated XmlTest exactly one class
            // carrying these parameters.
            String feature = method.getTestResult().getTestContext().getCurrentXmlTest().getClasses()
                    .get(0).getAllParameters().get("feature");
            String scenario = method.getTestResult().getTestContext().getCurrentXmlTest().getClasses()
                    .get(0).getAllParameters().get("scenario");
            Method scenarioMethod = GherkinScanner.getInstance().getScenarioMethod(feature, scenario);
            return scenarioMethod.isAnnotationPresent(DataTableConfig.class);
        } else {
            return (method.getTestMethod().isTest() && method.getTestMethod().getConstructorOrMethod().getMethod()
                    .isAnnotationPresent(DataTableConfig.class));
        }
    }

    /**
     * Same decision as the IInvokedMethod overload, reached through the method's own XmlTest
     * instead of the invocation's test context.
     */
    @SuppressWarnings("null")
    public boolean hasDataTableConfig(ITestNGMethod method) {
        logger.debug("Has datatable configuration invoked for method [" + method + "]");
        if (isXmlSetup(method)) {
            String feature = method.getXmlTest().getClasses().get(0).getAllParameters().get("feature");
            String scenario = method.getXmlTest().getClasses().get(0).getAllParameters().get("scenario");
            Method scenarioMethod = GherkinScanner.getInstance().getScenarioMethod(feature, scenario);
            return scenarioMethod.isAnnotationPresent(DataTableConfig.class);
        } else {
            return (method.isTest() &&
                    method.getConstructorOrMethod().getMethod().isAnnotationPresent(DataTableConfig.class));
        }
    }

    /**
     * Returns null when the scenario method has no DataTableConfig, which modify treats as a
     * scenario without row expansion.
     */
    @SuppressWarnings("null")
    public DataTableConfig getDataTableConfig(String feature, String scenario) {
        logger.debug("Has datatable configuration invoked for feature [" + feature + "] and scenario [" + scenario + "]");
        Method scenarioMethod = GherkinScanner.getInstance().getScenarioMethod(feature, scenario);
        return scenarioMethod.getAnnotation(DataTableConfig.class);
    }

    /**
     * Unlike hasDataTableConfig, the annotation path here does not check isTest, so it returns the
     * annotation of any method that carries one, or null.
     */
    @SuppressWarnings("null")
    public DataTableConfig getDataTableConfig(ITestNGMethod method) {
        logger.debug("Has datatable configuration invoked for method [" + method + "]");
        if (isXmlSetup(method)) {
            String feature = method.getXmlTest().getClasses().get(0).getAllParameters().get("feature");
            String scenario = method.getXmlTest().getClasses().get(0).getAllParameters().get("scenario");
            Method scenarioMethod = GherkinScanner.getInstance().getScenarioMethod(feature, scenario);
            return scenarioMethod.getAnnotation(DataTableConfig.class);
        } else {
            return method.getConstructorOrMethod().getMethod().getAnnotation(DataTableConfig.class);

        }
    }

    /**
     * doBeforeInvocation calls this only after hasDataTableConfig returned true for the same
     * invocation, and passes the result to setDataTableRow.
     */
    @SuppressWarnings("null")
    public DataTableConfig getDataTableConfig(IInvokedMethod method) {
        logger.debug("Has datatable configuration invoked for method [" + method + "]");
        if (isXmlSetup(method)) {
            String feature = method.getTestResult().getTestContext().getCurrentXmlTest().getClasses()
                    .get(0).getAllParameters().get("feature");
            String scenario = method.getTestResult().getTestContext().getCurrentXmlTest().getClasses()
                    .get(0).getAllParameters().get("scenario");
            Method scenarioMethod = GherkinScanner.getInstance().getScenarioMethod(feature, scenario);
            return scenarioMethod.getAnnotation(DataTableConfig.class);
        } else {
            return method.getTestMethod().getConstructorOrMethod().getMethod().getAnnotation(DataTableConfig.class);
        }
    }

    /**
     * Must run after DefaultBaseController.initializeController, because the cast below relies on
     * the current instance being a WebController. The options class is created through its
     * no-argument constructor, and its capabilities are handed to the controller before setup_
     * runs.
     */
    public void doWebCustomizations(TestConfig config) throws Exception {
        logger.debug("Web customizations invoked for [" + config + "]");
        if (config.customizedOptions() != StandardNullOptions.class && config.controllerType() == WebController.class) {
            MutableCapabilities options = config.customizedOptions().newInstance().getOptions();
            ((WebController) DefaultBaseController.getInstance()).addOptions(options);
        }
    }

    /**
     * Initializes the datatable for the annotation's ct and worksheet if it is not already open,
     * since doAfterInvocation closes it after every test. It switches worksheet only when the
     * annotation names one that differs from the current one, so an empty wsName keeps the current
     * sheet.
     */
    public void setDataTableRow(IInvokedMethod method, DataTableConfig config) throws Exception {
        logger.debug("Set datatable row invoked for method [" + method + "] with config [" + config + "]");
        if (config != null) {
            if (!DataTableHelper.isDtInitialized()) {
                DataTableHelper.initializeDt_(config.ct(), config.wsName());
            }
            if (!config.wsName().isEmpty() && (!config.wsName().equals(DataTableHelper.getWorksheetName_()))) {
                DataTableHelper.setWorksheet_(config.wsName());
            }
            // modify wrote this row as a decimal string, for example "3" for the third returned
            // row number.
            String row = method.getTestResult().getTestContext().getCurrentXmlTest().getClasses().get(0)
                    .getAllParameters().get("row");
            logger.debug("Datatable with worksheet name [" + DataTableHelper.getDt_().getWorksheetName() + "] will be set to row [" + row + "] for ct [" + config.ct() + "]");
            // An empty row is what modify writes for scenarios without datatable expansion, and a
            // test without a row parameter has none; the current row is then left as is.
            // Non-numeric text makes parseInt throw.
            if (row != null && !row.isEmpty()) {
                DataTableHelper.getDt_().setCurrentRow(Integer.parseInt(row));
            }
        }
    }

    /**
     * Runs last in doBeforeInvocation, after setup_, so the driver already exists. Only web
     * controllers navigate, and an env.web.url equal to the empty string skips navigation.
     */
    public void navigate(TestConfig config) throws Exception {
        logger.debug("Navigate is invoked for config [" + config + "]");
        if (config.controllerType() == WebController.class && !PropertyHelper.getProperty("env.web.url").equals("")) {
            logger.debug("Driver will navigate to url [" + PropertyHelper.getProperty("env.web.url") + "]");
            DefaultBaseController.getDriver_().get(PropertyHelper.getProperty("env.web.url"));
        }

    }

    /**
     * The order matters. Properties load first because every later step reads PropertyHelper. The
     * controller is initialized before web options are applied, and the datatable row is set
     * before setup_. Navigation comes last.
     */
    public void doBeforeInvocation(IInvokedMethod method) throws Exception {
        logger.debug("Before invocation for method [" + method + "]");
        logger.debug("Checking if is test method [" + isTestMethod(method) + "]");
        if (isTestMethod(method)) {
            TestConfig config = getTestClassConfig(method);
            logger.debug("Checking if controller type is null [" + (config.controllerType() != null) + "]");
            // A missing or empty PropertiesFile keeps whatever properties are already loaded.
            if (config.propertiesFile() != null && !config.propertiesFile().isEmpty()) {
                PropertyHelper.loadProperties(config.propertiesFile());
            }

            if (config.controllerType() != null) {
                // Must precede doWebCustomizations and setup_, which both work on the controller
                // instance created here.
                DefaultBaseController.initializeController(config.controllerType());
            }

            logger.debug("Checking if controller type is web [" + (config.controllerType() == WebController.class) + "]");
            if (config.controllerType() == WebController.class) {
                doWebCustomizations(config);
            }

            // Passed to PDFHelper.initialize_ as the date format for the report.
            SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // Test parameters are positional: 0 feature, 1 scenario, 2 row. A non-empty row is
            // appended, so scenario Login with row 3 becomes Login_3. Each datatable row therefore
            // gets its own screenshot directory and PDF. A test without these three parameters is
            // named after its method, with no feature, as on the TestBase start.
            Object[] parameters = method.getTestResult().getParameters();
            String feature = parameters.length < 3 ? "" : parameters[0].toString();

            String scenario = parameters.length < 3 ? method.getTestMethod().getMethodName() : parameters[1] +
                    (parameters[2].toString().isEmpty() ? "" : ("_" + parameters[2]));
            // These names stay set until doAfterInvocation resets them to empty strings.
            Globals.setScenarioName(scenario);
            Globals.setFeatureName(feature);

            // Outside Device Farm, the screenshot directory is created when either PDFs or
            // screenshots are on. The PDF then lives under ScreenshotUtils.getDir_() followed
            // directly by the scenario name. With env.appium.aws set, both use a per-scenario
            // folder under the DEVICEFARM_LOG_DIR environment variable instead.
            if ((PropertyHelper.getBooleanProperty("env.pdf.generate") ||
                    PropertyHelper.getBooleanProperty("env.screenshot.take")) &&
                    !PropertyHelper.getBooleanProperty("env.appium.aws")) {
                ScreenshotUtils.createScreenshotDirectory_(feature, scenario);
            }

            if (PropertyHelper.getBooleanProperty("env.pdf.generate") &&
                    !PropertyHelper.getBooleanProperty("env.appium.aws")) {
                PDFHelper.initialize_(ScreenshotUtils.getDir_() + scenario, scenario, config, date);
            }

            if (PropertyHelper.getBooleanProperty("env.screenshot.take") &&
                    PropertyHelper.getBooleanProperty("env.appium.aws")) {
                logger.debug("Creating directory [" + (System.getenv("DEVICEFARM_LOG_DIR") + File.separator + scenario) + "] for AWS");
                new File(System.getenv("DEVICEFARM_LOG_DIR") + File.separator + scenario).mkdirs();
            }

            if (PropertyHelper.getBooleanProperty("env.pdf.generate") &&
                    PropertyHelper.getBooleanProperty("env.appium.aws")) {
                PDFHelper.initialize_(System.getenv("DEVICEFARM_LOG_DIR") + File.separator + scenario, scenario,
                        config, date);
            }

            logger.debug("Checking if has datatable config [" + hasDataTableConfig(method) + "]");
            // This is the same condition modify uses to expand rows, so only tests that modify
            // could have given a numeric row reach setDataTableRow.
            if (hasDataTableConfig(method) && PropertyHelper.containsProperty("env.dt.filename") &&
                    !PropertyHelper.getProperty("env.dt.filename").trim().isEmpty()) {
                setDataTableRow(method, getDataTableConfig(method));
            }

            logger.debug("Controller must invoke setup");
            DefaultBaseController.setup_();
            
            logger.debug("Checking if saucelabs is running test scripts");
            // The session is opened after setup_, with the credentials and endpoint held in
            // Globals.SauceLabs.
            if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
                DefaultBaseController.getInstance().startSauceLabsSession(Globals.SauceLabs.USER, Globals.SauceLabs.KEY, Globals.SauceLabs.DATA_CENTER,
                        Globals.SauceLabs.URL, true);
            }

            logger.debug("Invoking navigation");
            navigate(config);
        }
        logger.debug("End before invocation for method [" + method + "]");
    }

    /**
     * Cleanup runs only for test methods that left the STARTED status. Controller-specific
     * teardown also needs a controller type and an initialized controller. So a test whose setup
     * failed before initializeController skips teardown but still gets its global names cleared.
     */
    public void doAfterInvocation(IInvokedMethod method) throws Exception {
        logger.debug("After invocation for method [" + method + "]");
        logger.debug("Checking if is test method and executed [" + isTestMethodAndExecuted(method) + "]");
        if (isTestMethodAndExecuted(method)) {
            TestConfig config = getTestClassConfig(method);
            if (config.controllerType() != null && DefaultBaseController.isControllerInitialized()) {
                if (PropertyHelper.getBooleanProperty("env.pdf.generate")) {
                    // A failed test gets a final PDF entry with its throwable, and also a
                    // screenshot when env.screenshot.take is on.
                    if (!method.getTestResult().isSuccess()) {
                        PDFHelper.addTextScreenshotFinalReport_("Error thrown on scenario execution",
                                PropertyHelper.getBooleanProperty("env.screenshot.take"), method.getTestResult().getThrowable());
                    }
                }
                // The Sauce Labs job is marked pass or fail from the same test result before the
                // controller is torn down.
                if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
                    if (method.getTestResult().isSuccess()) {
                        DefaultBaseController.getInstance().passSauceLabsJob();
                    } else {
                        DefaultBaseController.getInstance().failSauceLabsJob();
                    }
                }
                logger.debug("Controller must invoke teardown");
                try {
                    DefaultBaseController.tearDown_();

                    logger.debug("Checking if is controller type web[" + (config.controllerType() == WebController.class) + "] for killprocess.");
                    if (config.controllerType() == WebController.class) {
                        // Only web runs kill leftover processes, and only when tearDown_ completed
                        // without throwing.
                        PageBase.killAllProcesses();
                    }
                } finally {
                    if (PropertyHelper.getBooleanProperty("env.pdf.generate")) {

                        // The PDF is closed after teardown, even a failed one, and is marked with
                        // the test's success.
                        PDFHelper.terminate_(method.getTestResult().isSuccess());
                    }

                    // Closing the datatable after each test is why setDataTableRow checks
                    // isDtInitialized and reopens it for the next test.
                    if (DataTableHelper.isDtInitialized()) {

                        DataTableHelper.terminateDt_();
                    }
                }
            }

            logger.debug("Invoke garbage collector");
            System.gc();

            // The next invocation starts with empty feature and scenario names.
            Globals.setScenarioName("");
            Globals.setFeatureName("");
        }
    }

    /**
     * Suite-parameter mode is on exactly when ControllerType is set and non-empty. In that mode
     * the TestConfig annotation is not needed at all; an empty value falls back to annotation
     * mode.
     */
    public boolean isXmlSetup(ITestNGMethod method) {
        logger.debug("Is xml setup invoked for method [" + method + "]");
        return (method.getXmlTest().getSuite().getParameter("ControllerType") != null &&
                !method.getXmlTest().getSuite().getParameter("ControllerType").isEmpty());
    }

    /**
     * Same rule as the ITestNGMethod overload, read through the invocation's test context.
     */
    public boolean isXmlSetup(IInvokedMethod method) {
        logger.debug("Is xml setup invoked for method [" + method + "]");
        return (method.getTestResult().getTestContext().getSuite().getParameter("ControllerType") != null &&
                !method.getTestResult().getTestContext().getSuite().getParameter("ControllerType").isEmpty());
    }

    /** Replaces the tests of the first suite with one test per scenario (and datatable row) found for its tags. */
    public void modify(List<XmlSuite> suites) throws Exception {
        logger.debug("Modification of suite is invoked for suites [" + suites + "]");
        // Only the first suite is rewritten; an empty list makes get throw, which the listener
        // turns into a failure.
        XmlSuite xmlSuite = suites.get(0);
        
        // Without tags the suite keeps its declared tests untouched.
        if(TagHelper.getTags(xmlSuite).isEmpty()) {
            return;
        }

        logger.debug("Checking if suite has tests [" + (xmlSuite.getTests().size() > 0) + "] and clear it");
        if (xmlSuite.getTests().size() > 0) {
            // Removing the list from itself empties it, so only the generated tests remain.
            xmlSuite.getTests().removeAll(xmlSuite.getTests());
        }

        String tags = TagHelper.getTags(xmlSuite);
        
        logger.debug("Get tags[" + tags + "]");

        Map<String, List<String>> featureAndScenarios;

        XmlTest xmlTest;
        XmlClass xmlClass;

        try {
        	
        	logger.debug("Scanning for tags");


            // No test method exists yet, so the configuration can only come from suite parameters.
            TestConfig testConfig = getTestXmlConfig(xmlSuite);

            if (testConfig.propertiesFile() != null && !testConfig.propertiesFile().isEmpty()) {
                // Properties are loaded here because env.dt.filename must be readable below,
                // before any test runs.
                PropertyHelper.loadProperties(testConfig.propertiesFile());
            }

            GherkinScanner scanner = new GherkinScanner(testConfig.controllerType());

            featureAndScenarios = scanner.getFeaturesScenariosNames(tags);
            
            logger.debug("Checking if features and scenarios found [" + (featureAndScenarios == null || featureAndScenarios.isEmpty()) + "]");
            // When the tags match nothing, every scenario the scanner knows is scheduled instead.
            if(featureAndScenarios == null || featureAndScenarios.isEmpty()) {

                featureAndScenarios = scanner.getAllFeaturesScenarios();

            }

            logger.debug("Preparing xmltest for each scenario after filter");
            // Each scenario, and each datatable row of it, becomes its own XmlTest named after the
            // feature, so all tests of one feature share that name.
            for (Map.Entry<String, List<String>> entry : featureAndScenarios.entrySet()) {
                for (String scenario : entry.getValue()) {
                    String featureName = entry.getKey();

                    DataTableConfig config = getDataTableConfig(featureName, scenario);

                    logger.debug("Scenario [" + scenario + "] for feature [" + featureName + "] was found.");
                    
                    logger.debug("Checking if scenario [" + scenario + "] has config [" + (config != null) + "]");
                    // Rows are expanded only for scenarios that carry DataTableConfig when
                    // env.dt.filename is set and not blank. Every other scenario gets a single
                    // test with an empty row.
                    if (config != null && PropertyHelper.containsProperty("env.dt.filename") &&
                            !PropertyHelper.getProperty("env.dt.filename").trim().isEmpty()) {
                    	

                        // The datatable must be open here so getRows can read the case's rows.
                        if (!DataTableHelper.isDtInitialized()) {
                            if (!config.wsName().isEmpty()) {
                                DataTableHelper.initializeDt_(config.ct(), config.wsName());
                            } else {
                                DataTableHelper.initializeDt_(config.ct());
                            }

                        }

                        if (!config.wsName().isEmpty() && (!config.wsName().equals(DataTableHelper.getWorksheetName_()))) {
                            DataTableHelper.setWorksheet_(config.wsName());
                        }

                        // Each returned row adds one test, so an empty list schedules nothing for
                        // this scenario.
                        ArrayList<Integer> rows = DataTableHelper.getRows(config.ct());

                        for (int row : rows) {
                            logger.debug("Adding datatable row [" + row + "." + rows.size() + "] found for Scenario [" + scenario + "] for feature [" + featureName + "] was found.");

                            // The XmlTest constructor that takes a suite attaches the test to that
                            // suite, so it is never added to the suite explicitly.
                            xmlTest = new XmlTest(xmlSuite);
                            xmlTest.setName("Feature: " + featureName);
                            xmlClass = new XmlClass(TestClassTemplate.class);
                            Map<String, String> params = new HashMap<>();
                            params.put("feature", featureName);
                            params.put("scenario", scenario);
                            // Read back by setDataTableRow through Integer.parseInt and used by
                            // doBeforeInvocation as the suffix, so scenario Login with row 3
                            // becomes Login_3.
                            params.put("row", String.valueOf(row));

                            logger.debug("Scenario parameters ["+params+"]");

                            xmlClass.setParameters(params);
                            xmlTest.getClasses().add(xmlClass);

                        }

                    } else {
                        logger.debug("Scenario does not have config");

                        xmlTest = new XmlTest(xmlSuite);
                        xmlTest.setName("Feature: " + featureName);
                        xmlClass = new XmlClass(TestClassTemplate.class);
                        Map<String, String> params = new HashMap<>();
                        params.put("feature", featureName);
                        params.put("scenario", scenario);
                        // An empty row tells setDataTableRow to leave the current row alone and
                        // tells doBeforeInvocation to add no suffix.
                        params.put("row", "");

                        logger.debug("Scenario parameters ["+params+"]");

                        xmlClass.setParameters(params);
                        xmlTest.getClasses().add(xmlClass);

                    }

                }
            }

        } catch (GherkinDuplicateScenarioException e) {
            // The duplicate is only logged and modify returns normally, so tests added before the
            // duplicate stay in the suite.
            logger.error("Duplicated scenario found [" + e.getScenarioName() + "] for feature name [" + e.getFeatureName() +"].");
        } catch (GherkinDuplicateStepException e) {
            logger.error("Duplicated step found [" + e.getStep() +"].");
        }

    }
    
}
