/*
 * Web tests on a remote chromedriver set in remote.properties, with no custom options.
 * greetsRemotely saves the session's capabilities in a static field for an outer test to inspect.
 * passesOnTheThirdTry fails until its static counter reaches 3, relying on TestRetryAnalyzer to
 * rerun it.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.testng.TestRetryAnalyzer;

import org.openqa.selenium.Capabilities;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's web test on a remote chromedriver (env.web.driver.url), with no customized options:
 * the browser comes from env.web.capability.* alone.
 */
@TestConfig(controllerType = WebController.class, propertiesFile = "remote.properties")
public class RemoteFixture extends TestBaseFixture {

	static Capabilities capabilities;

	/**
	 * Static and never reset here, so a second run of the class in the same JVM starts above 3.
	 */
	static int tries = 0;

	@Test
	public void greetsRemotely() throws Exception {
		DefaultBaseController.getPage_(FormPage.class).greet("Remote");
		Assert.assertEquals(DefaultBaseController.getPage_(FormPage.class).out().getText(), "Hello, Remote");
		capabilities = DefaultBaseController.getDriver_().getCapabilities();
	}

	@Test(retryAnalyzer = TestRetryAnalyzer.class)
	public void passesOnTheThirdTry() {
		Assert.assertEquals(++tries, 3);
	}

}
