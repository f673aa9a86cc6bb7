package br.com.calnono.frm.base;

import br.com.calnono.frm.helpers.ClickHelper;
import br.com.calnono.frm.helpers.ElementHelper;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.MobileKeyboardHelper;
import br.com.calnono.frm.helpers.ProcessKillerHelper;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.helpers.ScrollHelper;
import br.com.calnono.frm.helpers.SwipeHelper;
import br.com.calnono.frm.helpers.ThreadHelper;
import br.com.calnono.frm.interfaces.Direction;
import br.com.calnono.frm.utils.Constants;
import br.com.calnono.frm.utils.Utils;

import io.appium.java_client.MobileElement;

import org.testng.Assert;

/**
 * The Class PageBase.
 */
public abstract class PageBase {

	/** The base controller. */
	protected final ThreadLocal<DefaultBaseController> baseController = new ThreadLocal<>();

	/** The logger. */
	protected static LoggerHelper logger = new LoggerHelper(PageBase.class);

	/** The screenshot. */
	public static boolean screenshot = PropertyHelper.getBooleanProperty("env.screenshot.take");
	
	/**
	 * Default ctor.
	 */
	public PageBase() {
		// This constructor leaves the controller unset. getPage binds it right after
		// instantiation. Until then getController returns null and sleep throws
		// NullPointerException.
		logger.debug("PageBase constructor invoked.");
	}

	/**
	 * Ctor that binds a {@link DefaultBaseController}.
	 *
	 * @param baseController
	 *            the base controller
	 */
	public PageBase(DefaultBaseController baseController) {
		logger.debug("PageBase constructor invoked for baseController [" + baseController + "]");
		// Null is rejected before binding, so pages built this way always start with a controller
		// on this thread.
		if (baseController == null) {
			throw new IllegalArgumentException("Argument [baseController] is null.");
		}
		// The binding is per thread. Calls from another thread see no controller.
		this.baseController.set(baseController);
		logger.debug("PageBase constructor invoked finished for baseController [" + baseController.toString() + "]");
	}

	/**
	 * Gets the controller.
	 *
	 * @return the controller
	 */
	public DefaultBaseController getController() {
		logger.debug("Get controller");
		return baseController.get();
	}

	/**
	 * Sleep.
	 *
	 * @param seconds
	 *            the seconds
	 */
	public void sleep(int seconds) {
		// Inherits the controller's behaviour: an interrupt or negative value ends up as
		// InternalError.
		baseController.get().sleep(seconds);
	}

