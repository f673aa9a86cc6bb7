/*
 * Force-kills WebDriver helper processes by executable name at teardown, but only when the boolean
 * property env.web.killbrowser.onteardown is true. Windows is detected from the OS name and uses
 * taskkill; other systems use killall -9, and the IE driver is killed on Windows only.
 * Runtime.exec only starts the command, so a process may still be alive when a method returns, and
 * exec's IOException goes to the caller.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.utils.Utils;

import java.io.IOException;

import org.testng.log4testng.Logger;

public class ProcessKillerHelper {

	private static Logger logger = Logger.getLogger(ProcessKillerHelper.class);
	
	public static void killChromeDriverProcess() throws IOException {
		if (PropertyHelper.getBooleanProperty("env.web.killbrowser.onteardown")) {
			logger.info("Killing chrome driver process");
			if (Utils.getOSName().toLowerCase().contains("windows")) {
				logger.info("taskkill /F /IM chromedriver.exe");
				// Matching by image name ends every chromedriver on the machine, including those
				// of other tests running at the same time.
				Runtime.getRuntime().exec("taskkill /F /IM chromedriver.exe");
			}
			else {
				logger.info("killall -9 chromedriver");
				Runtime.getRuntime().exec("killall -9 chromedriver");
			}
		}
	}
	
	public static void killFirefoxDriverProcess() throws IOException {
		if (PropertyHelper.getBooleanProperty("env.web.killbrowser.onteardown")) {
			logger.info("Killing firefox driver process");
			if (Utils.getOSName().toLowerCase().contains("windows")) {
				logger.info("taskkill /F /IM firefoxdriver.exe");
				Runtime.getRuntime().exec("taskkill /F /IM firefoxdriver.exe");
			}
			else {
				logger.info("killall -9 firefoxdriver");
				Runtime.getRuntime().exec("killall -9 firefoxdriver");
			}
		}
	}
	
	public static void killIEDriverProcess() throws IOException {
		if (PropertyHelper.getBooleanProperty("env.web.killbrowser.onteardown")) {
			logger.info("Killing ie driver process");
			if (Utils.getOSName().toLowerCase().contains("windows")) {
				logger.info("taskkill /F /IM iedriverserver.exe");
				Runtime.getRuntime().exec("taskkill /F /IM iedriverserver.exe");
			}
		}
	}

}
