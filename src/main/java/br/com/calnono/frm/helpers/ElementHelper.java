/*
 * Static Selenium wait-and-check helpers for elements described by a VirtualElement on a PageBase.
 * Most methods take the page's controller, build a FluentWait on its driver that polls every
 * second and ignores NoSuchElementException, and wait for an ExpectedConditions check against the
 * element's locators. The timeout is either a number of seconds from the caller or a whole-number
 * property read through PropertyHelper. On timeout, waitUntilVisible and exists return false,
 * while waitUntilElementExists, waitText, waitUntilClickable and waitUntilContainsAttribute
 * rethrow the TimeoutException. Any other failure is wrapped in an IllegalStateException.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.exceptions.ElementFindException;

import java.time.Duration;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Wait;

public class ElementHelper {

	/**
	 * The only state in the class; every method is static and keeps nothing between calls.
	 */
	private static LoggerHelper logger = new LoggerHelper(ElementHelper.class);

	/**
	 * Method used to return a boolean containing if the specified element is displayed in the page.
	 */
	public static boolean isVisible(PageBase page, VirtualElement element) throws ElementFindException {

		// The log line calls toString on both arguments first, so a null page or element fails
		// here with a NullPointerException before any lookup.
		logger.debug("Function isVisible for page [" + page.toString() + "] element ["+element.toString()+"].");

		page.getController();
		// Checks the element's current state once, with no wait or polling, unlike the methods
		// below.
		return element.get().isDisplayed();
	}
	

	/**
	 * Method used to return a boolean containing if an element becomes visible on a page within the time
	 * stipulated in property env.timeout.waituntilvisible. A timeout returns false.
	 */
	public static boolean waitUntilVisible(PageBase page, VirtualElement element) {

		logger.debug("Function waitUntilVisible for page [" + page.toString() + "] element ["+element.toString()+"].");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			// The property value goes through Integer.parseInt, so a value that is not a whole
			// number throws inside the try and is rethrown as an IllegalStateException. With "10",
			// the wait checks about once a second for up to ten seconds.
			Wait wait = new FluentWait(baseController.getDriver())
					.withTimeout(
							Duration.ofSeconds(Integer.parseInt(PropertyHelper.getProperty("env.timeout.waituntilvisible"))))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			// Passes only when the element is both present and displayed; while it is absent, the
			// ignored NoSuchElementException just leads to another poll.
			wait.until(ExpectedConditions.visibilityOfElementLocated(element.getBys()));
			// Reached only if until returns normally; a timeout skips it and leaves result false.
			result = true;
			
		} catch (TimeoutException e) {
			// The timeout is logged and swallowed, so callers get false instead of an exception.
			logger.debug("TimeoutException thrown of virtual element  ["+element+"] for time of ["+PropertyHelper.getProperty("env.timeout.waituntilvisible")+"] seconds.");
		} catch (Exception e) {
			// Anything other than a timeout, such as a bad property value or a driver failure,
			// becomes an unchecked IllegalStateException with the original as its cause.
			throw new IllegalStateException(e);
		}

		return result;
	}	

	/**
	 * Method used to return a boolean containing if an element becomes visible on a page within timeWait
	 * seconds. A timeout returns false.
	 * @param timeWait timeWait in seconds to wait for visibility of element
	 */
	public static boolean waitUntilVisible(PageBase page, VirtualElement element, int timeWait) {

		logger.debug("Function waitUntilVisible for page [" + page.toString() + "] element ["+element.toString()+"] with timeWait["+timeWait+"]");
		
		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			// The caller's timeWait is used directly as seconds, so no property is needed in this
			// overload.
			Wait wait = new FluentWait(baseController.getDriver())
					.withTimeout(Duration.ofSeconds(timeWait))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.visibilityOfElementLocated(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			// As in the property-based overload, a timeout yields false rather than an exception.
			logger.debug("TimeoutException thrown of virtual element  ["+element+"] for time of ["+timeWait+"] seconds.");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}	
	
	/**
	 * Unlike waitUntilVisible, this only needs the element to be in the page's DOM, not displayed.
	 * It uses the env.timeout.exists property and returns false on timeout.
	 */
	public static boolean exists(PageBase page, VirtualElement element) throws ElementFindException {

		logger.debug("Function exists for page [" + page.toString() + "] element ["+element.toString()+"].");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver())
					.withTimeout(Duration
							.ofSeconds(Integer.parseInt(PropertyHelper.getProperty("env.timeout.exists"))))
							.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			// presenceOfElementLocated passes for hidden elements too, so true here does not mean
			// the element can be seen or used.
			wait.until(ExpectedConditions.presenceOfElementLocated(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element  ["+element+"] for time of ["+PropertyHelper.getProperty("env.timeout.exists")+"] seconds.");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}	

	/**
	 * Same presence check as the overload above, with the timeout in seconds from the caller. It
	 * also returns false when time runs out.
	 */
	public static boolean exists(PageBase page, VirtualElement element, long timeout) throws ElementFindException {

		logger.debug("Function exists for page [" + page.toString() + "] element ["+element.toString()+"] with timeout ["+timeout+"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration.ofSeconds(timeout))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.presenceOfElementLocated(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element  ["+element+"] for time of ["+timeout+"] seconds.");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Same presence check as exists, but it uses env.timeout.waituntilexists and treats a timeout
	 * as a failure. When it returns, it always returns true.
	 */
	public static boolean waitUntilElementExists(PageBase page, VirtualElement element) {

		logger.debug("Function waitUntilElementExists for page [" + page.toString() + "] element ["+element.toString()+"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration
					.ofSeconds(Integer.parseInt(PropertyHelper.getProperty("env.timeout.waituntilexists"))))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.presenceOfElementLocated(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element  ["+element+"] for time of ["+PropertyHelper.getProperty("env.timeout.waituntilexists")+"] seconds.");
			// Rethrown after logging, so a missing element ends the caller's flow unless the
			// caller catches TimeoutException.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Caller-timed variant of waitUntilElementExists; it returns true or throws TimeoutException,
	 * never false.
	 */
	public static boolean waitUntilElementExists(PageBase page, VirtualElement element, long timeWait) {

		logger.debug("Function waitUntilElementExists for page [" + page.toString() + "] element ["+element.toString()+"] with timeWait [" + timeWait + "]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration.ofSeconds(timeWait))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.presenceOfElementLocated(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element  ["+element+"] for time of ["+timeWait+"] seconds.");
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}		

		return result;
	}

	/**
	 * Waits, up to env.timeout.waittext seconds, until the located element's visible text contains
	 * the given string. It returns true or rethrows the timeout.
	 */
	public static boolean waitText(PageBase page, VirtualElement element, String text) {

		logger.debug("Function waitText for page [" + page.toString() + "] element ["+element.toString()+"] with text ["+ text +"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration
					.ofSeconds(Integer.parseInt(PropertyHelper.getProperty("env.timeout.waittext"))))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			// The match is a substring test, so text "Save" passes for an element reading "Save
			// changes".
			wait.until(ExpectedConditions.textToBePresentInElementLocated(element.getBys(), text));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element ["+element+"] for time of ["+PropertyHelper.getProperty("env.timeout.waittext")+"] seconds.");
			// A timeout is not turned into false here; callers must handle the TimeoutException.
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Caller-timed variant of waitText with the same substring match and the same rethrow on
	 * timeout.
	 */
	public static boolean waitText(PageBase page, VirtualElement element, String text, long timeWait) {

		logger.debug("Function waitText for page [" + page.toString() + "] element ["+element.toString()+"] with text ["+text+"] with timeWait ["+timeWait+"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration.ofSeconds(timeWait))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.textToBePresentInElementLocated(element.getBys(), text));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element ["+element+"] for time of ["+timeWait+"] seconds.");
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Waits up to env.timeout.waituntilclickable seconds for the element to be clickable, meaning
	 * visible and enabled in ExpectedConditions terms. It throws on timeout.
	 */
	public static boolean waitUntilClickable(PageBase page, VirtualElement element) {

		logger.debug("Function waitUntilClickable for page [" + page.toString() + "] element ["+element.toString()+"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration
					.ofSeconds(Integer.parseInt(PropertyHelper.getProperty("env.timeout.waituntilclickable"))))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			// elementToBeClickable does not check that another element covers the target, so a
			// later click can still fail.
			wait.until(ExpectedConditions.elementToBeClickable(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element ["+element+"] for time of ["+PropertyHelper.getProperty("env.timeout.waituntilclickable")+"] seconds.");
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Caller-timed variant of waitUntilClickable; a timeout propagates as TimeoutException.
	 */
	public static boolean waitUntilClickable(PageBase page, VirtualElement element, long timeWait) {

		logger.debug("Function waitUntilClickable for page [" + page.toString() + "] element ["+element.toString()+"] with timeWait["+timeWait+"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration.ofSeconds(timeWait))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.elementToBeClickable(element.getBys()));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element ["+element+"] for time of ["+timeWait+"] seconds.");
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Waits up to env.timeout.waituntilcontainsattribute seconds for the element's attribute to
	 * contain the value, and rethrows on timeout.
	 */
	public static boolean waitUntilContainsAttribute(PageBase page, VirtualElement element, String attribute,
			String value) {

		logger.debug("Function" + page.toString() + "] element ["+element.toString()+"] attribute ["+attribute+"] value [" + value + "]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver())
					.withTimeout(Duration.ofSeconds(
							Integer.parseInt(PropertyHelper.getProperty("env.timeout.waituntilcontainsattribute"))))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			// attributeContains is a substring test on the attribute value, so attribute "class"
			// with value "active" passes for "btn active".
			wait.until(ExpectedConditions.attributeContains(element.getBys(), attribute, value));
			result = true;
			
		} catch (TimeoutException e) {
			logger.debug("TimeoutException thrown of virtual element ["+element+"] for time of ["+PropertyHelper.getProperty("env.timeout.waituntilcontainsattribute")+"] seconds.");
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

	/**
	 * Caller-timed variant of waitUntilContainsAttribute with the same substring match and the
	 * same rethrow on timeout.
	 */
	public static boolean waitUntilContainsAttribute(PageBase page, VirtualElement element, String attribute,
			String value, long timeWait) {

		logger.debug("Function waitUntilContainsAttribute for page [" + page.toString() + "] element ["+element.toString()+"] attribute ["
				+ attribute + "] value [" + value + "] with timeWait ["+timeWait+"]");

		boolean result = false;

		DefaultBaseController baseController = page.getController();

		try {
			Wait wait = new FluentWait(baseController.getDriver()).withTimeout(Duration.ofSeconds(timeWait))
					.pollingEvery(Duration.ofSeconds(1)).ignoring(NoSuchElementException.class);

			wait.until(ExpectedConditions.attributeContains(element.getBys(), attribute, value));
			result = true;
			
		} catch (TimeoutException e) {
			// The timeWait in the log is the caller's own number of seconds, not a property value.
			logger.debug("TimeoutException thrown of virtual element ["+element+"] for time of ["+timeWait+"] seconds.");
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}

		return result;
	}

}
