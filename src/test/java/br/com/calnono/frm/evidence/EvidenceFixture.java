package br.com.calnono.frm.evidence;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PDFHelper;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.web.FormPage;

import org.openqa.selenium.OutputType;
import org.testng.annotations.Test;

/**
 * A user's web test with the PDF report and screenshots on: three tests pass, one fails.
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

	@Test
	public void labelsEachPage() throws Exception {
		PDFHelper.takeScreenshotPDF_("Form shot", DefaultBaseController.getDriver_().getScreenshotAs(OutputType.BYTES));
		// no screenshot can be taken while an alert is open
		DefaultBaseController.getDriver_().executeScript("alert('Hi')");
		logger.info("Alert open", true);
		logger.error("Caught a failure", new AssertionError("kept"), false);
		logger.info("Went on");
	}

	@Test
	public void logsNothing() {
		// no step, so the report has no page
	}

}
