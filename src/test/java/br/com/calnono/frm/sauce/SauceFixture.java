/*
 * Two web tests run with sauce.properties and headless Chromium options. greetsOnSauce passes
 * through FormPage and failsOnSauce fails on purpose, so SauceLabsTest can check that each job's
 * passed flag matches its outcome.
 */
package br.com.calnono.frm.sauce;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.web.FormPage;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's web tests with env.web.saucelabs=true: one passes, one fails.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "sauce.properties")
public class SauceFixture extends TestBaseFixture {

	@Test
	public void greetsOnSauce() throws Exception {
		DefaultBaseController.getPage_(FormPage.class).greet("Sauce");
		Assert.assertEquals(DefaultBaseController.getPage_(FormPage.class).out().getText(), "Hello, Sauce");
	}

	@Test
	public void failsOnSauce() {
		Assert.fail("on purpose");
	}

}
