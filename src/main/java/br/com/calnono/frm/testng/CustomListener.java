/*
 * TestNG listener that hands the work for each invoked method, before and after it runs, and the
 * suite rewrite before the run to one CustomListenerHelper. Any exception from the helper is
 * turned into an Assert.fail, which throws AssertionError with the original cause, so a setup or
 * teardown error shows up as a failure of that invocation. The suite start and finish hooks do
 * nothing.
 */
package br.com.calnono.frm.testng;

import br.com.calnono.frm.helpers.LoggerHelper;

import java.util.List;

import org.testng.Assert;
import org.testng.IAlterSuiteListener;
import org.testng.IInvokedMethod;
import org.testng.IInvokedMethodListener;
import org.testng.ISuite;
import org.testng.ISuiteListener;
import org.testng.ITestResult;
import org.testng.xml.XmlSuite;

/**
 * Operations for TestNG on class ans method configuration, if needed class or method can 
 * be decorated by ript custom annotations.
 * 
 * @see br.com.calnono.frm.testng.TestConfig
 * @see br.com.calnono.frm.testng.DataTableConfig
 */

public class CustomListener implements IInvokedMethodListener, IAlterSuiteListener, ISuiteListener {

    /**
     * One helper per listener instance serves every invocation and the suite rewrite.
     */
    protected CustomListenerHelper helper = new CustomListenerHelper();

    protected LoggerHelper logger = new LoggerHelper(CustomListener.class);

    @Override
    public void beforeInvocation(IInvokedMethod method, ITestResult testResult) {
        try {
            helper.doBeforeInvocation(method);
        } catch (Exception e) {
            // The cause is kept, so the real setup error appears in the test report.
            Assert.fail("Error on test setup.", e);
        }
    }

    @Override
    public void afterInvocation(IInvokedMethod method, ITestResult testResult) {
        try {
            helper.doAfterInvocation(method);
        } catch (Exception e) {
            Assert.fail("Error on test teardown.", e);
        }
    }

    @Override
    public void onStart(ISuite suite) {

    }

    @Override
    public void onFinish(ISuite suite) {

    }

    @Override
    public void alter(List<XmlSuite> suites) {
        try {
            helper.modify(suites);
        } catch (Exception e) {
            Assert.fail("Error on loading scenarios for TestNG", e);
            logger.error("Error on alter suites", e);
        }
    }
}
