/*
 * Runs BranchFixture's session test under IOSController with ios.properties. The override only
 * delegates to the parent.
 */
package br.com.calnono.frm.mobile;

import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Test;

/**
 * The same session-only user test on iOS.
 */
@TestConfig(controllerType = IOSController.class, propertiesFile = "ios.properties")
public class IOSBranchFixture extends BranchFixture {

	@Override
	@Test
	public void opensASession() throws Exception {
		super.opensASession();
	}

}
