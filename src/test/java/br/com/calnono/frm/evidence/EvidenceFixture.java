package br.com.calnono.frm.evidence;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.web.FormPage;

import java.lang.reflect.Method;

import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * A user's web test with the PDF report and screenshots on: one test passes, one fails.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "evidence.properties")
public class EvidenceFixture extends TestBase {

	private LoggerHelper logger = new LoggerHelper(EvidenceFixture.class);

	@BeforeMethod
	public void before(Method method, ITestContext context) {
		setup(method, context);
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

	@Test
	public void logsSteps() throws Exception {
		logger.info("Opened the form", true);
		DefaultBaseController.getPage_(FormPage.class).greet("Ana");
		logger.warn("Greeted Ana", true);
		logger.trace("Checked the greeting");
	}

	@Test
	public void failsOnError() {
		logger.error("Greeting went wrong", true, true);
	}

}
