/*
 * Step definitions that drive GreetPage through the current controller. They type a name, either
 * given or taken from the data table's current row, press greet, check the output, and can shut
 * down the browser's driver server.
 */
package br.com.calnono.frm.cucumber.glue;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.helpers.LoggerHelper;

import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openqa.selenium.remote.HttpCommandExecutor;
import org.testng.Assert;

/**
 * A user's Cucumber glue; it logs and notes in SEEN what the page showed.
 */
public class GreetSteps {

	/**
	 * Static and copy-on-write, so steps on any thread can append while CucumberTest reads the
	 * list afterwards.
	 */
	public static final List<String> SEEN = new CopyOnWriteArrayList<>();

	private LoggerHelper logger = new LoggerHelper(GreetSteps.class);

	private GreetPage page() {
		return DefaultBaseController.getPage_(GreetPage.class);
	}

	@Given("I type {string}")
	public void type(String name) throws Exception {
		page().name().sendKeys(name);
	}

	@Given("I type the name of the data table row")
	public void typeRow() throws Exception {
		page().name().sendKeys(DataTableHelper.getDt_().getStringOf("name"));
	}

	@When("I press greet")
	public void greet() throws Exception {
		page().greet().click();
	}

	@Then("the page says {string}")
	public void says(String text) throws Exception {
		// Recorded before the assertion, so a wrong greeting still shows up in SEEN.
		SEEN.add(page().out().getText());
		logger.info("The page says " + page().out().getText());
		Assert.assertEquals(page().out().getText(), text);
	}

	/** Stops the session's chromedriver, so the teardown's quit fails. */
	@Then("the browser is lost")
	public void loseTheBrowser() throws Exception {
		URL server = ((HttpCommandExecutor) DefaultBaseController.getDriver_().getCommandExecutor()).getAddressOfRemoteServer();
		// Opening and closing the stream sends one request to the /shutdown path of the driver
		// server.
		new URL(server, "/shutdown").openStream().close();
	}

}
