/*
 * A web test set up by CustomListener with evidence.properties. Mid-test, it requests /shutdown
 * from the chromedriver its RemoteWebDriver talks to, so teardown and the report run with the
 * driver gone.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.testng.CustomListener;
import br.com.calnono.frm.testng.TestConfig;

import java.net.URL;

import org.openqa.selenium.remote.HttpCommandExecutor;
import org.testng.annotations.Listeners;
import org.testng.annotations.Test;

/**
 * A user's web test on the listener start, with the PDF report on, whose chromedriver dies before
 * teardown.
 */
@Listeners(CustomListener.class)
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "evidence.properties")
public class DriverLostFixture {

	@Test
	public void losesItsDriver() throws Exception {
		new LoggerHelper(DriverLostFixture.class).trace("Stopping chromedriver");
		// The address comes from the HttpCommandExecutor; resolving the absolute "/shutdown"
		// against it replaces any path such as /wd/hub.
		URL server = ((HttpCommandExecutor) DefaultBaseController.getDriver_().getCommandExecutor()).getAddressOfRemoteServer();
		new URL(server, "/shutdown").openStream().close();
	}

}
