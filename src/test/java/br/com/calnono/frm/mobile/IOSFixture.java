/*
 * Runs MobileFixture's app walkthrough under IOSController with ios.properties. The parent
 * branches on the active controller type.
 */
package br.com.calnono.frm.mobile;

import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Test;

/**
 * The same user test on iOS.
 */
@TestConfig(controllerType = IOSController.class, propertiesFile = "ios.properties")
public class IOSFixture extends MobileFixture {

	@Override
	@Test
	public void usesTheApp() throws Exception {
		super.usesTheApp();
	}

}
