package br.com.calnono.frm.controllers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.utils.LoggerUtils;

import io.appium.java_client.MobileElement;
import io.appium.java_client.ios.IOSDriver;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.testng.log4testng.Logger;

/**
 * The purpose of this class is encapsulate iOS device initialization.
 * (Local, AWS, SauceLabs)
 * 
 */
public class IOSController extends DefaultBaseController<IOSDriver<MobileElement>> {

	Logger logger = Logger.getLogger(IOSController.class);

	/**
	 * Each test thread holds its own driver. The capabilities field below is shared by all threads
	 * using this controller.
	 */
	protected ThreadLocal<IOSDriver<MobileElement>> driver = new ThreadLocal<>();
	protected DesiredCapabilities capabilities;

	public IOSController() {
		logger.debug(LoggerUtils.getMessage("IOSController initialized."));
	}

	/**
	 * Execute the setup of the iOS driver (local, sauce or aws)
	 */
	@Override
	public synchronized void setup() throws GenericException {

		// synchronized on the controller instance, so concurrent setup and tearDown calls run one
		// at a time.
		logger.debug(LoggerUtils.getMessage("Starting setup of IOS Controller."));

		try {
			// Get information of URL.
			String url;

			// There is no mobilecenter branch here. Precedence is aws, then saucelabs, then the
			// local server.
			if (PropertyHelper.getProperty("env.appium.aws").equals("true")) {
				// Get host and port
				String host = PropertyHelper.getProperty("env.appium.aws.host");
				String port = PropertyHelper.getProperty("env.appium.aws.portnumber");

				// Assemble URL
				url = "http://" + host + ":" + port + "/wd/hub";

			} else if (PropertyHelper.getProperty("env.appium.saucelabs").equals("true")) {
				// SauceLabs URL Go to: Setting > My Account page of Sauce account
				String user = PropertyHelper.getProperty("env.appium.saucelabs.user");
				String key = PropertyHelper.getProperty("env.appium.saucelabs.accessKey");
				// The credentials are placed before the host as user:key@host.
				String host = PropertyHelper.getProperty("env.appium.saucelabs.host");

				// Assemble URL
				url = "https://" + user + ":" + key + "@" + host + "/wd/hub";
			} else {

				// Get host and port
				PropertyHelper.getProperty("env.appium.host");
				// Only this branch starts a local server, and its URL comes whole from
				// env.appium.url.
				PropertyHelper.getProperty("env.appium.portnumber");

				// Assemble URL
				url = PropertyHelper.getProperty("env.appium.url");

				// Start local server
				startServer();
			}

			// Get capabilities
			logger.debug(LoggerUtils.getMessage("Capabilities of controller: " + getCapabilities().toString()));

			// Setup a single driver for the test
			driver.set(new IOSDriver<MobileElement>(new URL(url), getCapabilities()));

			// Set configured waits.
			if (PropertyHelper.containsProperty("env.timeout.implicitwait"))
				driver.get().manage().timeouts().implicitlyWait(
						Integer.parseInt(PropertyHelper.getProperty("env.timeout.implicitwait")), TimeUnit.SECONDS);

			// Each timeout applies only when its key is present, and the value is in whole
			// seconds. A non-integer value throws, and the catch wraps it.
			if (PropertyHelper.containsProperty("env.timeout.pageload"))
				driver.get().manage().timeouts().pageLoadTimeout(
						Integer.parseInt(PropertyHelper.getProperty("env.timeout.pageload")), TimeUnit.SECONDS);

			if (PropertyHelper.containsProperty("env.timeout.script"))
				driver.get().manage().timeouts()
						.setScriptTimeout(Integer.parseInt(PropertyHelper.getProperty("env.timeout.script")),
								TimeUnit.SECONDS);

			logger.debug(LoggerUtils.getMessage("Setup of IOS Controller terminated."));

		} catch (Exception e) {

			logger.error(LoggerUtils.getMessage("Error on controller setup."), e);
			throw new GenericException(e);
		}

	}

	/**
	 * Execute the tear down of the iOS driver (local, sauce or aws)
	 */
	@Override
	public synchronized void tearDown() throws GenericException {
		try {
			logger.debug(LoggerUtils.getMessage("Starting tear down of IOS Controller."));

			// Finish ios selenium driver
			try {
				if (driver.get() != null) {
					// quit() runs only if this thread holds a driver. remove() always clears this
					// thread's slot.
					driver.get().quit();
				}
			} finally {
				// Finish thread driver, even when quit() throws
				driver.remove();

				System.gc();

				// Stop local appium server
				stopServer();
			}

			logger.debug(LoggerUtils.getMessage("Tear down of IOS Controller terminated."));

		} catch (Exception e) {

			logger.error(LoggerUtils.getMessage("Error on controller tear down."), e);
			throw new GenericException(e);
		}
	}

	/**
	 * Get iOS selenium driver
	 * 
	 * @throws GenericException
	 */
	@Override
	public IOSDriver<MobileElement> getDriver() throws GenericException {
		// Returns null on threads that have not run setup, or after tearDown.
		return driver.get();
	}

	/**
	 * Get iOS capabilities
	 * 
	 * @return DesiredCapabilities
	 * @throws GenericException
	 */
	@Override
	public DesiredCapabilities getCapabilities() throws GenericException {

		logger.debug(LoggerUtils.getMessage("Retrieving capabilities of controller."));

		// Check capabilities already defined
		if (capabilities != null) {
			// The capabilities are cached per instance on the first call. setup calls this twice
			// and gets the same object.
			return capabilities;
		}

		try {

			// Create desired capabilities
			capabilities = new DesiredCapabilities();

			// Prefixed keys are copied only when env.appium.aws is exactly "false". For example,
			// "env.ios.capability.udid" becomes "udid".
			if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
				// Browser name left empty
				capabilities.setCapability("browserName", "");

				// Get the all capabilities
				for (String name : PropertyHelper.getPropertyNames()) {
					if (name.startsWith("env.ios.capability.")) {
						// Only noreset and fullreset are sent as booleans; every other capability
						// is sent as a string.
						if (name.equalsIgnoreCase("env.ios.capability.noreset")
								|| name.equalsIgnoreCase("env.ios.capability.fullreset")) {
							capabilities.setCapability(name.replace("env.ios.capability.", ""),
									PropertyHelper.getBooleanProperty(name));
						} else {
							capabilities.setCapability(name.replace("env.ios.capability.", ""),
									PropertyHelper.getProperty(name));
						}

					}
				}
			}

		} catch (Exception e) {

			logger.error(LoggerUtils.getMessage("Error on retrieving capabilities."), e);
			throw new GenericException(e);

		}

		return capabilities;
	}

}
