package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.controllers.WebController;

import io.appium.java_client.MobileBy;
import io.appium.java_client.MobileElement;

import java.io.IOException;

import org.openqa.selenium.By;
import org.openqa.selenium.remote.RemoteWebElement;
import org.openqa.selenium.support.pagefactory.ByChained;

/**
 * Builds VirtualElement selectors that fit the platform of the controller registered for the
 * current thread.
 */
public class QueryHelper {
	private static ThreadLocal<DefaultBaseController> controller = new ThreadLocal<DefaultBaseController>();

	private static ThreadLocal<QueryHelper> instance = new ThreadLocal<QueryHelper>();

	private static final Object objectLock = new Object();
  private static LoggerHelper logger = new LoggerHelper(QueryHelper.class);

	/**
	 * One instance is allowed per thread; constructing a second one on the same thread throws
	 * IllegalStateException.
	 */
	public QueryHelper(final DefaultBaseController baseController) {
		// The lock guards the lazy creation of the static ThreadLocal fields. The values stored in
		// them are still per thread.
		synchronized (objectLock) {

      long threadId = ThreadHelper.getThreadId();
      logger.debug("Query helper contruction started for thread id["+ threadId +"]");

			if (instance == null) {
				instance = new ThreadLocal<QueryHelper>();
			}

			if (controller == null) {
				controller = new ThreadLocal<DefaultBaseController>();
			}

			if (instance.get() != null) {
				throw new IllegalStateException("["+ QueryHelper.class.getSimpleName() +"] was already initialized.");
			}

			if (baseController == null) {
				throw new IllegalArgumentException("Argument [baseController] is null.");
			}

			// The instance is recorded only once baseController is checked, so a null argument
			// leaves this thread free for a later construction.
			instance.set(this);

			// A controller already set on this thread is kept; the new argument does not replace
			// it.
			if (controller.get() == null) {
				controller.set(baseController);
			}

      logger.debug("Query helper contruction finished for thread id["+ threadId +"]");
		}
	}

	private static QueryHelper getInstance() {
		if (instance != null && instance.get() != null) {
			return instance.get();
		}

		return null;
	}

	/**
	 * Returns null when no controller is registered. The instanceof checks then fail, and most
	 * lookups reach their throw.
	 */
	private static DefaultBaseController getController() {
		if(controller.get() != null) {
      return controller.get();
		}

		return null;
	}

