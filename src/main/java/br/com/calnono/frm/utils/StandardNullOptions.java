/*
 * Leaves the driver options unset: getOptions always returns null, whatever type the caller asks
 * for.
 */
package br.com.calnono.frm.utils;

import br.com.calnono.frm.interfaces.CustomDriverOptions;

import org.openqa.selenium.MutableCapabilities;

/**
 * Default of {@link br.com.calnono.frm.testng.TestConfig#customizedOptions()}: no customisation.
 */
public class StandardNullOptions implements CustomDriverOptions {

	@Override
	public <T extends MutableCapabilities> T getOptions() {
		return null;
	}

}
