package br.com.calnono.frm.controllers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.utils.LoggerUtils;

import io.appium.java_client.MobileElement;
import io.appium.java_client.android.AndroidDriver;

import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.testng.log4testng.Logger;

/**
 * The purpose of this class is encapsulate Android device initialization.
 * (Local, AWS, SauceLabs or MobileCenter)
 * 
 */
public class AndroidController extends DefaultBaseController<AndroidDriver<MobileElement>> {

	Logger logger = Logger.getLogger(AndroidController.class);

	/**
	 * A ThreadLocal gives each test thread its own driver. The capabilities field has no such
	 * separation and is shared by every thread using this controller.
	 */
	protected final ThreadLocal<AndroidDriver<MobileElement>> driver = new ThreadLocal<>();
	protected DesiredCapabilities capabilities;

	public AndroidController() {
		logger.debug(LoggerUtils.getMessage("AndroidController initialized."));
	}

	/**
	 * Execute the setup of the Android driver (local, sauce, aws or mobile
	 * center)
	 */
	@Override
	public synchronized void setup() throws GenericException {

		// synchronized on the controller instance, so setup and tearDown from different threads
		// never overlap on it.
		logger.debug(LoggerUtils.getMessage("Starting setup of Android Controller."));

		try {
			// Get information of URL.
			String url;

			// The first flag equal to "true" wins, in this order: aws, saucelabs, mobilecenter. If
			// none is true, a local server is used.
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
				String host = PropertyHelper.getProperty("env.appium.saucelabs.host");

				// Assemble URL
				url = "https://" + user + ":" + key + "@" + host + "/wd/hub";
			} else if (PropertyHelper.getProperty("env.appium.mobilecenter").equals("true")) {
				// MobileCenter URL
				url = PropertyHelper.getProperty("env.appium.mc.url");
			} else {

				// Get host and port
				PropertyHelper.getProperty("env.appium.host");
				// Only the local branch starts a server, and its URL is taken whole from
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
			driver.set(new AndroidDriver<MobileElement>(new URL(url), getCapabilities()));

			// Set configured waits.
			if (PropertyHelper.containsProperty("env.timeout.implicitwait"))
				driver.get().manage().timeouts().implicitlyWait(
						Integer.parseInt(PropertyHelper.getProperty("env.timeout.implicitwait")), TimeUnit.SECONDS);

			// Each timeout is set only when its key exists, in whole seconds. A non-integer value
			// makes parseInt throw, and the catch wraps that.
			if (PropertyHelper.containsProperty("env.timeout.pageload"))
				driver.get().manage().timeouts().pageLoadTimeout(
						Integer.parseInt(PropertyHelper.getProperty("env.timeout.pageload")), TimeUnit.SECONDS);

			if (PropertyHelper.containsProperty("env.timeout.script"))
				driver.get().manage().timeouts()
						.setScriptTimeout(Integer.parseInt(PropertyHelper.getProperty("env.timeout.script")),
								TimeUnit.SECONDS);

			logger.debug(LoggerUtils.getMessage("Setup of Android Controller terminated."));

		} catch (Exception e) {

			logger.error(LoggerUtils.getMessage("Error on controller setup."), e);
			// Every failure here, including a malformed URL, reaches callers as GenericException.
			throw new GenericException(e);

		}

	}

	/**
	 * Execute the tear down of the Android driver (local, sauce, aws or mobile
	 * center)
	 */
	@Override
	public synchronized void tearDown() throws GenericException {
		try {
			logger.debug(LoggerUtils.getMessage("Starting tear down of Android Controller."));

			// Finish android selenium driver
			try {
				if (driver.get() != null) {
					// quit() is called only if this thread holds a driver. remove() then clears the
					// slot, so getDriver() on this thread returns null afterwards.
					driver.get().quit();
				}
			} finally {
				// Finish thread driver, even when quit() throws
				driver.remove();

				System.gc();

				// Stop local appium server
				stopServer();
			}

			logger.debug(LoggerUtils.getMessage("Tear down of Android Controller terminated."));

		} catch (Exception e) {

			logger.error(LoggerUtils.getMessage("Error on controller tear down."), e);
			throw new GenericException(e);
		}
	}

	/**
	 * Get Android selenium driver
	 * 
	 * @throws GenericException
	 */
	@Override
	public AndroidDriver<MobileElement> getDriver() throws GenericException {
		// Returns null on a thread that has not run setup, or after tearDown.
		return driver.get();
	}

	/**
	 * Get Android capabilities
	 * 
	 * @return DesiredCapabilities
	 * @throws GenericException
	 */
	@Override
	public DesiredCapabilities getCapabilities() throws GenericException {

		logger.debug(LoggerUtils.getMessage("Retrieving capabilities of controller."));

		// Check capabilities already defined
		if (capabilities != null) {

			// Capabilities are built once per controller instance. Property changes made after the
			// first call are not picked up.
			return capabilities;
		}

		try {

			// Create desired capabilities
			capabilities = new DesiredCapabilities();

			// Any env.appium.aws value other than "false" leaves the capabilities empty. Otherwise
			// each key with the prefix is copied without it; for example,
			// "env.android.capability.deviceName" becomes "deviceName".
			if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
				// Browser name left empty
				capabilities.setCapability("browserName", "");

				// Get the all capabilities
				for (String name : PropertyHelper.getPropertyNames()) {
					if (name.startsWith("env.android.capability.")) {
						// noreset and fullreset are passed as booleans. Every other capability is
						// passed as a string.
						if (name.equalsIgnoreCase("env.android.capability.noreset")
								|| name.equalsIgnoreCase("env.android.capability.fullreset")) {
							capabilities.setCapability(name.replace("env.android.capability.", ""),
									PropertyHelper.getBooleanProperty(name));
						} else {
							capabilities.setCapability(name.replace("env.android.capability.", ""),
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
