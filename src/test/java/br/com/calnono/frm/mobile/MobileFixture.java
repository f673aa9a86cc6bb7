/*
 * Drives the mobile app through AppPage on whichever controller is active. It checks typing,
 * tapping, keyboard state, a long press, scrolling to an element, swiping, back navigation and
 * directional scrolls. Android and iOS differ only at the keyboard step: Android waits for the
 * keyboard, while iOS instead expects CSS lookups to be refused.
 */
package br.com.calnono.frm.mobile;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.helpers.QueryHelper;
import br.com.calnono.frm.interfaces.Direction;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.TestConfig;

import io.appium.java_client.MobileElement;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's Android test on the TestBase start.
 */
@TestConfig(controllerType = AndroidController.class, propertiesFile = "android.properties")
public class MobileFixture extends TestBaseFixture {

	/** Types, taps and reads the greeting; the keyboard shows and hides; swipes; goes back; scrolls. */
	@Test
	public void usesTheApp() throws Exception {
		// Picks the keyboard branch, so subclasses such as IOSFixture can reuse this test under
		// another controller.
		boolean android = DefaultBaseController.getInstance() instanceof AndroidController;
		AppPage page = DefaultBaseController.getPage_(AppPage.class);
		page.username().click();
		if (android) {
			page.waitForKeyboard();
			Assert.assertTrue(page.isKeyboardPresent());
		} else {
			Assert.assertThrows(UnsupportedOperationException.class, () -> QueryHelper.getElementByCss("#username"));
		}
		page.username().setValue("Ana");
		// setValue puts "Ana", then a keyboard keystroke appends "!", so the field reads "Ana!".
		page.username().sendKeysKeyboard("!");
		Assert.assertEquals(page.username().getAttribute("text"), "Ana!");
		page.hideKeyboard();
		Assert.assertFalse(page.isKeyboardPresent());
		page.clickByCoordinates(page.login());
		Assert.assertEquals(page.message().getText(), "Hello, Ana!");
		MobileElement message = page.message().getLocator();
		// Held for 10; MobileTest reads this duration back from the server's taps.
		page.longClick(message, 10);
		page.scrollToElement(page.footer(), Direction.UP);
		Assert.assertEquals(page.footer().getText(), "End of list");
		page.swipeScreen(200, 100, 200, 700);
		Assert.assertFalse(page.elementExists(page.footer(), 1));
		page.back();
		// LEFT is rejected with IllegalStateException, while DOWN on the next line is accepted.
		Assert.assertThrows(IllegalStateException.class, () -> page.scroll(Direction.LEFT));
		page.scroll(Direction.DOWN);
	}

}
