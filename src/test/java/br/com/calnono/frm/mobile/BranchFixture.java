package br.com.calnono.frm.mobile;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;

import java.net.HttpURLConnection;
import java.net.URL;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's Android test that only needs a session: the host comes from the settings.
 */
@TestConfig(controllerType = AndroidController.class, propertiesFile = "android.properties")
public class BranchFixture extends TestBaseFixture {

	static String sessionId;

	/** Whether the test ends its session on the server itself, behind the driver's back. */
	static boolean endSession;

	@Test
	public void opensASession() throws Exception {
		sessionId = DefaultBaseController.getDriver_().getSessionId().toString();
		if (endSession) {
			HttpURLConnection delete = (HttpURLConnection) new URL(PropertyHelper.getProperty("env.appium.url") + "/session/" + sessionId).openConnection();
			delete.setRequestMethod("DELETE");
			Assert.assertEquals(delete.getResponseCode(), 200);
		}
	}

}
