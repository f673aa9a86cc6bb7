package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.exceptions.DataTableCTNotFoundException;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.exceptions.GherkinDuplicateStepException;
import br.com.calnono.frm.exceptions.GherkinInitializedException;
import br.com.calnono.frm.testng.DataTableConfig;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.utils.Globals;
import br.com.calnono.frm.utils.ScreenshotUtils;
import br.com.calnono.frm.utils.StandardNullOptions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.text.SimpleDateFormat;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.openqa.selenium.MutableCapabilities;
import org.testng.ITestContext;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;

/**
 * Class to support the test base in configuration steps.
 *
 * <p>The main purpose is to support the steps that configure the TestNG to control tests
 * customizations, set tests configuration, retrieve and set DataTable
 * <b>CTs</b>, initialize the {@link br.com.calnono.frm.base.DefaultBaseController
 * DefaultBaseController}, take screenshots, generate reports, tear down the
 * execution and others.
 */
public class TestBaseHelper {

  /**
   * Used only by doAfter(method, testResult, countScenarios). It stays true until that method
   * first runs, which then seeds cntScenarios. It is separate from the doBefore parameter of the
   * same name.
   */
  private Boolean firstTime = true;
  /**
   * Counts the scenarios still to finish in the counted doAfter. The controller is torn down when
   * it is 1, and it drops by one per finished scenario.
   */
  private int cntScenarios = 0;
  private LoggerHelper logger = new LoggerHelper(TestBaseHelper.class);

  /**
   * Finds the {@link org.testng.ITestNGMethod} of the TestNG context whose name matches the given
   * method.
   * 
   * @param method {@link Method} object.
   * @param context {@link org.testng.ITestContext} object.
   * @return The matching {@link org.testng.ITestNGMethod}, or {@code null} if none matches.
   */
  public ITestNGMethod getTestMethod(Method method, ITestContext context) {
    // Matches by name only, so with overloaded methods the first one listed by the context wins.
    // Returns null when nothing matches.
    for (ITestNGMethod testNGMethod : context.getAllTestMethods()) {
      if (testNGMethod.getMethodName().equals(method.getName())) {
        return testNGMethod;
      }
    }
    return null;
  }

  /**
   * Manages to know if the given method is a before-test configuration method of a class
   * annotated with {@link TestConfig TestConfig}.
   * 
   * @param method {@link org.testng.ITestNGMethod} object.
   * @return {@code true} or {@code false} according to the verification result.
   */
  public boolean isBeforeMethod(ITestNGMethod method) {
    // The annotation is looked up on the real class, so methods of classes without TestConfig are
    // ignored by doBefore.
    return method.isBeforeTestConfiguration()
        && method.getRealClass().isAnnotationPresent(TestConfig.class);
  }

  /**
   * Manages to know if the given method is a test method of a class annotated with
   * {@link TestConfig TestConfig}.
   * 
   * @param method {@link org.testng.ITestNGMethod} object.
   * @return {@code true} or {@code false} according to the verification result.
   */
  public boolean isTestMethod(ITestNGMethod method) {
    return method.isTest() && method.getRealClass().isAnnotationPresent(TestConfig.class);
  }

  /**
   * Manages to get the {@link TestConfig TestConfig} configuration from method.
   * 
   * @param method {@link org.testng.ITestNGMethod} object.
   * @return {@link TestConfig TestConfig} object.
   */
  public TestConfig getTestClassConfig(ITestNGMethod method) {
    // Returns null if the class lacks TestConfig. doBefore and doAfter only call it after
    // isBeforeMethod or isTestMethod has confirmed the annotation.
    return (TestConfig) method.getRealClass().getAnnotation(TestConfig.class);
  }

  /**
   * Check if the method was annotated with {@link DataTableConfig DataTableConfig}.
   * 
   * @param method {@link org.testng.ITestNGMethod} object.
   * @return Returns {@code true} if the method was annotated.
   */
  public boolean hasDataTableConfig(ITestNGMethod method) {
    // Only @Test methods count, so a configuration method carrying DataTableConfig is reported as
    // not having one.
    return method.isTest()
        && method.getConstructorOrMethod().getMethod().isAnnotationPresent(DataTableConfig.class);
  }

