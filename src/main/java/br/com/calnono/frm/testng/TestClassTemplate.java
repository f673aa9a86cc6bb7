/*
 * A TestNG test, run with CustomListener attached, that executes one Gherkin scenario chosen by
 * the suite's "feature", "scenario" and "row" parameters. An empty feature or scenario fails the
 * test before anything runs. Otherwise the work goes to Gherkin.executeScenario_, and any
 * exception it throws becomes an assertion failure that carries the original cause.
 */
package br.com.calnono.frm.testng;

import br.com.calnono.frm.base.TestBase;
import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.exceptions.GherkinFeatureNotFoundException;
import br.com.calnono.frm.exceptions.GherkinScenarioNotFoundException;
import br.com.calnono.frm.helpers.LoggerHelper;

import org.testng.Assert;
import org.testng.ITest;
import org.testng.annotations.Listeners;
import org.testng.annotations.Parameters;
import org.testng.annotations.Test;

@Listeners({CustomListener.class})
public class TestClassTemplate extends TestBase implements ITest {

    private LoggerHelper logger = new LoggerHelper(TestClassTemplate.class);

    @Test
    @Parameters({"feature", "scenario", "row"})
    public void executeScenario(String feature, String scenario, String row) {
        if (feature.isEmpty()) {
            Assert.fail("Invalid feature empty.");
        } else {
            if (scenario.isEmpty()) {
                Assert.fail("Invalid scenario empty");
            } else {

                try {
                    Gherkin.executeScenario_(feature, scenario);

                } catch (GherkinFeatureNotFoundException e) {
                    Assert.fail("Feature [" + e.getFeatureName() + "] not found exception.", e);
                } catch (GherkinScenarioNotFoundException e) {
                    Assert.fail("Scenario [" + e.getScenarioName() + "] not found exception.", e);
                } catch (Exception e) {
                    // This catch-all stays after the two specific handlers so that a missing
                    // feature or scenario is reported by name; any other error from the scenario
                    // is reported as "Test error".
                    Assert.fail("Test error", e);
                }
            }
        }
    }

    /**
     * the test name to be displayed in test report
     */
    public String getTestName() {
        return "";
    }

}
