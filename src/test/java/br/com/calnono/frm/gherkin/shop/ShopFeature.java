/*
 * Five Shop scenarios that GherkinTest selects by tag expressions over smoke, login, checkout and
 * nested. Four of them record themselves through one step. Nested runs the cart step and then the
 * Smoke only scenario. Every constructor call adds the instance to INSTANCES, so GherkinTest can
 * count how many feature objects a run creates.
 */
package br.com.calnono.frm.gherkin.shop;

import br.com.calnono.frm.bdd.Feature;
import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.bdd.Scenario;
import br.com.calnono.frm.bdd.Tags;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user's in-house Gherkin feature whose scenarios are picked by tags.
 */
@Feature("Shop")
public class ShopFeature {

	/** Each instance made of this feature. */
	public static final List<ShopFeature> INSTANCES = new CopyOnWriteArrayList<>();

	/**
	 * The copy-on-write list accepts adds from constructors running on different threads without
	 * extra locking.
	 */
	public ShopFeature() {
		INSTANCES.add(this);
	}

	@Scenario("Smoke checkout")
	@Tags({"smoke", "checkout"})
	public void smokeCheckout() throws Exception {
		Gherkin.given_("I record the scenario").execute_();
	}

	@Scenario("Login checkout")
	@Tags({"login", "checkout"})
	public void loginCheckout() throws Exception {
		Gherkin.given_("I record the scenario").execute_();
	}

	@Scenario("Plain checkout")
	@Tags({"checkout"})
	public void plainCheckout() throws Exception {
		Gherkin.given_("I record the scenario").execute_();
	}

	@Scenario("Smoke only")
	@Tags({"smoke"})
	public void smokeOnly() throws Exception {
		Gherkin.given_("I record the scenario").execute_();
	}

	@Scenario("Nested")
	@Tags({"nested"})
	public void nested() throws Exception {
		Gherkin.given_("I open the cart").execute_();
		// GherkinTest expects this nested run to reuse the current instance, leaving INSTANCES at
		// size one.
		Gherkin.executeScenario_("Shop", "Smoke only");
	}

}