  /**
   * Manages to get the {@link DataTableConfig DataTableConfig} configuration from method.
   * 
   * @param method {@link org.testng.ITestNGMethod} object.
   * @return {@link DataTableConfig DataTableConfig} object.
   */
  public DataTableConfig getDataTableConfig(ITestNGMethod method) {
    // Returns null when the method is not annotated, and setDataTableRow treats null as "no row to
    // select".
    return method.getConstructorOrMethod()
        .getMethod().getAnnotation(DataTableConfig.class);
  }

  /**
   * Manages to add customizations to the {@link WebController WebController} from settings
   * declared in the {@link TestConfig#customizedOptions()}.
   * 
   * @param config {@link TestConfig TestConfig} object with the settings of the test.
   * @throws InstantiationException if the customized options type cannot be instantiated.
   * @throws IllegalAccessException if cannot access resources to instantiate
   *         {@link TestConfig#customizedOptions() TestConfig.customizedOptions}.
   * @throws GenericException if the customized options cannot be set.
   */
  public void doWebCustomizations(TestConfig config)
      throws InstantiationException, IllegalAccessException, GenericException {
    // StandardNullOptions marks "no customization declared". The class comparison is exact, so
    // only WebController itself qualifies, not a subclass.
    if (config.customizedOptions() != StandardNullOptions.class
        && config.controllerType() == WebController.class) {
      // The options type needs an accessible no-arg constructor and must implement
      // CustomDriverOptions, or instantiation or the cast fails. doBefore initializes the
      // controller first, so the instance cast here is the one just created.
      MutableCapabilities options =
          config.customizedOptions().newInstance().getOptions();
      ((WebController) DefaultBaseController.getInstance()).addOptions(options);
    }
  }

  /**
   * Manages to set the properties file from setted parameters in {@link TestConfig TestConfig} or
   * from <b>System Property</b> (<i>overrides</i> any other definitions).
   * 
   * @param config {@link TestConfig TestConfig} object with the settings of the test.
   */
  public void setPropertiesFileName(TestConfig config) {
    logger.debug("Setting properties file with config [" + config + "]");
    logger.debug("Reading property [" + "env.configfile" + "] from maven or system"
        + " with value [" + System.getProperty("env.configfile") + "]");

    // A non-empty env.configfile system property wins over TestConfig.propertiesFile. When both
    // are empty, the current property file is left as it is.
    if (System.getProperty("env.configfile") != null
        && !System.getProperty("env.configfile").isEmpty()) {
      PropertyHelper.setCurrentPropertyFile(System.getProperty("env.configfile"));
    } else if (!config.propertiesFile().isEmpty()) {
      PropertyHelper.setCurrentPropertyFile(config.propertiesFile());
    }

    // Runs after the property file is chosen, because the alias is resolved through PropertyHelper
    // against that file.
    if (!config.dtFilePropertyAlias().isEmpty()) {
      DataTableHelper.setDataTableFile(PropertyHelper.getProperty(config.dtFilePropertyAlias()));
    }
  }