	/**
	 * Get Element by id
	 *
	 * @param id
	 *            id to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementById(String id) {
    // The same id maps to an Android id locator, an iOS accessibility id, or a DOM id, depending
    // on the controller type.
    logger.debug("Getting element by id [" + id + "]");

      if (getController() instanceof AndroidController) {
        return get(MobileBy.id(id));
      } 
      
      if (getController() instanceof IOSController) {
        return get(MobileBy.AccessibilityId(id));
      }
      
      if (getController() instanceof WebController) {
        return get(By.id(id));
      }
      
      throw new UnsupportedOperationException("Missing implementation");
	}

	/**
	 * Get Element by css
	 *
	 * @param css
	 *            expression to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByCss(String css) {
    logger.debug("Getting element by css [" + css + "]");

    // A controller that is neither Android nor Web, iOS included, ends in
    // UnsupportedOperationException.
    if (getController() instanceof AndroidController) {
			return get(MobileBy.cssSelector(css));
    }

      if (getController() instanceof WebController) {
			return get(By.cssSelector(css));
      }
      
			throw new UnsupportedOperationException("Missing IOS implementation.");
	}

	/**
	 * Get Element by linktext
	 * @param link expression to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByLinkText(String link) {
    logger.debug("Getting element by linktext [" + link + "]");

    if(getController() instanceof AndroidController || getController() instanceof IOSController) {
			return get(MobileBy.linkText(link));
    }

      if(getController() instanceof WebController) {
			return get(By.linkText(link));
      }
      
      throw new UnsupportedOperationException("Missing Implementation");
	}

	/**
	 * Get Element by xpath
	 * @param xPath expression to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByXPath(String xPath) {
    logger.debug("Getting element by xpath [" + xPath + "]");

    if(getController() instanceof AndroidController || getController() instanceof IOSController) {
			return get(MobileBy.xpath(xPath));
    }

      if(getController() instanceof WebController) {
			return get(By.xpath(xPath));
      }
      
      throw new UnsupportedOperationException("Missing Implementation");
	}

	/**
	 * Get Element by name
	 * @param name expression to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByName(String name) {
    logger.debug("Getting element by name [" + name + "]");

    if(getController() instanceof AndroidController || getController() instanceof IOSController) {
			return get(MobileBy.name(name));
    }

      if(getController() instanceof WebController) {
			return get(By.name(name));
      }
      
      throw new UnsupportedOperationException("Missing Web implementation.");
	}

	/**
	 * Get Element by className
	 * @param className expression to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByClassName(String className) {
    logger.debug("Getting element by classname [" + className + "]");

    if(getController() instanceof AndroidController || getController() instanceof IOSController) {
			return get(MobileBy.className(className));
    }

      if(getController() instanceof WebController) {
				return get(By.className(className));
      }
      
			throw new UnsupportedOperationException("Missing implementation.");
	}

	/**
	 * Get Element by text using XPATH for Android, iOS or Web respectively
	 *
	 * @param text
	 *            to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByText(String text) {
    logger.debug("Getting element by text [" + text + "]");

    // The argument is a property name, not an XPath. The pattern is read from configuration on
    // each call.
    if (getController() instanceof AndroidController) {
    	return get("env.android.findby.xpath.text.pattern", text);
    }

    if(getController() instanceof IOSController) {
    	return get("env.ios.findby.xpath.text.pattern", text);
    }

    // Any controller that is not Android or iOS, including none, uses the web pattern.
    return get("env.web.findby.xpath.text.pattern", text);
	}

	/**
	 * Get Element by attribute using XPATH
	 * 
	 * @param attribute
	 *          to search
	 * @param text
	 *          to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement getElementByAttribute(String attribute, String text) {
    // All three platforms share one attribute pattern, env.findby.xpath.attribute.pattern.
    logger.debug("Getting element by attribute [" + attribute + "] with text [" + text + "]");

    if (getController() instanceof AndroidController || getController() instanceof IOSController || getController() instanceof WebController) {
			return get("env.findby.xpath.attribute.pattern", attribute, text);
    }

    throw new UnsupportedOperationException("Missing implementation.");
	}

  /**
   * Get element using sequencial Bys
   * 
   * @param bys selectors to chain
   * 
   * @return VirtualElement
   */
	public static VirtualElement getElementBys(By... bys) {
    // Each By is searched within the result of the one before it.
    logger.debug("Getting element bys [" + bys.toString() + "]");

		if (getController() instanceof AndroidController || getController() instanceof IOSController || getController() instanceof WebController) {
      return get(new ByChained(bys));
    }

    throw new UnsupportedOperationException("Missing implementation.");
	}

