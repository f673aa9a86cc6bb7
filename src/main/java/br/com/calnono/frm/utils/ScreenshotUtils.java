package br.com.calnono.frm.utils;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PropertyHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Keeps the evidence folder of the test running on the calling thread and saves screenshots in
 * it.
 */
public final class ScreenshotUtils {

	private static final ThreadLocal<String> dir = new ThreadLocal<>();

	private static LoggerHelper logger = new LoggerHelper(ScreenshotUtils.class);

	/**
	 * Makes the folder env.screenshot.basedir/name/ and keeps it for the calling thread.
	 */
	public static void createScreenshotDirectory_(String name) {
		createDirectory(PropertyHelper.getProperty("env.screenshot.basedir") + File.separator + name);
	}

	/**
	 * Makes the folder env.screenshot.basedir/feature/scenario/ and keeps it for the calling thread.
	 */
	public static void createScreenshotDirectory_(String feature, String scenario) {
		createDirectory(PropertyHelper.getProperty("env.screenshot.basedir") + File.separator + feature + File.separator + scenario);
	}

	private static void createDirectory(String path) {
		File folder = new File(path.replace("\"", ""));
		folder.mkdirs();
		logger.debug("Screenshot directory [" + folder.getAbsolutePath() + "]");
		dir.set(folder.getPath() + File.separator);
	}

	/**
	 * The calling thread's folder, ending in a separator: under $DEVICEFARM_LOG_DIR with
	 * env.appium.aws=true, else the one made last, else env.screenshot.basedir.
	 */
	public static String getDir_() {
		if (PropertyHelper.getBooleanProperty("env.appium.aws")) {
			String name = Globals.getScenarioName() != null && !Globals.getScenarioName().isEmpty() ? Globals.getScenarioName() : Globals.getTestMethodName();
			return System.getenv("DEVICEFARM_LOG_DIR") + File.separator + name + File.separator;
		}
		if (dir.get() == null) {
			return PropertyHelper.getProperty("env.screenshot.basedir") + File.separator;
		}
		return dir.get();
	}

	/**
	 * Takes a PNG from the current controller's driver, saves it in {@link #getDir_()} and returns
	 * its bytes; null when there is no driver.
	 */
	public static byte[] takeScreenshotDry_(String message) {
		try {
			RemoteWebDriver driver = DefaultBaseController.isControllerInitialized() ? DefaultBaseController.getDriver_() : null;
			if (driver == null) {
				return null;
			}
			byte[] screenshot = driver.getScreenshotAs(OutputType.BYTES);
			File folder = new File(getDir_());
			folder.mkdirs();
			Files.write(Paths.get(folder.getPath(), "screenshot_" + Utils.getDateFormatted("yyyyMMdd_HHmmss_SSS") + "_" + Utils.shortUUID() + ".png"), screenshot);
			logger.debug("Screenshot taken for [" + message + "]");
			return screenshot;
		} catch (Exception e) {
			logger.debug("Screenshot failed for [" + message + "]", e);
			return null;
		}
	}

}
