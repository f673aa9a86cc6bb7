package br.com.calnono.frm.support;

import java.util.Collections;

import org.testng.TestListenerAdapter;
import org.testng.TestNG;
import org.testng.xml.XmlSuite;

/**
 * Runs a TestNG suite the way a user's project runs it, on a fresh thread: the library keeps one
 * controller per thread.
 */
public final class NestedRun {

	/** Runs the classes as one suite and returns what passed, failed and was skipped. */
	public static TestListenerAdapter run(Class<?>... classes) throws InterruptedException {
		TestNG testng = new TestNG();
		testng.setTestClasses(classes);
		return run(testng);
	}

	/** Runs the suite, as a testng.xml would describe it. */
	public static TestListenerAdapter run(XmlSuite suite) throws InterruptedException {
		TestNG testng = new TestNG();
		testng.setXmlSuites(Collections.singletonList(suite));
		return run(testng);
	}

	private static TestListenerAdapter run(TestNG testng) throws InterruptedException {
		TestListenerAdapter results = new TestListenerAdapter();
		testng.setUseDefaultListeners(false);
		testng.setVerbose(0);
		testng.setOutputDirectory("target/nested-testng");
		testng.addListener(results);
		Thread thread = new Thread(testng::run);
		thread.start();
		thread.join();
		return results;
	}

}
