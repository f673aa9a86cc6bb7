package br.com.calnono.frm.mobile;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Test;

/**
 * A user's Android test that only needs a session: the host comes from the settings.
 */
@TestConfig(controllerType = AndroidController.class, propertiesFile = "android.properties")
public class BranchFixture extends TestBaseFixture {

	static String sessionId;

	@Test
	public void opensASession() throws Exception {
		sessionId = DefaultBaseController.getDriver_().getSessionId().toString();
	}

}
