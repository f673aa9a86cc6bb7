package br.com.calnono.frm.helpers;

import br.com.calnono.frm.utils.ScreenshotUtils;

import java.text.SimpleDateFormat;

import org.testng.Assert;
import org.testng.log4testng.Logger;

/**
 * The Class LoggerHelper.
 */
public class LoggerHelper {

	/** The logger. */
	private Logger logger;

	private static int counter = 0;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
	/**
	 * Instantiates a new logger helper.
	 *
	 * @param clazz the clazz
	 */
	public LoggerHelper(@SuppressWarnings({ "rawtypes" }) Class clazz) {
		logger = Logger.getLogger(clazz);
	}

	/**
	 * Info.
	 *
	 * @param message the message
	 */
	public void info(String message) {
		info(message, false);
	}

	/**
	 * Info.
	 *
	 * @param message the message
	 * @param takeScreenshot the take screenshot
	 */
	public void info(String message, boolean takeScreenshot) {
		// With env.pdf.generate on, the PDF helper always gets the message, and its return value
		// becomes the screenshot. It is asked to capture only when the caller and
		// env.screenshot.take both want it. With the PDF off, a capture is taken only when both
		// flags are true. For example, takeScreenshot=true, pdf=false, take=false takes no
		// capture.
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		// A screenshot is attached only when the caller asked for one and bytes came back. A null
		// result falls back to a plain step, so a report step is always written.
		if (takeScreenshot && screenshot != null)
			AllureHelper.newStep(message, screenshot);
		else
			AllureHelper.newStep(message);

		// Written to the logger after the report step, so the report entry exists even if logging
		// is filtered out.
		logger.info(message);
	}

	/**
	 * Info.
	 *
	 * @param message the message
	 * @param t the t
	 */
	public void info(String message, Throwable t) {
		info(message, t, false);
	}

	/**
	 * Info.
	 *
	 * @param message the message
	 * @param t the t
	 * @param takeScreenshot the take screenshot
	 */
	public void info(String message, Throwable t, boolean takeScreenshot) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		if (takeScreenshot && screenshot != null)
			AllureHelper.newStep(message, screenshot);
		else
			AllureHelper.newStep(message);

