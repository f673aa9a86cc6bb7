/*
 * Exercises the in-house Gherkin support against the Shop feature in four ways. Tag-mode suites
 * built by suite are scheduled by CustomListener. ChainFixture drives chains directly,
 * GherkinScanner parses tag expressions, and TemplateFixture raises messages for bad feature and
 * scenario names. ShopSteps.RUNS and ShopFeature.INSTANCES are static lists shared by every test,
 * so each test that reads them clears them first. As the assertions show, commas separate blocks
 * that must all match, and tags written together in one block are alternatives.
 */
package br.com.calnono.frm.gherkin;

import br.com.calnono.frm.bdd.GherkinScanner;
import br.com.calnono.frm.gherkin.shop.ShopFeature;
import br.com.calnono.frm.gherkin.shop.ShopSteps;
import br.com.calnono.frm.support.NestedRun;
import br.com.calnono.frm.testng.CustomListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

/**
 * In-house Gherkin in tag mode and from a test's own code, on packages br.com.calnono.frm.gherkin.shop.
 */
public class GherkinTest {

	/**
	 * Builds a suite with no XmlTest, only the parameters and listener that let CustomListener
	 * schedule the scenarios matching tags.
	 */
	static XmlSuite suite(String tags) {
		XmlSuite suite = new XmlSuite();
		suite.setName("shop");
		Map<String, String> params = new HashMap<>();
		params.put("ControllerType", "br.com.calnono.frm.controllers.EmptyController");
		params.put("PropertiesFile", "gherkin.properties");
		params.put("tags", tags);
		suite.setParameters(params);
		suite.addListener(CustomListener.class.getName());
		return suite;
	}