	/**
	 * Builds a virtual element for the given selector
	 *
	 * @param by
	 *            element selector
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement get(By by) {
    // The cache flag env.globals.cache.mode is read on every call.
    logger.debug("Getting element by [" + by.toString() + "]");

		VirtualElement result = null;
		try {
			// Any exception here is rethrown as UnsupportedOperationException with the original as
			// its cause. That includes the NullPointerException when no controller is registered.
			result = new VirtualElement(getController().getDriver(), getElementClass(), by, PropertyHelper.getBooleanProperty("env.globals.cache.mode"));
		} catch (Exception e) {
			throw new UnsupportedOperationException("Missing implementation of Exception handler.", e);
		}

		return result;
	}

	/**
	 * Builds a virtual element for the given chained selectors
	 *
	 * @param bys
	 *            chained element selectors
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement get(ByChained bys) {
    logger.debug("Getting element by chained [" + bys + "]");

		VirtualElement result = null;
		try {
			result = new VirtualElement(getController().getDriver(), getElementClass(), bys, PropertyHelper.getBooleanProperty("env.globals.cache.mode"));
		} catch (Exception e) {
			throw new UnsupportedOperationException("Missing implementation of Exception handler.", e);
		}
		return result;
	}

	/**
	 * Get Element by text using the XPATH pattern property
	 *
	 * @param pattern
	 *            property name of the XPATH pattern
	 * @param text
	 *            to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement get(String pattern, String text) {
		logger.debug("Getting element by pattern [" + pattern + "] with text [" + text + "]");

    VirtualElement result = null;
		try {
			// MobileBy.xpath is a By, so the same call also serves web controllers.
			result = new VirtualElement(getController().getDriver(), getElementClass(), MobileBy.xpath(getSelectorTextFromPattern(pattern, text)), PropertyHelper.getBooleanProperty("env.globals.cache.mode"));
		} catch (Exception e) {
			throw new UnsupportedOperationException("Missing implementation of Exception handler.", e);
		}
		return result;
	}

	/**
	 * Get Element by attribute using the XPATH pattern property
	 *
	 * @param pattern
	 *            property name of the XPATH pattern
	 * @param attribute
	 *            to search
	 * @param text
	 *            to search
	 *
	 * @return VirtualElement
	 */
	public static VirtualElement get(String pattern, String attribute, String text) {
    logger.debug("Getting element by pattern [" + pattern + "] with attribute[" + attribute + "] with text [" + text + "]");

		VirtualElement result = null;
		try {
			result = new VirtualElement(getController().getDriver(), getElementClass(), MobileBy.xpath(getSelectorTextFromPattern(pattern, attribute, text)), PropertyHelper.getBooleanProperty("env.globals.cache.mode"));
		} catch (Exception e) {
			throw new UnsupportedOperationException("Missing implementation of Exception handler.", e);
		}
		return result;
	}

	/**
   * Get selector from property pattern
	 * @param pattern search
	 * @param text search
   * 
   * @return String selector
   * 
	 * @throws IOException
	 */
	public static String getSelectorTextFromPattern(String pattern, String text) throws IOException {
    logger.debug("Getting selector for pattern [" + pattern + "] with text [" + text + "]");

		return PropertyHelper.getProperty(pattern).replace("'%%value%%'", toXPathLiteral(text)).replace("%%value%%", text);
	}

	/**
   * Get selector from property pattern
	 * @param pattern search
	 * @param attribute search
	 * @param text search
   * 
   * @return String selector
   * 
	 * @throws IOException
	 */
	public static String getSelectorTextFromPattern(String pattern, String attribute, String text) throws IOException {
    logger.debug("Getting selector for pattern [" + pattern + "] with attribute[" + attribute + "] with text [" + text + "]");

		// %%value1%% is replaced first, so an attribute containing "%%value2%%" is also replaced
		// by the text in the next step.
		return PropertyHelper.getProperty(pattern).replace("%%value1%%", attribute).replace("'%%value2%%'", toXPathLiteral(text)).replace("%%value2%%", text);
	}

	/**
	 * Quotes the text as an XPath string literal, in the quotes it does not hold; a text holding
	 * both kinds of quote is joined with concat().
	 */
	private static String toXPathLiteral(String text) {
		if (!text.contains("'"))
			return "'" + text + "'";
		if (!text.contains("\""))
			return "\"" + text + "\"";
		return "concat('" + text.replace("'", "', \"'\", '") + "')";
	}

  /**
   * Get element type 
   * 
   * @return Class
   */
  private static Class getElementClass() {
    // Android and iOS use MobileElement. Every other case, including no controller, uses
    // RemoteWebElement.
    if (getController() instanceof AndroidController || getController() instanceof IOSController) {
      return MobileElement.class;
    }

    return RemoteWebElement.class;
  }
}