	/**
	 * Element exists.
	 *
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public boolean elementExists(VirtualElement element) {
		logger.debug("Checking if element [" + element + "] exists.");
		try {
			// Any exception, including driver or lookup errors, is reported as "does not exist".
			return ElementHelper.exists(this, element);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Element exists.
	 *
	 * @param element
	 *            the element
	 * @param timeout
	 *            the timeout
	 * @return true, if successful
	 */
	public boolean elementExists(VirtualElement element, long timeout) {
		logger.debug("Checking if element [" + element + "] exists with timeout [" + timeout + "]");
		try {
			// The timeout is passed through unchanged. Its unit is whatever ElementHelper uses.
			return ElementHelper.exists(this, element, timeout);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Kill all processes.
	 */
	public static void killAllProcesses() {
		logger.debug("Trying to kill browser processes");
		try {
			// The property is read and lower-cased once per branch. The first match wins in the
			// order chrome, gecko, ie. When none matches, nothing is killed.
			if (PropertyHelper.getProperty("env.web.driver.property").toLowerCase().contains("chrome.driver")) {
				ProcessKillerHelper.killChromeDriverProcess();
			} else if (PropertyHelper.getProperty("env.web.driver.property").toLowerCase().contains("gecko.driver")) {
				ProcessKillerHelper.killFirefoxDriverProcess();
			} else if (PropertyHelper.getProperty("env.web.driver.property").toLowerCase().contains("ie.driver")) {
				ProcessKillerHelper.killIEDriverProcess();
			}
		} catch (Exception e) {
			// Failures, including a missing property, become a TestNG assertion failure of the
			// current test rather than a return value.
			Assert.fail("Error on kill processes.", e);
		}
	}

	/**
	 * Element is visible.
	 *
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public boolean elementIsVisible(VirtualElement element) {
		logger.debug("Checking if element [" + element + "] is visible");
		try {
			// As with elementExists, any error reads as "not visible".
			return ElementHelper.isVisible(this, element);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Wait until element exists.
	 *
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public boolean waitUntilElementExists(VirtualElement element) {
		logger.debug("Wait until element [" + element + "] exists");
		boolean result = false;
		try {
			// Unlike the exists and visible checks, the wait methods let helper exceptions
			// propagate unchanged.
			result = ElementHelper.waitUntilElementExists(this, element);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Wait until element exists.
	 *
	 * @param element
	 *            the element
	 * @param timeout
	 *            the timeout
	 * @return true, if successful
	 */
	public boolean waitUntilElementExists(VirtualElement element, long timeout) {
		logger.debug("Wait until element [" + element + "] exists for timeout [" + timeout + "]");
		boolean result = false;
		try {
			result = ElementHelper.waitUntilElementExists(this, element, timeout);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Wait for keyboard.
	 *
	 * @throws InterruptedException
	 *             the interrupted exception
	 */
	public void waitForKeyboard() throws InterruptedException {
		logger.debug("Waiting for keyboard is present.");
		// Polls at most 20 times, waiting before each check. If the keyboard never appears, the
		// method returns normally, so callers must check again themselves.
		for (int cont = 0; cont < Constants.WAIT_KEYBOARD; cont++) {
			Utils.wait(1);
			// A failing keyboard check throws IllegalStateException and ends the loop early.
			if (isKeyboardPresent()) {
				break;
			}
		}
	}

	/**
	 * Wait until element visible.
	 *
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public boolean waitUntilElementVisible(VirtualElement element) {
		logger.debug("Wait until element [" + element + "] is visible");
		boolean result = false;
		try {
			result = ElementHelper.waitUntilVisible(this, element);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Wait until element be clickable.
	 *
	 * @param element
	 *            the element
	 * @return true, if successful
	 */
	public boolean waitUntilElementBeClickable(VirtualElement element) {
		logger.debug("Wait until element [" + element + "] be clickable");
		boolean result = false;
		try {
			result = ElementHelper.waitUntilClickable(this, element);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Wait until element contains attribute.
	 *
	 * @param element
	 *            the element
	 * @param attribute
	 *            the attribute
	 * @param value
	 *            the value
	 * @return true, if successful
	 */
	public boolean waitUntilElementContainsAttribute(VirtualElement element, String attribute, String value) {
		logger.debug("Wait until element [" + element + "] contains attribute [" + attribute + "] with value [" + value + "]");
		boolean result = false;
		try {
			result = ElementHelper.waitUntilContainsAttribute(this, element, attribute, value);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Wait text in element.
	 *
	 * @param element
	 *            the element
	 * @param text
	 *            the text
	 * @return true, if successful
	 */
	public boolean waitTextInElement(VirtualElement element, String text) {
		logger.debug("Wait text [" + text + "] in element [" + element + "]");
		boolean result = false;
		try {
			result = ElementHelper.waitText(this, element, text);
		} catch (Exception e) {
			throw e;
		}
		return result;
	}

	/**
	 * Refresh, throws {@link UnsupportedOperationException} since it's not implemented.
	 */
	public void refresh() {
		logger.debug("Refresh invoked");
		// Always throws. Callers must not rely on refresh for any page.
		throw new UnsupportedOperationException("Missing implementation.");
	}

	/**
	 * Back button.
	 */
	public void back() {
		logger.debug("Back invoked");
		try {
			// Helper failures are rethrown as IllegalStateException with the original cause
			// attached.
			MobileKeyboardHelper.back(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hide keyboard.
	 */
	public void hideKeyboard() {
		logger.debug("Hide keyboard invoked");
		try {
			MobileKeyboardHelper.hideKeyboard(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Swipe.
	 *
	 * @param direction
	 *            the direction
	 * @param duration
	 *            the duration
	 */
	public void swipe(Direction direction, long duration) {
		logger.debug("Swipe for direction [" + direction + "] invoked for durantion ]" + duration + "]");
		try {
			SwipeHelper.swipe(this, direction, duration);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Swipe.
	 *
	 * @param direction
	 *            the direction
	 */
	public void swipe(Direction direction) {
		logger.debug("Swipe for direction [" + direction + "]");
		try {
			SwipeHelper.swipe(this, direction);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Swipe screen.
	 *
	 * @param startX
	 *            the start X
	 * @param startY
	 *            the start Y
	 * @param endX
	 *            the end X
	 * @param endY
	 *            the end Y
	 */
	public void swipeScreen(int startX, int startY, int endX, int endY) {
		logger.debug("Swipe screen invoked for startX, startY, endX, endY [" + startX + "," + startY + "," + endX + "," + endY + "]");
		try {
			SwipeHelper.swipeScreen(this, startX, endX, startY, endY);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Swipe screen.
	 *
	 * @param startX
	 *            the start X
	 * @param startY
	 *            the start Y
	 * @param endX
	 *            the end X
	 * @param endY
	 *            the end Y
	 * @param duration
	 *            the duration
	 */
	public void swipeScreen(int startX, int startY, int endX, int endY, int duration) {
		logger.debug("Swipe screen invoked for startX, startY, endX, endY [" + startX + "," + startY + "," + endX + "," + endY + "] with duration [" + duration + "]");
		try {
			SwipeHelper.swipeScreen(this, startX, endX, startY, endY, duration);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Swipe element.
	 *
	 * @param elemento
	 *            the elemento
	 * @param direction
	 *            the direction
	 * @param duration
	 *            the duration
	 */
	public void swipeElement(VirtualElement elemento, Direction direction, long duration) {
		logger.debug("Swipe for element [" + elemento + "] for direction [" + direction + "] for duration [" + duration + "] invoked");
		try {

			SwipeHelper.swipeElement(this, elemento, direction, duration);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Scroll.
	 *
	 * @param direction
	 *            the direction
	 */
	public void scroll(Direction direction) {
		logger.debug("Scroll to direction [" + direction + "]");
		try {
			ScrollHelper.scroll(this, direction);
		} catch (Exception e) {
			throw new IllegalStateException();
		}
	}

	/**
	 * Scroll to element.
	 *
	 * @param element
	 *            the element
	 * @param direction
	 *            the direction
	 */
	public void scrollToElement(VirtualElement element, Direction direction) {
		logger.debug("Scroll to element [" + element + "] for direction [" + direction + "]");
		try {
			ScrollHelper.scrollToElement(this, element, direction);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Scroll to element.
	 *
	 * @param element
	 *            the element
	 */
	public void scrollToElement(VirtualElement element) {
		logger.debug("Scroll to element [" + element + "]");
		try {
			ScrollHelper.scrollToElement(this, element);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Espera.
	 *
	 * @param time
	 *            the time
	 */
	public void wait_(long time) {
		logger.debug("Espera");
		try {
			// The time is passed through unchanged. Its unit is defined by ThreadHelper.
			ThreadHelper.wait_(time);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Click by coordinates.
	 *
	 * @param element
	 *            the element
	 */
	public void clickByCoordinates(VirtualElement element) {
		// The click methods log nothing. Errors only surface as IllegalStateException with the
		// cause attached.
		try {
			ClickHelper.clickByCoordinates(this, element);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Click by coordinates.
	 *
	 * @param mobileElement
	 *            the mobile element
	 */
	public void clickByCoordinates(MobileElement mobileElement) {
		try {
			ClickHelper.clickByCoordinates(this, mobileElement);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Click by coordinates.
	 *
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public void clickByCoordinates(int x, int y) {
		try {
			ClickHelper.clickByCoordinates(this, x, y);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Long click.
	 *
	 * @param element
	 *            the element
	 */
	public void longClick(MobileElement element) {
		try {
			ClickHelper.longClick(this, element);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Long click long click duration.
	 *
	 * @param element
	 *            the element
	 * @param holdTime
	 *            the hold time
	 */
	public void longClick(MobileElement element, long holdTime) {
		try {
			ClickHelper.longClick(this, element, holdTime);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Long click.
	 *
	 * @param element
	 *            the element
	 */
	public void longClick(VirtualElement element) {
		try {
			ClickHelper.longClick(this, element);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Long click long click duration.
	 *
	 * @param element
	 *            the element
	 * @param holdTime
	 *            the hold time
	 */
	public void longClick(VirtualElement element, long holdTime) {
		try {
			ClickHelper.longClick(this, element, holdTime);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Checks if is keyboard present.
	 *
	 * @return true, if is keyboard present
	 */
	public boolean isKeyboardPresent() {
		logger.debug("Verify is keyboard is present");
		boolean result = false;
		try {
			// A failing check throws rather than returning false, so waitForKeyboard stops on it.
			result = MobileKeyboardHelper.isKeyboardPresent(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

}
