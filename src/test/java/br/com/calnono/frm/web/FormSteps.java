/*
 * Step definitions for the Form feature. Each step runs one FormPage action on the current
 * driver's page, and the last asserts the greeting for Ana.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.bdd.DesignSteps;
import br.com.calnono.frm.bdd.Step;

import org.testng.Assert;

@DesignSteps
public class FormSteps {

	private FormPage page() {
		return DefaultBaseController.getPage_(FormPage.class);
	}

	@Step("I type Ana")
	public void type() throws Exception {
		page().name().sendKeys("Ana");
	}

	@Step("I greet")
	public void greet() throws Exception {
		page().greet().click();
	}

	@Step("I am greeted")
	public void greeted() throws Exception {
		Assert.assertEquals(page().out().getText(), "Hello, Ana");
	}

}