	@Test
	public void tagModeRunsTheMatchingScenarios() throws Exception {
		ShopSteps.RUNS.clear();
		// "@smoke@login,@checkout" means (smoke or login) and checkout. That matches Smoke
		// checkout and Login checkout. Plain checkout lacks smoke and login, and Smoke only lacks
		// checkout.
		TestListenerAdapter results = NestedRun.run(suite("@smoke@login,@checkout"));
		Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size(), 0, String.valueOf(results.getFailedTests()));
		Assert.assertEquals(results.getPassedTests().size(), 2);
		Assert.assertEqualsNoOrder(ShopSteps.RUNS.toArray(), new Object[] {"Shop/Smoke checkout", "Shop/Login checkout"});
	}

	@Test
	public void directChainRunsItsStepsAndANestedScenarioIsOneStep() throws Exception {
		ShopSteps.RUNS.clear();
		ShopFeature.INSTANCES.clear();
		// The start time lets the Allure search below ignore results from earlier runs.
		long start = System.currentTimeMillis();
		TestListenerAdapter results = NestedRun.run(ChainFixture.class);
		Assert.assertEquals(results.getPassedTests().size(), 1, String.valueOf(results.getFailedTests()));
		// the unknown clause "I dance" fails its chain before anything of it runs
		Assert.assertEquals(ShopSteps.RUNS.subList(0, 4), Arrays.asList("open", "pay", "receipt", "open"));
		Assert.assertEquals(ShopSteps.RUNS.size(), 5);
		// "Nested" and the "Smoke only" it runs share one instance of the feature
		Assert.assertEquals(ShopFeature.INSTANCES.size(), 1);

		JSONObject test = null;
		// The loop does not stop at a match, so the last matching file listed is kept.
		for (File file : new File(System.getProperty("allure.results.directory")).listFiles((d, n) -> n.endsWith("-result.json"))) {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			if (json.getString("fullName").endsWith("ChainFixture.buys") && json.getLong("start") >= start) {
				test = json;
			}
		}
		Assert.assertNotNull(test, "allure result of ChainFixture.buys");
		JSONArray steps = test.getJSONArray("steps");
		// The failed chain is recorded as a single step named by its error, ahead of the full
		// chain's three steps. Nested's own cart step is flat, while the Smoke only scenario it
		// runs is wrapped in one step.
		Assert.assertEquals(names(steps), Arrays.asList("Step clause [I dance] was not found.", "I open the cart",
				"I pay", "I get a receipt", "I open the cart", "Execution context for scenario [Smoke only] in feature [Shop]"));
		// The wrapping step holds Smoke only's single step as its child.
		Assert.assertEquals(names(steps.getJSONObject(5).getJSONArray("steps")), Collections.singletonList("I record the scenario"));
	}

	/**
	 * Collects the name field of each step in order, so the lists can be compared as sequences.
	 */
	private static List<String> names(JSONArray steps) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < steps.length(); i++) {
			names.add(steps.getJSONObject(i).getString("name"));
		}
		return names;
	}

	@Test
	public void tagsCombineAndBlocksOfAlternatives() throws Exception {
		// no scenario tagged "nomatch": alter schedules every scenario
		XmlSuite suite = suite("@nomatch");
		// alter is called without running anything, so the scheduled XmlTests can be read straight
		// from the suite. Each carries its scenario as a parameter of its first class.
		new CustomListener().alter(Collections.singletonList(suite));
		Set<String> scheduled = new HashSet<>();
		for (XmlTest test : suite.getTests()) {
			scheduled.add(test.getClasses().get(0).getAllParameters().get("scenario"));
		}
		// All five Shop scenarios are scheduled.
		Assert.assertEquals(scheduled, new HashSet<>(Arrays.asList("Smoke checkout", "Login checkout", "Plain checkout", "Smoke only", "Nested")));

		GherkinScanner scanner = GherkinScanner.getInstance();
		// Two blocks, checkout and smoke, must both match, which leaves only Smoke checkout.
		Assert.assertEquals(new HashSet<>(scanner.getFeaturesScenariosNames("@checkout,@smoke").get("Shop")),
				Collections.singleton("Smoke checkout"));
		// A single block of alternatives matches any scenario tagged smoke or nested.
		Assert.assertEquals(new HashSet<>(scanner.getFeaturesScenariosNames("@smoke@nested").get("Shop")),
				new HashSet<>(Arrays.asList("Smoke checkout", "Smoke only", "Nested")));
		// Three blocks, (smoke or login), checkout and login, which leaves only Login checkout.
		Assert.assertEquals(new HashSet<>(scanner.getFeaturesScenariosNames("@smoke@login,@checkout,@login").get("Shop")),
				Collections.singleton("Login checkout"));
		// blank items between commas or after a trailing comma add no AND block
		Assert.assertEquals(new HashSet<>(scanner.getFeaturesScenariosNames("@checkout, ,@smoke, ").get("Shop")),
				Collections.singleton("Smoke checkout"));
	}

	@Test
	public void unknownOrEmptyNamesFailWithTheTemplateMessages() throws Exception {
		XmlSuite suite = new XmlSuite();
		suite.setName("mistakes");
		// The cases are an unknown feature, an unknown scenario, a blank feature and a blank
		// scenario. Each runs as its own XmlTest of TemplateFixture.
		String[][] cases = {{"Nope", "Smoke only"}, {"Shop", "Nope"}, {"", "Smoke only"}, {"Shop", ""}};
		for (String[] names : cases) {
			XmlTest test = new XmlTest(suite);
			test.setName(names[0] + "/" + names[1]);
			XmlClass cls = new XmlClass(TemplateFixture.class);
			Map<String, String> params = new HashMap<>();
			params.put("feature", names[0]);
			params.put("scenario", names[1]);
			// TemplateFixture requires the row parameter, so it is set, left empty.
			params.put("row", "");
			cls.setParameters(params);
			test.getClasses().add(cls);
		}
		TestListenerAdapter results = NestedRun.run(suite);
		Set<String> messages = new HashSet<>();
		for (ITestResult result : results.getFailedTests()) {
			messages.add(result.getThrowable().getMessage());
		}
		// The messages are compared exactly. The blank-scenario message has no final period, while
		// the blank-feature one does.
		Assert.assertEquals(messages, new HashSet<>(Arrays.asList("Feature [Nope] not found exception.",
				"Scenario [Nope] not found exception.", "Invalid feature empty.", "Invalid scenario empty")));
	}

}
