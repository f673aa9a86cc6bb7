package br.com.calnono.frm.support;

import br.com.calnono.frm.base.TestBase;

import java.lang.reflect.Method;

import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;

/**
 * The setup and teardown a user's test class on the TestBase start declares.
 */
public abstract class TestBaseFixture extends TestBase {

	@BeforeMethod
	public void before(Method method, ITestContext context) {
		setup(method, context);
	}

	@AfterMethod
	public void after(Method method, ITestContext context, ITestResult result) {
		teardown(method, context, result);
	}

}
