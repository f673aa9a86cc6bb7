/*
 * Each step appends a marker to the shared RUNS list when it runs, so a test can read back which
 * steps ran and in what order.
 */
package br.com.calnono.frm.gherkin.shop;

import br.com.calnono.frm.bdd.DesignSteps;
import br.com.calnono.frm.bdd.Step;
import br.com.calnono.frm.utils.Globals;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user's design steps; each one notes in RUNS that it ran.
 */
@DesignSteps
public class ShopSteps {

	/**
	 * A copy-on-write list, so steps appending on suite threads and a reader iterating afterwards
	 * never hit a concurrent modification.
	 */
	public static final List<String> RUNS = new CopyOnWriteArrayList<>();

	@Step("I record the scenario")
	public void record() {
		// Stored as "Feature/Scenario", taken from Globals when the step runs.
		RUNS.add(Globals.getFeatureName() + "/" + Globals.getScenarioName());
	}

	@Step("I open the cart")
	public void open() {
		RUNS.add("open");
	}

	@Step("I pay")
	public void pay() {
		RUNS.add("pay");
	}

	@Step("I get a receipt")
	public void receipt() {
		RUNS.add("receipt");
	}

}
