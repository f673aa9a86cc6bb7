/*
 * Supplies ChromeOptions for a headless run: a fixed Chromium binary, started without sandbox or
 * GPU and without /dev/shm.
 */
package example;

import br.com.calnono.frm.interfaces.CustomDriverOptions;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Runs Debian's Chromium headless, as root.
 */
public class HeadlessChromeOptions implements CustomDriverOptions {

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MutableCapabilities> T getOptions() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage");
		// Unchecked cast: a caller that expects anything other than ChromeOptions gets
		// ClassCastException.
		return (T) options;
	}

}
