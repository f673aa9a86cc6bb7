/*
 * Acts as a lazy handle on an element located by a chain of locators: each action locates the
 * element again, or reuses a cached list, and then performs a Selenium or Appium operation on it.
 * The lookup runs through findElement, which makes a single findElement call, fetches an indexed
 * findElements list or reads a per-thread cached list, and getElementFromCache then applies the
 * ordinal. In cache mode the list is kept until refresh() sets cacheRefresh again. The driver and
 * cache ThreadLocals are filled by the constructor, so they hold values only on the constructing
 * thread, while the mode flags and the ordinal are plain fields.
 */
package br.com.calnono.frm.base;

import br.com.calnono.frm.exceptions.ElementFindException;
import br.com.calnono.frm.exceptions.NoneElementFoundException;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.utils.LoggerUtils;

import io.appium.java_client.MobileElement;

import java.util.ArrayList;
import java.util.List;

import org.openqa.selenium.By;
import org.openqa.selenium.Dimension;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.Point;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.openqa.selenium.support.pagefactory.ByChained;
import org.openqa.selenium.support.ui.Select;
import org.testng.log4testng.Logger;

/**
 * T is the element type the driver returns; cls is checked at run time to choose MobileElement
 * calls, since the generic type is erased.
 */
public class VirtualElement<T extends WebElement> {
	/*
	 * Utils
	 */
	Logger logger = Logger.getLogger(VirtualElement.class);
	
	/*
	 * Variables
	 */
	protected final ThreadLocal<RemoteWebDriver> driver = new ThreadLocal<RemoteWebDriver>();
	/**
	 * Zero-based index into the matches. It stays 0 unless an ordinal constructor sets it.
	 */
	protected int ordinal = 0;
	/**
	 * When true and cache mode is off, lookups fetch every match with findElements so the ordinal
	 * can index them; when false, a single findElement call is made.
	 */
	protected boolean ordinalMode = false;
	protected boolean cacheMode = false;
	/**
	 * Starts true so the first cached lookup loads the list; refresh() sets it to true again.
	 */
	protected boolean cacheRefresh = true;
	/**
	 * Per-thread list of every match, read by both findElement and findElements in cache mode.
	 */
	protected final ThreadLocal<List<T>> cache = new ThreadLocal<List<T>>();
	/**
	 * The locators are applied in order, each one searching inside the elements found by the
	 * previous one.
	 */
	protected ByChained bys;
	protected Class<T> cls;
	
	/*
	 * Constructor(s)
	 */
	public VirtualElement(RemoteWebDriver driver, Class<T> cls, By... bys) {
		if (driver == null)
			throw new IllegalArgumentException("Argument [driver] is null.");
		
		if (bys.length == 0)
			throw new IllegalArgumentException("Variable arguments [bys] is empty.");
		
		this.driver.set(driver);
		this.bys = new ByChained(bys);	
		this.cls = cls;
		// An empty list is stored so that cache.get() is not null on this thread before the first
		// lookup.
		cache.set(new ArrayList<T>());
	}
	
	public VirtualElement(RemoteWebDriver driver, Class<T> cls, By by) {
		this(driver, cls, new By[]{ by });
	}
	
	public VirtualElement(RemoteWebDriver driver, Class<T> cls, boolean cacheMode, By... bys) {
		this(driver, cls, bys);
		this.cacheMode = cacheMode;
	}
	
	public VirtualElement(RemoteWebDriver driver, Class<T> cls, By by, boolean cacheMode) {
		this(driver, cls, by);
		this.cacheMode = cacheMode;
	}
	
	/**
	 * Every ordinal constructor turns on ordinal mode. For example, ordinal 2 without cache makes
	 * each lookup fetch all matches and return the third, and it throws if fewer than three are
	 * found.
	 */
	public VirtualElement(RemoteWebDriver driver, Class<T> cls, boolean cacheMode, int ordinal, By... bys) {
		this(driver, cls, cacheMode, bys);
		this.ordinal = ordinal;
		ordinalMode = true;
	}
	
	public VirtualElement(RemoteWebDriver driver, Class<T> cls, By by, boolean cacheMode, int ordinal) {
		this(driver, cls, cacheMode, ordinal, new By[]{ by });
	}
	
	/*
	 * Getters and setters
	 */
	public ByChained getBys() {
		return this.bys;
	}
	
	/*
	 * Methods
	 */
	public T get() throws ElementFindException {
		T element = null;
		
		try {
			element = findElement();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on find element with arguments [" + this.bys + "]"), e);
		
			// Every lookup failure, including the not-found and index errors from
			// getElementFromCache, reaches callers wrapped in ElementFindException.
			throw new ElementFindException(e);
		}
		
		return element;
	}
	
	public void mouseOver() throws Exception {
		try {
			// Builds a synthetic mouseover DOM event and dispatches it on the element passed as
			// arguments[0], so no real pointer movement takes place.
			String javaScript = "var evObj = document.createEvent('MouseEvents');" +
					"evObj.initMouseEvent(\"mouseover\",true, false, window, 0, 0, 0, 0, 0, false, false, false, false, 0, null);" +
					"arguments[0].dispatchEvent(evObj);";
			
			driver.get().executeScript(javaScript, get());
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on mouse over."), e);
		
			throw new ElementFindException(e);
		}
	}	

