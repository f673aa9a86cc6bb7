package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.exceptions.ElementFindException;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.interfaces.Direction;

import io.appium.java_client.AppiumDriver;
import io.appium.java_client.TouchAction;
import io.appium.java_client.touch.WaitOptions;
import io.appium.java_client.touch.offset.PointOption;

import java.time.Duration;

import org.openqa.selenium.Dimension;
import org.openqa.selenium.Point;

/**
 * Swipe gestures for Appium controllers: a press, a wait of the duration in milliseconds, a move
 * and a release. Any controller other than AndroidController or IOSController gets
 * UnsupportedOperationException.
 */
public class SwipeHelper {

	private static LoggerHelper logger = new LoggerHelper(SwipeHelper.class);

	/** Duration in milliseconds of a swipe that names none. */
	private static final long DEFAULT_DURATION = 1000;

	public static void swipe(PageBase page, Direction direction) throws GenericException {
		swipe(page, direction, DEFAULT_DURATION);
	}

	/**
	 * Swipes across the window, from 80% to 20% of its height or width: UP moves the finger from
	 * bottom to top, LEFT from right to left.
	 */
	public static void swipe(PageBase page, Direction direction, long duration) throws GenericException {
		Dimension size = getDriver(page).manage().window().getSize();
		swipeInside(page, new Point(0, 0), size, direction, duration);
	}

	public static void swipeScreen(PageBase page, int startX, int endX, int startY, int endY) throws GenericException {
		swipeScreen(page, startX, endX, startY, endY, DEFAULT_DURATION);
	}

	public static void swipeScreen(PageBase page, int startX, int endX, int startY, int endY, long duration) throws GenericException {
		logger.debug("Swipe from [" + startX + "," + startY + "] to [" + endX + "," + endY + "] in [" + duration + "] ms");
		new TouchAction(getDriver(page)).press(PointOption.point(startX, startY))
				.waitAction(WaitOptions.waitOptions(Duration.ofMillis(duration)))
				.moveTo(PointOption.point(endX, endY)).release().perform();
	}

	/**
	 * Swipes across the element's bounds, as {@link #swipe(PageBase, Direction, long)} does across
	 * the window.
	 */
	public static void swipeElement(PageBase page, VirtualElement element, Direction direction, long duration) throws GenericException, ElementFindException {
		swipeInside(page, element.getLocation(), element.getSize(), direction, duration);
	}

	private static void swipeInside(PageBase page, Point origin, Dimension size, Direction direction, long duration) throws GenericException {
		int left = origin.getX() + size.getWidth() / 5;
		int right = origin.getX() + size.getWidth() * 4 / 5;
		int top = origin.getY() + size.getHeight() / 5;
		int bottom = origin.getY() + size.getHeight() * 4 / 5;
		int centerX = origin.getX() + size.getWidth() / 2;
		int centerY = origin.getY() + size.getHeight() / 2;
		switch (direction) {
			case UP:
				swipeScreen(page, centerX, centerX, bottom, top, duration);
				break;
			case DOWN:
				swipeScreen(page, centerX, centerX, top, bottom, duration);
				break;
			case LEFT:
				swipeScreen(page, right, left, centerY, centerY, duration);
				break;
			case RIGHT:
				swipeScreen(page, left, right, centerY, centerY, duration);
				break;
		}
	}

	private static AppiumDriver<?> getDriver(PageBase page) throws GenericException {
		DefaultBaseController controller = page.getController();
		if (controller instanceof AndroidController) {
			return ((AndroidController) controller).getDriver();
		} else if (controller instanceof IOSController) {
			return ((IOSController) controller).getDriver();
		}
		throw new UnsupportedOperationException("Missing implementation.");
	}

}
