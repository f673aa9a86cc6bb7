/*
 * Supplies ChromeOptions for the web fixtures. It runs /usr/bin/chromium headless without sandbox,
 * GPU or /dev/shm, and turns off background networking, component updates, sync and first-run
 * setup.
 */
package br.com.calnono.frm.support;

import br.com.calnono.frm.interfaces.CustomDriverOptions;

import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Options a user's project names in @TestConfig(customizedOptions): Debian's Chromium, headless,
 * as root.
 */
public class HeadlessChrome implements CustomDriverOptions {

	@SuppressWarnings("unchecked")
	@Override
	public <T extends MutableCapabilities> T getOptions() {
		ChromeOptions options = new ChromeOptions();
		options.setBinary("/usr/bin/chromium");
		options.addArguments("--headless", "--no-sandbox", "--disable-gpu", "--disable-dev-shm-usage",
				"--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");
		// Unchecked cast: the caller's T must accept ChromeOptions.
		return (T) options;
	}

}
