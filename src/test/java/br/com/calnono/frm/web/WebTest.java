/*
 * Runs web fixture classes in nested TestNG runs through NestedRun and asserts on the outcome
 * counts those runs return. It also covers CustomListener, CustomListenerHelper, PropertyHelper,
 * QueryHelper, and a remote driver backed by a local chromedriver process. Tests that set system
 * properties clear them again in finally blocks.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.helpers.QueryHelper;
import br.com.calnono.frm.support.NestedRun;
import br.com.calnono.frm.testng.CustomListener;
import br.com.calnono.frm.testng.CustomListenerHelper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.testng.Assert;
import org.testng.IInvokedMethod;
import org.testng.ITestNGMethod;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * Web UI tests run as a user's project runs them: nested TestNG runs of @TestConfig classes against
 * src/test/resources/web/form.html in headless Chromium.
 */
public class WebTest {

	/**
	 * Walks each failed result's cause chain into one message, so a failure that wraps another
	 * adds two lines. It then requires zero failures and exactly `passed` successes.
	 */
	private static void assertAllPassed(TestListenerAdapter results, int passed) {
		StringBuilder failures = new StringBuilder();
		for (ITestResult result : results.getFailedTests()) {
			for (Throwable cause = result.getThrowable(); cause != null; cause = cause.getCause()) {
				failures.append(result.getName()).append(": ").append(cause).append('\n');
			}
		}
		// Failures are checked before the pass count, so a broken run reports its causes rather
		// than only a count mismatch.
		Assert.assertEquals(results.getFailedTests().size(), 0, failures.toString());
		Assert.assertEquals(results.getPassedTests().size(), passed);
	}

	@Test
	public void testBaseStartDrivesThePage() throws Exception {
		assertAllPassed(NestedRun.run(WebFormFixture.class), 1);
	}

	@Test
	public void listenerStartRunsTheScenarioBetweenSetupAndTeardown() throws Exception {
		// Builds the suite by hand so CustomListener is registered and receives the feature,
		// scenario and empty row parameters.
		XmlSuite suite = new XmlSuite();
		suite.setName("listener");
		suite.addListener(CustomListener.class.getName());
		XmlTest test = new XmlTest(suite);
		test.setName("form");
		Map<String, String> parameters = new HashMap<>();
		parameters.put("feature", "Form");
		parameters.put("scenario", "Greet");
		parameters.put("row", "");
		test.setParameters(parameters);
		test.setXmlClasses(Collections.singletonList(new XmlClass(ListenerFixture.class)));
		assertAllPassed(NestedRun.run(suite), 1);
	}

	@Test
	public void listenerClosesThePdfReportWhenTheControllerTeardownFails() throws Exception {
		File pdf = new File("target/evidence/losesItsDriver/losesItsDriver_PASSED_.pdf");
		// Removing any earlier PDF first means the check below only passes if this run wrote the
		// file.
		pdf.delete();
		NestedRun.run(DriverLostFixture.class);
		Assert.assertTrue(pdf.isFile(), pdf + " missing");
	}

	/** The only before-test method of this package. */
	public static class BeforeTestFixture {
		@BeforeTest
		public void before() {
		}
	}

	@Test
	public void beforeTestLookupKeepsToTheTestClass() {
		CustomListenerHelper helper = new CustomListenerHelper();
		// WebFormFixture declares no @BeforeTest method, while BeforeTestFixture declares one.
		Assert.assertTrue(helper.testClassDoesNotContainsBefore(invoked(WebFormFixture.class)));
		Assert.assertFalse(helper.testClassDoesNotContainsBefore(invoked(BeforeTestFixture.class)));
	}

	/**
	 * Fakes the two TestNG interfaces with dynamic proxies. getTestMethod and getRealClass return
	 * the real objects, and every other call returns the class name.
	 */
	private static IInvokedMethod invoked(Class<?> realClass) {
		ClassLoader loader = WebTest.class.getClassLoader();
		Object testMethod = Proxy.newProxyInstance(loader, new Class<?>[] {ITestNGMethod.class},
				(proxy, method, args) -> method.getName().equals("getRealClass") ? realClass : realClass.getName());
		return (IInvokedMethod) Proxy.newProxyInstance(loader, new Class<?>[] {IInvokedMethod.class},
				(proxy, method, args) -> method.getName().equals("getTestMethod") ? testMethod : realClass.getName());
	}

	@Test
	public void teardownOnAThreadWithoutSetupDoesNotFail() throws Exception {
		// This property is set only for this run and cleared in finally, so it cannot leak into
		// later tests.
		System.setProperty("env.web.assertfail.onteardown", "true");
		try {
			TestListenerAdapter results = NestedRun.run(TeardownOnlyFixture.class);
			Assert.assertEquals(results.getConfigurationFailures().size(), 0, String.valueOf(results.getConfigurationFailures()));
		} finally {
			System.clearProperty("env.web.assertfail.onteardown");
		}
	}

	@Test
	public void systemPropertiesStillOverrideWhenThePropertiesFileIsMissing() throws Exception {
		// surefire passes -Denv.web.killbrowser.onteardown=false over the default true
		PropertyHelper.loadProperties("missing.properties");
		// The properties file is missing, yet the system property still yields false.
		Assert.assertFalse(PropertyHelper.getBooleanProperty("env.web.killbrowser.onteardown"));
	}

	@Test
	public void elementActionsWaitsLookupsAndScrolling() throws Exception {
		assertAllPassed(NestedRun.run(WebActionsFixture.class), 4);
	}

	@Test
	public void controllerStartsOnAThreadWhoseQueryHelperRefusedANullController() {
		// QueryHelper rejects a null controller on this thread, and constructing a controller
		// afterwards must still succeed without throwing.
		Assert.assertThrows(IllegalArgumentException.class, () -> new QueryHelper(null));
		new EmptyController();
	}

	@Test
	public void sharedBrowserIsQuitAfterTheLastTest() throws Exception {
		assertAllPassed(NestedRun.run(SharedBrowserFixture.class), 2);
		// Both tests saw the same driver object, and after the last test its session id is null.
		Assert.assertSame(SharedBrowserFixture.drivers.get(0), SharedBrowserFixture.drivers.get(1));
		Assert.assertNull(SharedBrowserFixture.drivers.get(0).getSessionId());
	}

	@Test
	public void remoteDriverTakesCapabilitiesInBothFormsAndRetries() throws Exception {
		File wrapper = new File("target/headless-chromium");
		// Writes a shell wrapper that starts chromium headless with the sandbox, GPU and /dev/shm
		// use disabled.
		Files.write(wrapper.toPath(), "#!/bin/sh\nexec /usr/bin/chromium --headless --no-sandbox --disable-gpu --disable-dev-shm-usage \"$@\"\n".getBytes());
		wrapper.setExecutable(true);
		int port;
		// Port 0 lets the OS pick a free port, and the socket is closed before chromedriver binds
		// it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Process chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + port).start();
		try {
			System.setProperty("env.web.driver.url", "http://127.0.0.1:" + port);
			// Gives chromedriver a second to start listening before the nested run connects.
			Thread.sleep(1000);
			TestListenerAdapter results = NestedRun.run(RemoteFixture.class);
			assertAllPassed(results, 2);
			// Besides the two passes, the run must report exactly two skipped tests.
			Assert.assertEquals(results.getSkippedTests().size(), 2);
			Assert.assertEquals(RemoteFixture.capabilities.getCapability("pageLoadStrategy"), "eager");
		} finally {
			System.clearProperty("env.web.driver.url");
			chromedriver.destroy();
		}
	}

}
