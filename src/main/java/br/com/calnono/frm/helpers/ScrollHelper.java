/*
 * Scrolls the screen for a page, picking the mechanism from the concrete type of the page's
 * controller: Appium touch drags on Android and iOS, JavaScript window scrolling in a browser. The
 * scrollToElement variants poll up to ten times, checking the element and swiping between checks,
 * and return quietly if it never turns up. Every public method catches any failure, including its
 * own UnsupportedOperationException, and rethrows it wrapped in IllegalStateException.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.interfaces.Direction;

import io.appium.java_client.MobileElement;
import io.appium.java_client.TouchAction;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.ios.IOSDriver;
import io.appium.java_client.touch.offset.PointOption;

import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.remote.RemoteWebDriver;

public class ScrollHelper {
  /**
   * Scroll down
   *
   * @param page object to use
   */
  public static void scrollDown(PageBase page) {

    // Android and iOS are tested first; any other controller type is treated as a browser.
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof AndroidController) {
        AndroidDriver<MobileElement> driver = ((AndroidController) baseController).getDriver();
        TouchAction action = new TouchAction(driver);

        int x = 10;
        int y = 100;

        // Drags from (10, 400) up to (10, 100), so the finger moves 300 pixels up and the content
        // scrolls toward its end.
        action.press(PointOption.point(x, 400)).moveTo(PointOption.point(x, y)).release().perform();
      } else if (baseController instanceof IOSController) {
        IOSDriver<MobileElement> driverIOS = ((IOSController) baseController).getDriver();
        TouchAction action = new TouchAction(driverIOS);

        int x = 10;
        int y = 100;

        action.press(PointOption.point(x, 400)).moveTo(PointOption.point(x, y)).release().perform();
      } else {

        RemoteWebDriver driver = baseController.getDriver();
        // Jumps straight to the bottom of the document body rather than scrolling a fixed amount.
        driver.executeScript("window.scrollTo(0,document.body.scrollHeight)");

      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll up
   *
   * @param page to use
   */
  public static void scrollUp(PageBase page) {
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof AndroidController) {
        AndroidDriver<MobileElement> driver = ((AndroidController) baseController).getDriver();
        TouchAction action = new TouchAction(driver);

        int x = 10;
        int y = 100;

        // The reverse drag, from y 100 down to 400, brings earlier content back into view.
        action.press(PointOption.point(x, y)).moveTo(PointOption.point(x, 400)).release().perform();
      } else if (baseController instanceof IOSController) {
        IOSDriver<MobileElement> driverIOS = ((IOSController) baseController).getDriver();
        TouchAction action = new TouchAction(driverIOS);

        int x = 10;
        int y = 100;

        action.press(PointOption.point(x, y)).moveTo(PointOption.point(x, 400)).release().perform();
      } else {

        RemoteWebDriver driver = baseController.getDriver();
        // window.scrollTo takes (x, y): back to the top, keeping the horizontal offset at 0.
        driver.executeScript("window.scrollTo(0,0)");

      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll left
   *
   * @param page object to use
   * @throws IllegalStateException
   */
  public static void scrollLeft(PageBase page) {
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof WebController) {
        RemoteWebDriver driver = baseController.getDriver();
        // scrollBy is relative to the current offset; a 2000-pixel step left stops at the page's
        // left edge.
        driver.executeScript("window.scrollBy(-2000,0)");

      } else {
        // Thrown inside the try, so callers receive it as the cause of an IllegalStateException.
        throw new UnsupportedOperationException("Missing implementation");
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll right
   *
   * @param page object to use
   * @throws IllegalStateException
   */
  public static void scrollRight(PageBase page) {
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof WebController) {
        RemoteWebDriver driver = baseController.getDriver();
        // Same relative step as scrollLeft, 2000 pixels to the right.
        driver.executeScript("window.scrollBy(2000,0)");

      } else {
        throw new UnsupportedOperationException("Missing implementation");
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll in pixels
   *
   * @param page object to use
   * @param x x pixel to scroll
   * @param y y pixel to scroll
   */
  public static void scrollInPixels(PageBase page, int x, int y) {
    // x and y are the point the finger moves to from (10, 400).
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof AndroidController) {
        AndroidDriver<MobileElement> driver = ((AndroidController) baseController).getDriver();
        TouchAction action = new TouchAction(driver);

        // With x = 10 and y = 100 this is the same gesture as scrollDown.
        action.press(PointOption.point(10, 400)).moveTo(PointOption.point(x, y)).release().perform();
      } else {
        IOSDriver<MobileElement> driverIOS = ((IOSController) baseController).getDriver();
        TouchAction action = new TouchAction(driverIOS);

        action.press(PointOption.point(10, 400)).moveTo(PointOption.point(x, y)).release().perform();
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll to found element
   * 
   * @param page
   * @param element
   * @param direction
   * @throws IllegalStateException
   */
  public static void scrollToElement(PageBase page, VirtualElement element, Direction direction) {
    try {
      DefaultBaseController baseController = page.getController();

      if (baseController instanceof AndroidController || baseController instanceof IOSController) {
        // Checks before each swipe, so at most ten swipes happen and the last one is never
        // checked. A browser controller makes this method do nothing.
        for (int i = 0; i < 10; i++) {
          if (page.elementExists(element) == true) {
            break;
          }

          page.swipe(direction);
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll for the determined direction
   * 
   * @param page
   * @param direction
   * @throws IllegalStateException
   */
  public static void scroll(PageBase page, Direction direction) {
    try {
      // Matching uses toString, so an unknown name does nothing. On mobile, scrollLeft and
      // scrollRight throw.
      switch (direction.toString()) {
        case "LEFT":
          scrollLeft(page);

          break;
        case "RIGHT":
          scrollRight(page);

          break;
        case "UP":
          scrollUp(page);

          break;
        case "DOWN":
          scrollDown(page);

          break;
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll to found element by polling
   * 
   * @param page
   * @param element
   * @throws IllegalStateException
   */
  public static void scrollToElement(PageBase page, VirtualElement element) {
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof AndroidController || baseController instanceof IOSController) {
        for (int i = 0; i < 10; i++) {
          // Each check passes 1L to elementExists, and a miss swipes with the fixed coordinates
          // 40, 400, 40, 40.
          if (page.elementExists(element, 1L) == true) {
            break;
          } else {
            page.swipeScreen(40, 400, 40, 40);
          }
        }
      } else if (baseController instanceof WebController) {
        JavascriptExecutor js = baseController.getDriver();
        // In a browser there is no polling: element.get() must resolve the element, which is then
        // scrolled into view in one step.
        js.executeScript("arguments[0].scrollIntoView();", element.get());
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Scroll to found element by polling
   * 
   * @param page
   * @param element
   * @param text
   * @throws IllegalStateException
   */
  public static void scrollToElement(PageBase page, VirtualElement element, String text) {
    DefaultBaseController baseController = page.getController();

    try {
      if (baseController instanceof AndroidController || baseController instanceof IOSController) {
        for (int i = 0; i < 10; i++) {
          // Exact, case-sensitive comparison; if getText returns null the resulting exception
          // reaches the caller wrapped in IllegalStateException.
          if (element.getText().equals(text)) {
            break;
          } else {
            page.swipeScreen(40, 400, 40, 40);
          }
        }
      } else if (baseController instanceof WebController) {
        JavascriptExecutor js = baseController.getDriver();
        // Same browser path as the two-argument variant; the text argument is not used here.
        js.executeScript("arguments[0].scrollIntoView();", element.get());
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