  /**
   * Manages to initialize the {@link DataTableHelper DataTableHelper} and set the <b>Worksheet
   * name</b> if the DataTable for this execution (and its worksheet) is not already set. After
   * that, the rows of the current worksheet are scanned until the one whose <b>CT</b> column
   * matches the configured CT.
   * 
   * <p>The {@link DataTableHelper DataTableHelper} works as a <i>Global Helper</i> and avoids lots
   * of passing parameters between helpers (and others API resources...).
   * 
   * @param method {@link org.testng.ITestNGMethod} object.
   * @param config {@link DataTableConfig DataTableConfig} object with the settings of the DataTable
   *        structure.
   * @throws InterruptedException if the system is forcibly interrupted.
   * @throws IOException if the DataTable file name was not set or cannot be found with the helpers
   *         initialization for the DataTable -&gt; if any reading/writing resource cannot be
   *         acquired.
   * @throws DataTableCTNotFoundException if the CT to work by the test is not found in the
   *         DataTable file.
   * @throws URISyntaxException if the <b>Base Directory</b> cannot be detected to create DataTable
   *         path + name aggregation.
   */
  public void setDataTableRow(ITestNGMethod method, DataTableConfig config)
      throws InterruptedException, IOException, DataTableCTNotFoundException, URISyntaxException {
    // A null config means the method has no DataTableConfig. No row is selected and nothing is
    // thrown.
    if (config != null) {
      // Initialization happens once. Later calls reuse the open DataTable and only adjust the
      // worksheet and row.
      if (!DataTableHelper.isDtInitialized()) {
        DataTableHelper.initializeDt_(config.ct(), config.wsName());
      }
      // An empty worksheet name keeps the worksheet currently selected.
      if (!config.wsName().isEmpty()) {
        if (!config.wsName().equals(DataTableHelper.getWorksheetName_())) {
          DataTableHelper.setWorksheet_(config.wsName());
        }
      }
      // A verificacao do CT se faz necessario mesmo caso o Helper ja esteja inicializado.
      boolean foundCT = false;
      // The scan always restarts at the first row, so the chosen row never depends on where a
      // previous test left the cursor.
      DataTableHelper.getDt_().setFirstRow();
      // Stops at the first row whose CT cell text equals String.valueOf(ct), e.g. CT 7 matches a
      // cell reading "7". Later rows with the same CT are never reached.
      while (DataTableHelper.getDt_().read()) {
        // Verificacao explicita para int e String.
        if (DataTableHelper.getDt_().getStringOf("CT")
            .equals(String.valueOf(config.ct()))) {
          foundCT = true;
          break;
        }
        // Advances only on a mismatch, so after a match the current row is the CT row.
        DataTableHelper.getDt_().setNextRow();
      }
      // Also reached when the worksheet has no rows, so an empty sheet raises
      // DataTableCTNotFoundException too.
      if (!foundCT) {
        throw new DataTableCTNotFoundException(config.ct());
      }
    }
  }

  /**
   * Manages to navigate to a given URL in case of <b>WEB</b>.
   * 
   * @param config {@link TestConfig TestConfig} object with the settings of the test.
   * @throws GenericException if the direct use of the <i>Controller (driver)</i> encounters some
   *         exception.
   */
  public void navigate(TestConfig config) throws GenericException {
    // Only a WebController navigates, and only when env.web.url is non-empty.
    if (config.controllerType() == WebController.class
        && !PropertyHelper.getProperty("env.web.url").equals("")) {
      DefaultBaseController.getDriver_().get(PropertyHelper.getProperty("env.web.url"));
    }
  }

