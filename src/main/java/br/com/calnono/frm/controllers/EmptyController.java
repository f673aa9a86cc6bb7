package br.com.calnono.frm.controllers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.utils.LoggerUtils;

import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.log4testng.Logger;

/**
 * The purpose of this class is encapsulate that none initialization is
 * necessary for web browser.
 * 
 */
public class EmptyController extends DefaultBaseController {

	Logger logger = Logger.getLogger(EmptyController.class);

	public EmptyController() {
		logger.debug(LoggerUtils.getMessage("EmptyController initialized."));
	}

	/**
	 * Execute setup of driver instance
	 */
	@Override
	public void setup() throws GenericException {
		// No driver is ever created, so getDriver() and getCapabilities() always return null, and
		// tearDown has nothing to release.
		logger.debug(LoggerUtils.getMessage("Not necessary to setup driver."));
	}

	/**
	 * Execute the tear down of driver instance
	 */
	@Override
	public void tearDown() throws GenericException {
		logger.debug(LoggerUtils.getMessage("Not necessary to quit drivers."));
	}

	/**
	 * Return a null remote web driver. Not necessary to initialize web driver for
	 * web test cases.
	 */
	@Override
	public RemoteWebDriver getDriver() throws GenericException {
		// Always null. Code that needs a driver must check for null before using it with this
		// controller.
		return null;
	}

	/**
	 * Return a null desired capabilities. Not necessary to configure desired
	 * capabilities for web test cases.
	 */
	@Override
	public DesiredCapabilities getCapabilities() throws GenericException {
		// Always null, so nothing that reads capabilities from this controller can configure a
		// driver.
		return null;
	}

}
