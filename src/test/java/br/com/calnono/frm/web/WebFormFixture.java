/*
 * Runs one TestNG scenario under the setup that @TestConfig selects: a web controller, headless
 * Chrome options and the web.properties file. The test fetches a FormPage, greets "Ana" and checks
 * the greeting it renders.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's web test on the TestBase start.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "web.properties")
public class WebFormFixture extends TestBaseFixture {

	@Test
	public void greets() throws Exception {
		FormPage page = DefaultBaseController.getPage_(FormPage.class);
		page.greet("Ana");
		// The expected text is the fixed prefix followed by the name passed to greet.
		Assert.assertEquals(page.out().getText(), "Hello, Ana");
	}

}
