package br.com.calnono.frm.mobile;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.testng.TestConfig;

import java.lang.reflect.Method;

import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * A user's Android test that only needs a session: the host comes from the settings.
 */
@TestConfig(controllerType = AndroidController.class, propertiesFile = "android.properties")
public class BranchFixture extends TestBase {

	static String sessionId;

	@BeforeMethod
	public void before(Method method, ITestContext context) {
		setup(method, context);
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

	@Test
	public void opensASession() throws Exception {
		sessionId = DefaultBaseController.getDriver_().getSessionId().toString();
	}

}
