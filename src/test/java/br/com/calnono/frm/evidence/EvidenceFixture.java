package br.com.calnono.frm.evidence;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.web.FormPage;

import org.testng.annotations.Test;

/**
 * A user's web test with the PDF report and screenshots on: one test passes, one fails.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "evidence.properties")
public class EvidenceFixture extends TestBaseFixture {

	private LoggerHelper logger = new LoggerHelper(EvidenceFixture.class);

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