		logger.info(message, t);
	}

	/**
	 * Debug.
	 *
	 * @param message the message
	 */
	public void debug(String message) {
		debug(message, false);
	}

	/**
	 * Debug.
	 *
	 * @param message the message
	 * @param takeScreenshot the take screenshot
	 */
	public void debug(String message, boolean takeScreenshot) {
		// takeScreenshot is ignored. Debug output only goes to the logger, never to the PDF or
		// Allure report.
		logger.debug(message);
	}

	/**
	 * Debug.
	 *
	 * @param message the message
	 * @param t the t
	 */
	public void debug(String message, Throwable t) {
		debug(message, t, false);
	}

	/**
	 * Debug.
	 *
	 * @param message the message
	 * @param t the t
	 * @param takeScreenshot the take screenshot
	 */
	public void debug(String message, Throwable t, boolean takeScreenshot) {
		// The Throwable is logged only. No report step is written.
		logger.debug(message, t);
	}

	/**
	 * Fatal.
	 *
	 * @param message the message
	 */
	public void fatal(String message) {
		fatal(message, false);
	}

	/**
	 * Fatal.
	 *
	 * @param message the message
	 * @param takeScreenshot the take screenshot
	 */
	public void fatal(String message, boolean takeScreenshot) {
		fatal(message, takeScreenshot, false);
	}

	/**
	 * Fatal.
	 *
	 * @param message the message
	 * @param takeScreenshot  the take screenshot
	 * @param assertFail  the assert fail
	 */
	public void fatal(String message, boolean takeScreenshot, boolean assertFail) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
		screenshot = PDFHelper
				.addTextScreenshot_(message,
					takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
			&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
		screenshot = ScreenshotUtils.takeScreenshotDry_(message);
		
		if (takeScreenshot && screenshot != null)
		AllureHelper.newBrokenStep(message, screenshot);
		else
		AllureHelper.newBrokenStep(message);
		
		// The step is marked broken in Allure before logging.
		logger.fatal(message);
		// Assert.fail throws an AssertionError, so the caller's code after this call does not run.
		// With assertFail false, execution continues after a broken step.
		if(assertFail) {
		Assert.fail(message);
		}
	}

	/**
	 * Fatal.
	 *
	 * @param message the message
	 * @param t the t
	 */
	public void fatal(String message, Throwable t) {
		fatal(message, t, false);
	}

	/**
	 * Fatal.
	 *
	 * @param message the message
	 * @param t the t
	 * @param takeScreenshot the take screenshot
	 */
	public void fatal(String message, Throwable t, boolean takeScreenshot) {
		fatal(message, t, takeScreenshot, false);
	}

	/**
	 * Fatal.
	 *
	 * @param message the message
	 * @param t t the t
	 * @param takeScreenshot  the take screenshot
	 * @param assertFail  the assert fail
	 */
	public void fatal(String message, Throwable t, boolean takeScreenshot, boolean assertFail) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		if (takeScreenshot && screenshot != null)
			AllureHelper.newBrokenStep(message, screenshot);
		else
			AllureHelper.newBrokenStep(message);

		logger.fatal(message, t);
		if(assertFail) {
			// The cause is attached to the AssertionError here.
			Assert.fail(message, t);
		}
	}

	/**
	 * Error.
	 *
	 * @param message the message
	 */
	public void error(String message) {
		error(message, false);
	}

	/**
	 * Error.
	 *
	 * @param message the message
	 * @param takeScreenshot the take screenshot
	 */
	public void error(String message, boolean takeScreenshot) {
		error(message, takeScreenshot, false);
	}

	/**
	 * Error.
	 *
	 * @param message the message
	 * @param takeScreenshot  the take screenshot
	 * @param assertFail  the assert fail
	 */
	public void error(String message, boolean takeScreenshot, boolean assertFail) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
		screenshot = PDFHelper
				.addTextScreenshot_(message,
						takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
			&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
		screenshot = ScreenshotUtils.takeScreenshotDry_(message);
		
		// Errors are recorded as failed steps, where fatal records broken steps.
		if (takeScreenshot && screenshot != null)
		AllureHelper.newFailStep(message, screenshot);
		else
		AllureHelper.newFailStep(message);
		
		logger.error(message);
		if(assertFail) {
		Assert.fail(message);
		}
	}

	/**
	 * Error.
	 *
	 * @param message the message
	 * @param t the t
	 */
	public void error(String message, Throwable t) {
		error(message, t, false);
	}

	/**
	 * Error.
	 *
	 * @param message the message
	 * @param t the t
	 * @param takeScreenshot the take screenshot
	 */
	public void error(String message, Throwable t, boolean takeScreenshot) {
		error(message, t, takeScreenshot, false);
	}

	/**
	 * Error.
	 *
	 * @param message the message
	 * @param t t the t
	 * @param takeScreenshot  the take screenshot
	 * @param assertFail  the assert fail
	 */
	public void error(String message, Throwable t, boolean takeScreenshot, boolean assertFail) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"),
							t);
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);
		
		if (takeScreenshot && screenshot != null)
			AllureHelper.newFailStep(message, screenshot);
		else
			AllureHelper.newFailStep(message);
			
		logger.error(message, t);
		if(assertFail) {
			// Only the message is passed to Assert.fail, so t is not attached to the
			// AssertionError.
			Assert.fail(message);
		}
	}

	/**
	 * Trace.
	 *
	 * @param message the message
	 */
	public void trace(String message) {
		trace(message, false);
	}

	/**
	 * Trace.
	 *
	 * @param message the message
	 * @param takeScreenshot the take screenshot
	 */
	public void trace(String message, boolean takeScreenshot) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		if (takeScreenshot && screenshot != null)
			AllureHelper.newStep(message, screenshot);
		else
			AllureHelper.newStep(message);

		// Unlike debug, trace messages still produce a normal Allure step and PDF entry.
		logger.trace(message);
	}

	/**
	 * Trace.
	 *
	 * @param message the message
	 * @param t the t
	 */
	public void trace(String message, Throwable t) {
		trace(message, t, false);
	}

	/**
	 * Trace.
	 *
	 * @param message the message
	 * @param t the t
	 * @param takeScreenshot the take screenshot
	 */
	public void trace(String message, Throwable t, boolean takeScreenshot) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		if (takeScreenshot && screenshot != null)
			AllureHelper.newStep(message, screenshot);
		else
			AllureHelper.newStep(message);

		logger.trace(message, t);
	}

	/**
	 * Warn.
	 *
	 * @param message the message
	 */
	public void warn(String message) {
		warn(message, false);
	}

	/**
	 * Warn.
	 *
	 * @param message the message
	 * @param takeScreenshot the take screenshot
	 */
	public void warn(String message, boolean takeScreenshot) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		if (takeScreenshot && screenshot != null)
			AllureHelper.newStep(message, screenshot);
		else
			AllureHelper.newStep(message);

		// Warnings appear in the report as normal steps, not as failed or broken ones.
		logger.warn(message);
	}

	/**
	 * Warn.
	 *
	 * @param message the message
	 * @param t the t
	 */
	public void warn(String message, Throwable t) {
		warn(message, t, false);
	}

	/**
	 * Warn.
	 *
	 * @param message the message
	 * @param t the t
	 * @param takeScreenshot the take screenshot
	 */
	public void warn(String message, Throwable t, boolean takeScreenshot) {
		byte[] screenshot = null;
		if (PropertyHelper.getBooleanProperty("env.pdf.generate")) // Test result report
			screenshot = PDFHelper
					.addTextScreenshot_(message,
							takeScreenshot && PropertyHelper.getBooleanProperty("env.screenshot.take"));
		else if (!PropertyHelper.getBooleanProperty("env.pdf.generate")
				&& PropertyHelper.getBooleanProperty("env.screenshot.take") && takeScreenshot)
			screenshot = ScreenshotUtils.takeScreenshotDry_(message);

		if (takeScreenshot && screenshot != null)
			AllureHelper.newStep(message, screenshot);
		else
			AllureHelper.newStep(message);

		logger.warn(message, t);
	}
}