  /**
   * Manages all needed initialization configuration steps of TestNG with {@link TestConfig
   * TestConfig} and {@link DataTableConfig DataTableConfig} data.
   *
   * <p>The order of execution is:
   *
   * 1. Verify if the method is a before-test configuration method or a
   * {@link org.testng.annotations.Test @Test} method from TestNG context. </br>
   * 2. Get {@link TestConfig TestConfig} object. </br>
   * 3. Initialize the {@link DefaultBaseController DefaultBaseController} with the informed
   * {@link TestConfig#controllerType() TestConfig.controllerType}. </br>
   * 4. Set the current method in {@link Globals Globals}. </br>
   * 5. Add {@link TestConfig#customizedOptions() TestConfig.customizedOptions} to the
   * {@link WebController WebController} if {@link TestConfig#controllerType()
   * TestConfig.controllerType} is informed as being this interface. </br>
   * 6. Create the <b>screenshot directory</b> locally, if {@code env.pdf.generate} or
   * {@code env.screenshot.take} is activated and {@code env.appium.aws} is not. </br>
   * 7. Initialize the {@link PDFHelper PDFHelper} locally, if {@code env.pdf.generate} is
   * activated and {@code env.appium.aws} is not.</br>
   * 8. Create the directory of screenshots of Device Farm (AWS), <i>if</i> the folder doesn't
   * already exists, <i>if</i> {@code env.screenshot.take} and {@code env.appium.aws} are
   * activated. </br>
   * 9. Initialize the {@link PDFHelper PDFHelper} in AWS, if {@code env.pdf.generate} and
   * {@code env.appium.aws} are activated. </br>
   * 10. Set up the {@link DefaultBaseController DefaultBaseController} environment. </br>
   * 11. Set up the SauceLabs Session, if the {@code cloudProvider} is <b>SauceLabs</b>. </br>
   * 12. Set the line of the DataTable <b>CT</b> to work with for the current test. </br>
   * 13. {@link #navigate(TestConfig) Navigate} to a specified URL (<i>mainly used to WEB</i>). </br>
   *
   * @param method {@link org.testng.ITestNGMethod} object.
   * @throws InstantiationException if the customized options type cannot be instantiated.
   * @throws IllegalAccessException if cannot access resources to instantiate
   *         {@link TestConfig#customizedOptions() TestConfig.customizedOptions}.
   * @throws GherkinDuplicateStepException it is not expected from this library in this state.
   * @throws GherkinDuplicateScenarioException it is not expected from this library in this state.
   * @throws GherkinInitializedException it is not expected from this library in this state.
   * @throws GenericException if the customized options cannot be set -&gt; if the
   *         {@code screenshot directory} cannot be created -&gt; if the direct use of the
   *         <i>Controller (driver)</i> encounters an exception.
   * @throws IOException if the DataTable file name was not set or cannot be found with the helpers
   *         initialization for the DataTable -&gt; if fails to create a <b>PDF file</b> locally or
   *         in <b>AWS</b>.
   * @throws InterruptedException if the system is forcibly interrupted.
   * @throws DataTableCTNotFoundException if the CT to work by the test is not found in the
   *         DataTable file.
   * @throws URISyntaxException if the <b>Base Directory</b> cannot be detected to create DataTable
   *         path + name aggregation.
   * @throws InvalidKeyException if a key used during initialization is invalid.
   * @throws NoSuchAlgorithmException if a requested cryptographic algorithm is not available.
   * @throws NoSuchPaddingException if a requested padding scheme is not available.
   * @throws IllegalBlockSizeException if the input data length does not fit the cipher block size.
   * @throws BadPaddingException if decrypted data is not bounded by the appropriate padding bytes.
   * @throws NoSuchProviderException if a requested security provider is not available.
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameters are invalid.
   */
  public void doBefore(ITestNGMethod method)
      throws InstantiationException, IllegalAccessException, GherkinDuplicateStepException,
      GherkinDuplicateScenarioException, GherkinInitializedException, GenericException, IOException,
      InterruptedException, DataTableCTNotFoundException, URISyntaxException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
      BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException {
    // The format is handed to PDFHelper. SimpleDateFormat instances are not thread-safe, so this
    // one is created per call.
    SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    // Methods that are neither before-test configuration nor tests, or whose class lacks
    // TestConfig, get no setup at all.
    if (this.isBeforeMethod(method) || this.isTestMethod(method)) {
      TestConfig config = this.getTestClassConfig(method);

      // Must precede doWebCustomizations, which casts the current controller instance to
      // WebController, and setup_.
      if (config.controllerType() != null) {
        DefaultBaseController.initializeController(config.controllerType());
      }

      Globals.setTestMethodName(method.getMethodName());

      this.doWebCustomizations(config);

      // Em caso de usar AWS (device farm), o diretorio eh criado dentro do ambiente da AWS.
      if ((PropertyHelper.getBooleanProperty("env.pdf.generate")
          || PropertyHelper.getBooleanProperty("env.screenshot.take"))
          && !PropertyHelper.getBooleanProperty("env.appium.aws")) {
        // On local runs the directory is also needed when only PDF generation is on. The next step
        // places the PDF under ScreenshotUtils.getDir_() plus the method name.
        ScreenshotUtils.createScreenshotDirectory_(method.getMethodName());
      }
      if (PropertyHelper.getBooleanProperty("env.pdf.generate")
          && !PropertyHelper.getBooleanProperty("env.appium.aws")) {
        // The directory and method name are concatenated without a separator. With getDir_()
        // returning "shots/" and method "login", the base path is "shots/login".
        PDFHelper.initialize_(ScreenshotUtils.getDir_() + method.getMethodName(),
            method.getMethodName(), config, date);
      }
      if (PropertyHelper.getBooleanProperty("env.screenshot.take")
          && PropertyHelper.getBooleanProperty("env.appium.aws")) {
        logger.debug("Creating directory [" + System.getenv("DEVICEFARM_LOG_DIR")
            + File.separator + method.getMethodName() + "] for AWS");
        // mkdirs also creates missing parent folders and leaves an existing folder untouched.
        new File(System.getenv("DEVICEFARM_LOG_DIR") + File.separator
            + method.getMethodName()).mkdirs();
      }
      if (PropertyHelper.getBooleanProperty("env.pdf.generate")
          && PropertyHelper.getBooleanProperty("env.appium.aws")) {
        // With "/logs" as the log dir, "/" as separator and method "login", the base path is
        // "/logs/login/login", i.e. inside the per-method folder.
        PDFHelper.initialize_(System.getenv("DEVICEFARM_LOG_DIR")
            + File.separator + method.getMethodName() + File.separator + method.getMethodName(),
            method.getMethodName(), config, date);
      }

      // Runs after doWebCustomizations, so the added options are already in place when the
      // controller is set up.
      DefaultBaseController.setup_();

      // The session starts only after setup_. doAfter later marks the same job as passed or
      // failed.
      if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
        DefaultBaseController.getInstance().startSauceLabsSession(Globals.SauceLabs.USER,
            Globals.SauceLabs.KEY, Globals.SauceLabs.DATA_CENTER, Globals.SauceLabs.URL, true);
      }

      // A missing CT throws here, before navigate, so no page is opened for a test without a data
      // row.
      this.setDataTableRow(method, this.getDataTableConfig(method));

      // Obs. Navega para a pagina somente se forem apps WEB.
      this.navigate(config);
    }
  }

  /**
   * Manages all needed initialization configuration steps of TestNG with {@link TestConfig
   * TestConfig} and {@link DataTableConfig DataTableConfig} data.
   *
   * <p>This methods has more parameters for simple model stand alone features and features related
   * to each other (this situation) which requires to run only once before the first scenarios
   * starts, and only once after the last scenario have finished.
   *
   * <p>The order of execution is:
   *
   * 1. Verify if the method is a before-test configuration method or a
   * {@link org.testng.annotations.Test @Test} method from TestNG context. </br>
   * 2. Get {@link TestConfig TestConfig} object. </br>
   * 3. Initialize the {@link DefaultBaseController DefaultBaseController} with the informed
   * {@link TestConfig#controllerType() TestConfig.controllerType}. </br>
   * 4. Set the current method in {@link Globals Globals}. </br>
   * 5. Add {@link TestConfig#customizedOptions() TestConfig.customizedOptions} to the
   * {@link WebController WebController} if {@link TestConfig#controllerType()
   * TestConfig.controllerType} is informed as being this interface. </br>
   * 6. Create the <b>screenshot directory</b> locally, if {@code env.pdf.generate} or
   * {@code env.screenshot.take} is activated and {@code env.appium.aws} is not. </br>
   * 7. Initialize the {@link PDFHelper PDFHelper} locally, if {@code env.pdf.generate} is
   * activated and {@code env.appium.aws} is not.</br>
   * 8. Create the directory of screenshots of Device Farm (AWS), <i>if</i> the folder doesn't
   * already exists, <i>if</i> {@code env.screenshot.take} and {@code env.appium.aws} are
   * activated. </br>
   * 9. Initialize the {@link PDFHelper PDFHelper} in AWS, if {@code env.pdf.generate} and
   * {@code env.appium.aws} are activated. </br>
   * 10. Set up the {@link DefaultBaseController DefaultBaseController} environment, if
   * {@code alwaysRun} is set or this is the first time. </br>
   * 11. Set up the SauceLabs Session, if the {@code cloudProvider} is <b>SauceLabs</b>. </br>
   * 12. Set the line of the DataTable <b>CT</b> to work with for the current test. </br>
   * 13. {@link #navigate(TestConfig) Navigate} to a specified URL (<i>mainly used to WEB</i>), if
   * {@code alwaysRun} is set or this is the first time. </br>
   *
   * @param method {@link org.testng.ITestNGMethod} object.
   * @param alwaysRun Boolean value based on the {@code alwaysRun} TestNG annotation parameters. If
   *        it's false we need to control by ourselves what will be really executed in the Before
   *        method. These procedures are controlled with the {@code firstTime} parameter.
   * @param firstTime Boolean parameter which determines if this is the first time being executed
   *        the Before method. This is used when the {@code alwaysRun TestNG annotation parameter}
   *        is false.
   * @throws InstantiationException if the customized options type cannot be instantiated.
   * @throws IllegalAccessException if cannot access resources to instantiate
   *         {@link TestConfig#customizedOptions() TestConfig.customizedOptions}.
   * @throws GherkinDuplicateStepException it is not expected from this library in this state.
   * @throws GherkinDuplicateScenarioException it is not expected from this library in this state.
   * @throws GherkinInitializedException it is not expected from this library in this state.
   * @throws GenericException if the customized options cannot be set -&gt; if the
   *         {@code screenshot directory} cannot be created -&gt; if the direct use of the
   *         <i>Controller (driver)</i> encounters an exception.
   * @throws IOException if the DataTable file name was not set or cannot be found with the helpers
   *         initialization for the DataTable -&gt; if fails to create a <b>PDF file</b> locally or
   *         in <b>AWS</b>.
   * @throws InterruptedException if the system is forcibly interrupted.
   * @throws DataTableCTNotFoundException if the CT to work by the test is not found in the
   *         DataTable file.
   * @throws URISyntaxException if the <b>Base Directory</b> cannot be detected to create DataTable
   *         path + name aggregation.
   * @throws InvalidKeyException if a key used during initialization is invalid.
   * @throws NoSuchAlgorithmException if a requested cryptographic algorithm is not available.
   * @throws NoSuchPaddingException if a requested padding scheme is not available.
   * @throws IllegalBlockSizeException if the input data length does not fit the cipher block size.
   * @throws BadPaddingException if decrypted data is not bounded by the appropriate padding bytes.
   * @throws NoSuchProviderException if a requested security provider is not available.
   * @throws InvalidAlgorithmParameterException if the specified algorithm parameters are invalid.
   */
  public void doBefore(ITestNGMethod method, Boolean alwaysRun, Boolean firstTime)
      throws InstantiationException, IllegalAccessException, GherkinDuplicateStepException,
      GherkinDuplicateScenarioException, GherkinInitializedException, GenericException, IOException,
      InterruptedException, DataTableCTNotFoundException, URISyntaxException, InvalidKeyException,
      NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException,
      BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException {
    // The format is handed to PDFHelper. It is created per call because SimpleDateFormat instances
    // are not thread-safe.
    SimpleDateFormat date = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

    if (this.isBeforeMethod(method) || this.isTestMethod(method)) {
      TestConfig config = this.getTestClassConfig(method);

      if (config.controllerType() != null) {
        DefaultBaseController.initializeController(config.controllerType());
      }

      Globals.setTestMethodName(method.getMethodName());

      this.doWebCustomizations(config);

      // Em caso de usar AWS (device farm), o diretorio eh criado dentro do ambiente da AWS.
      if ((PropertyHelper.getBooleanProperty("env.pdf.generate")
          || PropertyHelper.getBooleanProperty("env.screenshot.take"))
          && !PropertyHelper.getBooleanProperty("env.appium.aws")) {
        ScreenshotUtils.createScreenshotDirectory_(method.getMethodName());
      }
      if (PropertyHelper.getBooleanProperty("env.pdf.generate")
          && !PropertyHelper.getBooleanProperty("env.appium.aws")) {
        PDFHelper.initialize_(ScreenshotUtils.getDir_() + method.getMethodName(),
            method.getMethodName(), config, date);
      }
      if (PropertyHelper.getBooleanProperty("env.screenshot.take")
          && PropertyHelper.getBooleanProperty("env.appium.aws")) {
        logger.debug("Creating directory [" + System.getenv("DEVICEFARM_LOG_DIR")
            + File.separator + method.getMethodName() + "] for AWS");
        new File(System.getenv("DEVICEFARM_LOG_DIR") + File.separator
            + method.getMethodName()).mkdirs();
      }
      if (PropertyHelper.getBooleanProperty("env.pdf.generate")
          && PropertyHelper.getBooleanProperty("env.appium.aws")) {
        PDFHelper.initialize_(System.getenv("DEVICEFARM_LOG_DIR")
            + File.separator + method.getMethodName() + File.separator + method.getMethodName(),
            method.getMethodName(), config, date);
      }

      // With alwaysRun false, setup_ runs only when firstTime is true, and later scenarios reuse
      // that setup. The steps above still run on every call, e.g. a PDF is initialized per
      // scenario.
      if (alwaysRun || (!alwaysRun && firstTime)) {
        DefaultBaseController.setup_();
      }
      // Checked on every call, so a SauceLabs session is started even when setup_ was skipped.
      if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
        DefaultBaseController.getInstance().startSauceLabsSession(Globals.SauceLabs.USER,
            Globals.SauceLabs.KEY, Globals.SauceLabs.DATA_CENTER, Globals.SauceLabs.URL, true);
      }

      // The DataTable row is selected for every scenario, whatever alwaysRun and firstTime say.
      this.setDataTableRow(method, this.getDataTableConfig(method));
      // Obs. Navega para a pagina somente se forem apps WEB e (alwaysRun ou firstTime).
      if (alwaysRun || (!alwaysRun && firstTime)) {
        this.navigate(config);
      }
    }
  }

  /**
   * Performs all end scripts initialization.
   *
   * <p>The order of execution is:
   *
   * 1. Check if the current method is an annotated method as a {@link org.testng.annotations.Test
   * Test} -&gt; get the {@link TestConfig TestConfig} object -&gt; if the
   * {@link DefaultBaseController DefaultBaseController} is setted. Then go by steps: </br>
   * 2. Add the error to the PDF report if the test failed and {@code env.pdf.generate} is
   * activated. </br>
   * 3. Mark the SauceLabs job as passed or failed, if the {@code cloudProvider} is
   * <b>SauceLabs</b>. </br>
   * 4. Tear down the {@link DefaultBaseController DefaultBaseController}, on the last scenario.
   * </br>
   * 5. Kill all processes, on the last scenario, if the controller type is
   * {@link WebController WebController}. </br>
   * 6. Finalize the Instance of the {@link PDFHelper PDFHelper}. </br>
   * 7. Terminate the DataTable Instance. </br>
   *
   * @param method {@link org.testng.ITestNGMethod} object.
   * @param testResult {@link org.testng.ITestResult} testResult param from TestNG annotation
   *        {@link org.testng.annotations.AfterMethod AfterMethod}.
   * @param countScenarios Number of scenarios in the current test.
   * @throws GenericException if fails to finalize {@link DefaultBaseController
   *         DefaultBaseController} and {@link PDFHelper PDFHelper} instances.
   * @throws IOException if fails to write the PDF file or finalize it.
   */
  public void doAfter(ITestNGMethod method, ITestResult testResult, int countScenarios)
      throws GenericException, IOException {
    // The count is captured only on the first call on this instance. Values passed in later calls
    // are ignored.
    if (firstTime) {
      cntScenarios = countScenarios;
      firstTime = false;
    }

    if (this.isTestMethod(method)) {
      TestConfig config = this.getTestClassConfig(method);

      // When no controller was initialized, nothing is reported or closed and cntScenarios is not
      // decremented.
      if (config.controllerType() != null && DefaultBaseController.isControllerInitialized()) {
        // The error is added before PDFHelper.terminate_ below, so it lands in this scenario's
        // report.
        if (PropertyHelper.getBooleanProperty("env.pdf.generate") && !testResult.isSuccess()) {
          PDFHelper.addTextScreenshotFinalReport_("Error thrown on scenario execution",
              PropertyHelper.getBooleanProperty("env.screenshot.take"),
              testResult.getThrowable());
        }
        if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
          if (testResult.isSuccess()) {
            DefaultBaseController.getInstance().passSauceLabsJob();
          } else {
            DefaultBaseController.getInstance().failSauceLabsJob();
          }
        }

        // Only the last remaining scenario closes the controller.
        if (cntScenarios == 1) {
          DefaultBaseController.tearDown_();
        }
        // Example: with a count of 3, teardown and process kill happen only on the third finished
        // scenario, once cntScenarios has dropped to 1.
        if (config.controllerType() == WebController.class && cntScenarios == 1) {
          PageBase.killAllProcesses();
        }
        // The PDF and DataTable are closed after every scenario, unlike the controller.
        if (PropertyHelper.getBooleanProperty("env.pdf.generate")) {
          PDFHelper.terminate_(testResult.isSuccess());
        }
        if (DataTableHelper.isDtInitialized()) {
          DataTableHelper.terminateDt_();
        }
        // Decremented after the checks above, so they compare against the value that includes the
        // current scenario.
        cntScenarios--;
      }

      // Cleared even when the controller block was skipped.
      Globals.setTestMethodName("");
    }
  }

  /**
   * Performs all end scripts initialization.
   *
   * <p>The order of execution is:
   *
   * 1. Check if the current method is an annotated method as a {@link org.testng.annotations.Test
   * Test} -&gt; get the {@link TestConfig TestConfig} object -&gt; if the
   * {@link DefaultBaseController DefaultBaseController} is setted. Then go by steps: </br>
   * 2. Add the error to the PDF report if the test failed and {@code env.pdf.generate} is
   * activated. </br>
   * 3. Mark the SauceLabs job as passed or failed, if the {@code cloudProvider} is
   * <b>SauceLabs</b>. </br>
   * 4. Tear down the {@link DefaultBaseController DefaultBaseController}. </br>
   * 5. Kill all processes, if the controller type is {@link WebController WebController}. </br>
   * 6. Finalize the Instance of the {@link PDFHelper PDFHelper}. </br>
   * 7. Terminate the DataTable Instance. </br>
   *
   * @param method {@link org.testng.ITestNGMethod} object.
   * @param testResult {@link org.testng.ITestResult} testResult param from TestNG annotation
   *        {@link org.testng.annotations.AfterMethod AfterMethod}.
   * @throws GenericException if fails to finalize {@link DefaultBaseController
   *         DefaultBaseController} and {@link PDFHelper PDFHelper} instances.
   * @throws IOException if fails to write the PDF file or finalize it.
   */
  public void doAfter(ITestNGMethod method, ITestResult testResult)
      throws GenericException, IOException {
    if (this.isTestMethod(method)) {
      TestConfig config = this.getTestClassConfig(method);

      if (config.controllerType() != null && DefaultBaseController.isControllerInitialized()) {
        // The error is added before PDFHelper.terminate_ below, so it lands in this scenario's
        // report.
        if (PropertyHelper.getBooleanProperty("env.pdf.generate") && !testResult.isSuccess()) {
          PDFHelper.addTextScreenshotFinalReport_("Error thrown on scenario execution",
              PropertyHelper.getBooleanProperty("env.screenshot.take"),
              testResult.getThrowable());
        }
        if (DefaultBaseController.getInstance().isSauceLabsRunning()) {
          if (testResult.isSuccess()) {
            DefaultBaseController.getInstance().passSauceLabsJob();
          } else {
            DefaultBaseController.getInstance().failSauceLabsJob();
          }
        }

        // Unlike the counted variant, this tears down after every scenario, so the next doBefore
        // has to initialize and set up the controller again.
        DefaultBaseController.tearDown_();
        if (config.controllerType() == WebController.class) {
          PageBase.killAllProcesses();
        }
        if (PropertyHelper.getBooleanProperty("env.pdf.generate")) {
          PDFHelper.terminate_(testResult.isSuccess());
        }
        // Terminating here forces the next setDataTableRow to initialize the DataTable again.
        if (DataTableHelper.isDtInitialized()) {
          DataTableHelper.terminateDt_();
        }
      }

      Globals.setTestMethodName("");
    }
  }

  /**
   * Performs all end scripts initialization.
   *
   * <p>The order of execution is:
   *
   * 1. Check if the current method is an annotated method as a {@link org.testng.annotations.Test
   * Test} -&gt; get the {@link TestConfig TestConfig} object -&gt; if the
   * {@link DefaultBaseController DefaultBaseController} is setted. Then go by steps: </br>
   * 2. Tear down the {@link DefaultBaseController DefaultBaseController}. </br>
   * 3. Kill all processes, if the controller type is {@link WebController WebController}. </br>
   * 4. Finalize the Instance of the {@link PDFHelper PDFHelper}. </br>
   * 5. Terminate the DataTable Instance. </br>
   *
   * @param method {@link org.testng.ITestNGMethod} object.
   * @throws GenericException if fails to finalize {@link DefaultBaseController
   *         DefaultBaseController} and {@link PDFHelper PDFHelper} instances.
   * @throws IOException if fails to write the PDF file or finalize it.
   */
  @Deprecated
  public void doAfter(ITestNGMethod method) throws GenericException, IOException {
    if (this.isTestMethod(method)) {
      TestConfig config = this.getTestClassConfig(method);

      if (config.controllerType() != null && DefaultBaseController.isControllerInitialized()) {
        // Tears down after every call, with no scenario counting.
        DefaultBaseController.tearDown_();
        if (config.controllerType() == WebController.class) {
          PageBase.killAllProcesses();
        }
        if (PropertyHelper.getBooleanProperty("env.pdf.generate")) {
          // No test result is available here, so the PDF is always closed as successful.
          PDFHelper.terminate_(true);
        }
        if (DataTableHelper.isDtInitialized()) {
          DataTableHelper.terminateDt_();
        }
      }
    }
  }
}
