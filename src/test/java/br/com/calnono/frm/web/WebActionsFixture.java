/*
 * Exercises VirtualElement and PageBase on form.html in a headless Chromium session. It covers
 * element actions and selects, waits that succeed or time out, ordinal and cached lookups, and
 * window scrolling. Each test gets the page from DefaultBaseController, and script runs JavaScript
 * on the same driver to change or measure the page.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.exceptions.ElementFindException;
import br.com.calnono.frm.helpers.QueryHelper;
import br.com.calnono.frm.interfaces.Direction;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;

import org.openqa.selenium.By;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.remote.RemoteWebElement;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's web test of the element actions, waits, lookups and scrolling, on the TestBase start.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "web.properties")
public class WebActionsFixture extends TestBaseFixture {

	private FormPage page() {
		return DefaultBaseController.getPage_(FormPage.class);
	}

	/**
	 * Returns the script's result as WebDriver converts it, for example a Number or a String.
	 */
	private Object script(String script) throws Exception {
		return DefaultBaseController.getDriver_().executeScript(script);
	}

	@Test
	public void elementActions() throws Exception {
		FormPage page = page();
		// Types one character at a time; the field's value must read back as the full string.
		page.name().sendKeysOneByOne("abc");
		Assert.assertEquals(page.name().getAttribute("value"), "abc");
		page.name().clear();
		// The apostrophe must survive setValue and the greeting, and a text lookup for O'Bia must
		// find #out.
		page.name().setValue("O'Bia");
		page.greet().click();
		Assert.assertEquals(page.out().getText(), "Hello, O'Bia");
		Assert.assertEquals(QueryHelper.getElementByText("O'Bia").getAttribute("id"), "out");
		// Selecting by text, index and value each changes the select's value attribute.
		page.color().selectByText("Green");
		Assert.assertEquals(page.color().getAttribute("value"), "g");
		page.color().selectByIndex(2);
		Assert.assertEquals(page.color().getAttribute("value"), "b");
		page.color().selectByValue("r");
		Assert.assertEquals(page.color().getAttribute("value"), "r");
		Assert.assertFalse(page.agree().isSelected());
		page.agree().click();
		Assert.assertTrue(page.agree().isSelected() && page.agree().isEnabled() && page.agree().isDisplayed());
		page.hover().mouseOver();
		Assert.assertEquals(page.hover().getText(), "hovered");
		page.link().mouseOverClick();
		Assert.assertEquals(page.out().getText(), "linked");
		// Chained locators find the .item elements inside the ul; the page has three.
		Assert.assertEquals(QueryHelper.getElementBys(By.tagName("ul"), By.className("item")).all().size(), 3);
		Assert.assertEquals(QueryHelper.getElementByCss("ul").find(By.tagName("li")).size(), 3);
		// Switches the driver into the iframe, so the next lookup finds #inner inside it.
		page.frame().setFrame();
		Assert.assertEquals(QueryHelper.getElementById("inner").getText(), "inside");
	}

	@Test
	public void waits() throws Exception {
		FormPage page = page();
		// #late is absent at load. The exists and visible checks return false, but
		// waitUntilElementExists throws TimeoutException instead.
		Assert.assertFalse(page.elementExists(page.late()));
		Assert.assertFalse(page.waitUntilElementVisible(page.late()));
		Assert.assertThrows(TimeoutException.class, () -> page.waitUntilElementExists(page.late()));
		// #out exists but is hidden at load.
		Assert.assertTrue(page.elementIsVisible(page.out()) == false && page.elementExists(page.out()));
		// Clicking #later makes #late appear with "arrived" and sets data-state to done on #out.
		page.later().click();
		Assert.assertTrue(page.waitUntilElementExists(page.late()));
		Assert.assertTrue(page.waitTextInElement(page.late(), "arrived"));
		Assert.assertTrue(page.waitUntilElementContainsAttribute(page.out(), "data-state", "done"));
		Assert.assertTrue(page.waitUntilElementBeClickable(page.greet()));
		// A text that never appears makes waitTextInElement throw rather than return false.
		Assert.assertThrows(TimeoutException.class, () -> page.waitTextInElement(page.late(), "never"));
	}

	@Test
	public void cachedAndOrdinalLookups() throws Exception {
		RemoteWebDriver driver = DefaultBaseController.getDriver_();
		// Index 1 selects the second .item, whose text is "two", so the index counts from 0.
		VirtualElement<RemoteWebElement> second = new VirtualElement<>(driver, RemoteWebElement.class, By.className("item"), false, 1);
		Assert.assertEquals(second.getText(), "two");
		// true keeps the elements first found. After the script adds a fourth li, cached still
		// counts 3 until refresh(), while fresh, built with false, finds 4.
		VirtualElement<RemoteWebElement> cached = new VirtualElement<>(driver, RemoteWebElement.class, true, By.className("item"));
		VirtualElement<RemoteWebElement> fresh = new VirtualElement<>(driver, RemoteWebElement.class, false, By.className("item"));
		Assert.assertEquals(cached.getText(), "one");
		Assert.assertEquals(cached.all().size(), 3);
		script("var li = document.createElement('li'); li.className = 'item'; li.textContent = 'four'; document.querySelector('ul').appendChild(li);");
		Assert.assertEquals(cached.all().size(), 3);
		Assert.assertEquals(fresh.all().size(), 4);
		cached.refresh();
		Assert.assertEquals(cached.all().size(), 4);
		// An index past the matches (9 with four items) makes get() throw ElementFindException.
		Assert.assertThrows(ElementFindException.class, () -> new VirtualElement<>(driver, RemoteWebElement.class, By.className("item"), false, 9).get());
	}

	@Test
	public void scrolling() throws Exception {
		FormPage page = page();
		// DOWN moves scrollY above 0, and UP returns the window to 0,0.
		page.scroll(Direction.DOWN);
		Assert.assertTrue(((Number) script("return window.scrollY")).intValue() > 0);
		page.scroll(Direction.UP);
		Assert.assertEquals(script("return [window.scrollX, window.scrollY].join()"), "0,0");
		page.scroll(Direction.RIGHT);
		// RIGHT moves only scrollX, to 2000, and LEFT brings it back to 0.
		Assert.assertEquals(script("return [window.scrollX, window.scrollY].join()"), "2000,0");
		page.scroll(Direction.LEFT);
		Assert.assertEquals(script("return [window.scrollX, window.scrollY].join()"), "0,0");
		// scrollToElement without a direction brings #bottom into view, which leaves scrollY above
		// 0.
		page.scrollToElement(page.bottom());
		Assert.assertTrue(((Number) script("return window.scrollY")).intValue() > 0);
	}

}
