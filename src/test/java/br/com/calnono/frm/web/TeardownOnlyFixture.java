package br.com.calnono.frm.web;

import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.testng.TestConfig;

import java.lang.reflect.Method;

import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

/**
 * A user's test on the TestBase start whose teardown runs on a thread where setup never ran.
 */
@TestConfig(controllerType = EmptyController.class)
public class TeardownOnlyFixture extends TestBase {

	@Test
	public void runs() {
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

}