	public void mouseOverClick() throws ElementFindException {
		try {
			JavascriptExecutor js = driver.get();
			// Clicks through JavaScript on the located element instead of the driver's native
			// click.
			js.executeScript("arguments[0].click()", get());
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on mouse over and click."), e);
			
			throw new ElementFindException(e);
		}
	}
	
	public void setFrame() throws ElementFindException {
		try {
			// Switches the driver's context into the frame element, so later lookups through this
			// driver search inside that frame.
			driver.get().switchTo().frame(get());
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get and set frame."), e);
	
			throw e;
		}
	}
	
	public void click() throws ElementFindException {
		try {
			// The branch tests the declared class cls, not the type of the found object; the other
			// actions below use the same test.
			if (MobileElement.class.isAssignableFrom(cls))
				((MobileElement) get()).click();
			else
				get().click();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get and click element with bys [" + this.bys + "]"), e);
			
			throw e;
		}
	}
	
	public String getText() throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				return ((MobileElement) get()).getText();
			else
				return get().getText();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element and retrieves its text with bys [" + this.bys + "]"), e);
			
			throw e;
		}
	}
	
	public MobileElement getLocator() throws ElementFindException {
		MobileElement tempElement = null;
		
		try {
			// Returns null without any lookup when cls is not a MobileElement type.
			if (MobileElement.class.isAssignableFrom(cls))
				tempElement = (MobileElement) get();
		
			return tempElement;
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element and retrieves its text."), e);
	
			throw e;
		}
	}
	
	public void clear() throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				((MobileElement) get()).clear();
			else
				get().clear();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and clear it."), e);
	
			throw e;
		}
	}
	
	public boolean isDisplayed() throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				return ((MobileElement) get()).isDisplayed();
			else
				return get().isDisplayed();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and retrieves if is displayed"), e);
		
			throw e;
		}
	}
	
	public boolean isEnabled() throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				return ((MobileElement) get()).isEnabled();
			else
				return get().isEnabled();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and retrieves is enabled"), e);
	
			throw e;
		}
	}
	
	public boolean isSelected() throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				return ((MobileElement) get()).isSelected();
			else
				return get().isSelected();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and retrieves is selected?"), e);
	
			throw e;
		}
	}
	
	public Point getLocation() throws ElementFindException {
		try {
			return get().getLocation();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and its location."), e);

			throw e;
		}
	}
	
	public Dimension getSize() throws ElementFindException {
		try {
			return get().getSize();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and its size."), e);
	
			throw e;
		}
	}
	
	public void setValue(String value) throws ElementFindException {
		try {
			// Mobile elements take the value through setValue; other elements receive it as typed
			// keys.
			if (MobileElement.class.isAssignableFrom(cls))
				((MobileElement) get()).setValue(value);
			else
				get().sendKeys(value);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and set value [" + value + "]"), e);
			
			throw e;
		}
	}
	
	public void sendKeys(String text) throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				((MobileElement) get()).sendKeys(text);
			else
				get().sendKeys(text);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and send keys [" + text + "]"), e);
		
			throw e;
		}
	}
	
	public void sendKeysKeyboard(String text) {
		try {
			// Types through the driver keyboard without locating the element, and does nothing
			// when cls is not a MobileElement type.
			if (MobileElement.class.isAssignableFrom(cls))
				driver.get().getKeyboard().sendKeys(text);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on send keys [" + text + "] to keyboard."), e);
	
			throw e;
		}
	}

	public void sendKeysKeyboard(CharSequence key) {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				driver.get().getKeyboard().sendKeys(key);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on send keys [" + key + "] to keyboard."), e);
		
			throw e;
		}
	}
	
	public void sendKeysOneByOne(String text) throws ElementFindException {
		try {
			// Splitting on the empty string gives one entry per character: "ab" gives "a" and "b",
			// and an empty text gives one empty entry.
			String keys[] = text.split("");
			
			// The element is located again for each character, so every key costs a lookup unless
			// cache mode holds the list.
			for(String key : keys)
				if (MobileElement.class.isAssignableFrom(cls))
					((MobileElement) get()).setValue(key);
					
				else
					get().sendKeys(key);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get send keys [" + text + "] one by one."), e);
	
			throw e;
		}
	}
	
	public void selectByText(String text) throws ElementFindException {
		try {
			// Select accepts only a select element and throws for any other tag; that exception is
			// logged and rethrown.
			Select drop = new Select(get());
			drop.selectByVisibleText(text);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and select by visible text [" + text + "]"), e);

			throw e;
		}
	}
	
	public void selectByIndex(int index) throws ElementFindException {
		try {
			Select drop = new Select(get());
			drop.selectByIndex(index);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and select by index [" + index + "]"), e);
	
			throw e;
		}
	}
	
	public void selectByValue(String value) throws ElementFindException {
		try {
			Select drop = new Select(get());
			drop.selectByValue(value);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + "] and select by value [" + value + "]"), e);
	
			throw e;
		}
	}
	
	public String getAttribute(String attribute) throws ElementFindException {
		try {
			if (MobileElement.class.isAssignableFrom(cls))
				return ((MobileElement) get()).getAttribute(attribute);
			else
				return get().getAttribute(attribute);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get element with bys [" + this.bys + " and retries its attribute [" + attribute + "]"), e);
	
			throw e;
		}
	}
	
	public List<T> find(By by) throws ElementFindException {
		try {
			// The locator searches inside the located element rather than the whole page.
			return get().findElements(by);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on find with by [" + by + "]"), e);

			throw e;
		}
	}
	
	public T get1(boolean throwException) throws ElementFindException {
		// Does the same lookup as get(), but when throwException is false a failure is only logged
		// and null is returned.
		T element = null;
		
		try {
			element = findElement();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get function."), e);
			
			element = null;
			
			if (throwException)
				throw new ElementFindException(e);
		}

		return element;
	}
	
	public List<T> all() throws ElementFindException {
		try {
			return findElements();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on all function with bys [" + this.bys + "]"), e);
			
			throw new ElementFindException(e);
		}
	}
	
	public void refresh() throws ElementFindException {
		try {
			logger.debug(LoggerUtils.getMessage("Enable control refresh for {" + this.toString() + "}"));
			// Only marks the cache stale; the next findElement or findElements call in cache mode
			// reloads the list.
			cacheRefresh = true;
		} catch(Exception e) {
			throw new ElementFindException(e);
		}
	}
	
	// ** Internal methods ** //
	protected T findElement() throws NoneElementFoundException {
		T result = null;
		
		try {
			if (cacheMode) {
				if (cacheRefresh) {
					// All matches are cached, so all() can share the list; the element is then
					// indexed by ordinal.
					cache.set(get(false));
					// Every later lookup reuses the cached list until refresh() sets the flag
					// again, so elements are not re-located in between. An empty list is not
					// kept, so the next lookup searches again.
					cacheRefresh = cache.get().isEmpty();
				}					
			
				// Cache mode ignores ordinalMode, so without an ordinal the index is 0, the first
				// cached match.
				result = getElementFromCache(cache.get(), ordinal);
			} 
			
			else {
				// Without an ordinal, driver.findElement returns the first match or throws when
				// none exists; with one, all matches are fetched so the ordinal can index them.
				List<T> tempCache = get(!ordinalMode);
				result = getElementFromCache(tempCache, ordinal);
			}
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on findElement function with bys [" + this.bys + "]"), e);
			
			throw e;
		}
		
		return result;
	}
	
	protected List<T> findElements() throws NoneElementFoundException {
		List<T> results = null;
		
		try {
			if (cacheMode) {
				if (cacheRefresh) {
					// This shares the cache with findElement, which also caches every match.
					cache.set(get(false));
					// Unlike in findElement, the flag is cleared even when the list is empty, so
					// an empty cached list is returned until refresh() is called.
					cacheRefresh = false;
				}
				results = cache.get();
			}
			else {
				results = get(false);
			}
			
			// An empty result throws only when the trigger property is on; otherwise callers get
			// the empty list.
			if (results.size() == 0 && PropertyHelper.getBooleanProperty("env.exceptions.trigger.whenelementnotfound"))
				throw new NoneElementFoundException();
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on findElements function with bys [" + this.bys + "]"), e);
			 
			throw e;
		}

		return results;
	}
	  
	protected T getElementFromCache(List<T> tempCache, int ordinal) throws NoneElementFoundException {
		// With the trigger property on, an empty list raises NoneElementFoundException before the
		// bounds check.
		if (tempCache.size() == 0 && PropertyHelper.getBooleanProperty("env.exceptions.trigger.whenelementnotfound"))
			throw new NoneElementFoundException();
				
		// Checks the ordinal against the list size. With 3 matches, ordinal 2 returns the third
		// and ordinal 3 fails since 2 < 3. An empty list with the property off also fails here,
		// since -1 < 0.
		if (tempCache.size() - 1 < ordinal)
			throw new ArrayIndexOutOfBoundsException("Ordinal mobile element (" + ordinal + ") exceeds the temporary or permanent cache with size (" + tempCache.size() + ")");

		return tempCache.get(ordinal);
	}
	
	@SuppressWarnings("serial")
	protected List<T> get(boolean singleElement) throws NoneElementFoundException {
		List<T> tempCache = null;
		
		try {
			// The single lookup is wrapped in a one-item list so both paths return a list for
			// getElementFromCache; the anonymous ArrayList subclass is why the serial warning is
			// suppressed.
			if (singleElement) {
				tempCache = new ArrayList<T>(){ { add((T) driver.get().findElement(bys)); } };
			}
			else
				tempCache = (List<T>) driver.get().findElements(bys);
		}
		catch(Exception e) {
			logger.debug(LoggerUtils.getMessage("Error on get function with bys [" + this.bys + "]"), e);
			
			throw e;
		}
		
		return tempCache;
	}
}
