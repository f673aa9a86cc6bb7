/*
 * Performs taps and long presses through Appium's TouchAction for Android and iOS controllers.
 * Each method takes the controller from the page, works out a screen point from an element's
 * location (or takes one directly), casts the controller's driver to PerformsTouchActions and
 * performs a single gesture at that point. Any other controller type gets an
 * UnsupportedOperationException, thrown only after the point has been computed, so a failing
 * element lookup still surfaces first.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.exceptions.ElementFindException;
import br.com.calnono.frm.exceptions.GenericException;

import io.appium.java_client.MobileElement;
import io.appium.java_client.PerformsTouchActions;
import io.appium.java_client.TouchAction;
import io.appium.java_client.touch.LongPressOptions;
import io.appium.java_client.touch.offset.PointOption;

import java.time.Duration;

public class ClickHelper {
	/**
	 * Taps 10 pixels right of and below the element's top-left corner; an element at (100, 200) is
	 * tapped at (110, 210).
	 */
	public static void clickByCoordinates(PageBase page, VirtualElement e) throws GenericException, ElementFindException {
		DefaultBaseController controller = page.getController();
		// getLocation is called twice, once per coordinate, so the element is located twice.
		int x = e.getLocation().x + 10;
		int y = e.getLocation().y + 10;

		// The cast to PerformsTouchActions below holds only for the mobile controllers checked
		// here.
		if ((controller instanceof AndroidController)||(controller instanceof IOSController)) {
			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			touch.tap(new PointOption().withCoordinates(x, y)).perform();
		} else
			throw new UnsupportedOperationException("Missing implementation.");
	}
	/**
	 * Taps at the element's left edge, halfway down; an element at (100, 200) with height 50 is
	 * tapped at (100, 225), using integer division for odd heights.
	 */
	public static void clickByCoordinates(PageBase page, MobileElement e) throws GenericException, ElementFindException {
		DefaultBaseController controller = page.getController();
		int x = e.getLocation().x;
		int y = e.getLocation().y + (e.getSize().getHeight() / 2);

		if ((controller instanceof AndroidController)||(controller instanceof IOSController)) {
			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			touch.tap(new PointOption().withCoordinates(x, y)).perform();
		} else
			throw new UnsupportedOperationException("Missing implementation.");
	}
	/**
	 * Taps at raw screen coordinates with no offset applied.
	 */
	public static void clickByCoordinates(PageBase page, int x, int y) throws GenericException, ElementFindException{
		DefaultBaseController controller = page.getController();

		if ((controller instanceof AndroidController)||(controller instanceof IOSController)){
			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			touch.tap(new PointOption().withCoordinates(x, y)).perform();
		}else
			throw new UnsupportedOperationException("Missing implementation.");
	}
	/**
	 * Long-presses the element's top-left corner with no explicit duration, so the hold length is
	 * whatever Appium's longPress uses by default.
	 */
	public static void longClick(PageBase page, VirtualElement e) throws GenericException, ElementFindException{
		DefaultBaseController controller = page.getController();
		int x = e.getLocation().getX();
		int y = e.getLocation().getY();

		if((controller instanceof AndroidController) || (controller instanceof IOSController)) {

			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			// longPress only records the action on the builder; nothing is sent to the device
			// until perform is called on the next line.
			touch.longPress(PointOption.point(x, y));
			touch.perform();
		}else
			throw new UnsupportedOperationException("Missing implementation.");
	}
	/**
	 * Same as longClick(page, e), except that the press is held for holdTime milliseconds.
	 */
	public static void longClick(PageBase page, VirtualElement e, long holdTime) throws GenericException, ElementFindException{
		// The press lands on the top-left corner, the same point as the overload without a hold
		// time.
		DefaultBaseController controller = page.getController();
		int x = e.getLocation().getX();
		int y = e.getLocation().getY();

		if((controller instanceof AndroidController) || (controller instanceof IOSController)) {

			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			// holdTime is taken as milliseconds, so 1500 holds the press for a second and a half.
			touch.longPress(LongPressOptions.longPressOptions().withPosition(PointOption.point(x, y)).withDuration(Duration.ofMillis(holdTime)));
			touch.perform();
		}else
			throw new UnsupportedOperationException("Missing implementation.");
	}
	/**
	 * Long-presses the element's top-left corner with no explicit duration; unlike
	 * clickByCoordinates for a MobileElement, no half-height offset is added.
	 */
	public static void longClick(PageBase page, MobileElement e) throws GenericException, ElementFindException{
		DefaultBaseController controller = page.getController();
		int x = e.getLocation().getX();
		int y = e.getLocation().getY();

		if((controller instanceof AndroidController) || (controller instanceof IOSController)) {

			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			touch.longPress(PointOption.point(x, y));
			touch.perform();
		}else
			throw new UnsupportedOperationException("Missing implementation.");
	}
	/**
	 * Same as longClick(page, e) for a MobileElement, except that the press is held for holdTime
	 * milliseconds.
	 */
	public static void longClick(PageBase page, MobileElement e, long holdTime) throws GenericException, ElementFindException{
		// The point is the element's top-left corner, with no offset.
		DefaultBaseController controller = page.getController();
		int x = e.getLocation().getX();
		int y = e.getLocation().getY();

		if((controller instanceof AndroidController) || (controller instanceof IOSController)) {

			PerformsTouchActions driver = (PerformsTouchActions) controller.getDriver();
			TouchAction touch = new TouchAction(driver);
			touch.longPress(LongPressOptions.longPressOptions().withPosition(PointOption.point(x, y)).withDuration(Duration.ofMillis(holdTime)));
			touch.perform();
		}else
			throw new UnsupportedOperationException("Missing implementation.");
	}
}
