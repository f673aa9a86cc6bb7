/*
 * TestNG retry analyzer that asks for a rerun when the env.testng.retry.enable property is true,
 * the result is not a success, and this instance has retried fewer times than env.testng.max.retry
 * allows.
 */
package br.com.calnono.frm.testng;

import br.com.calnono.frm.helpers.PropertyHelper;

import org.testng.IRetryAnalyzer;
import org.testng.ITestResult;

public class TestRetryAnalyzer implements IRetryAnalyzer {

    /**
     * Counts the retries made by this analyzer instance; it is never reset.
     */
    private int count = 0;
    private static int maxTry = 0;

    @Override
    public boolean retry(ITestResult iTestResult) {

        if (!PropertyHelper.getBooleanProperty("env.testng.retry.enable") || iTestResult.isSuccess()) {

            iTestResult.setStatus(ITestResult.SUCCESS);

            return false;
        } else {
            // The limit is read again on every call. Integer.parseInt throws NumberFormatException
            // if the value is absent or not numeric. With a limit of 2, count goes 0→1 and 1→2 on
            // two retries, then 2<2 is false, so the test runs three times in all.
            maxTry = Integer.parseInt(PropertyHelper.getProperty("env.testng.max.retry"));
            if (count < maxTry) {

                count++;

                iTestResult.setStatus(ITestResult.FAILURE);
                return true;
            } else {

                iTestResult.setStatus(ITestResult.FAILURE);
            }
        }

        return false;
    }

}
