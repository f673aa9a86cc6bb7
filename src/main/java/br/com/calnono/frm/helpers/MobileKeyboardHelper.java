/*
 * Performs keyboard actions on a mobile screen: pressing back or return, hiding the keyboard and
 * checking whether it is shown. Each method takes the controller from the given page and branches
 * on whether it is an Android or iOS controller, calling the matching Appium driver; any other
 * controller makes the method throw UnsupportedOperationException.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.exceptions.GenericException;

import io.appium.java_client.MobileElement;
import io.appium.java_client.android.AndroidDriver;
import io.appium.java_client.android.nativekey.AndroidKey;
import io.appium.java_client.android.nativekey.KeyEvent;
import io.appium.java_client.ios.IOSDriver;

import org.openqa.selenium.Keys;

public class MobileKeyboardHelper {
	/**
	 * Pressiona o botao "Voltar" (Android) ou "Return" (iOS)
	 *
	 * @param page a pagina atual
	 * @throws GenericException
	 */
	public static void back(PageBase page) throws GenericException {
		DefaultBaseController baseController = page.getController();
	
		// Android sends the BACK key event, while iOS types the RETURN key on the soft keyboard,
		// so on iOS this only works while a keyboard is shown.
		if (baseController instanceof AndroidController) {

			((AndroidController) baseController).getDriver().pressKey(new KeyEvent(AndroidKey.BACK));

		} else if (baseController instanceof IOSController) {

			((IOSController) baseController).getDriver().getKeyboard().sendKeys(Keys.RETURN);

		} else {

			// Web and other controllers reach this branch.
			throw new UnsupportedOperationException("Missing implementation.");

		}
	}
	
	/**
	 * Oculta o teclado
	 *
	 * @param page a pagina atual
	 * @throws GenericException
	 */
	public static void hideKeyboard(PageBase page) throws GenericException {
		DefaultBaseController baseController = page.getController();

		if (baseController instanceof AndroidController) {
			AndroidDriver<MobileElement> driver = ((AndroidController) baseController).getDriver();
			// Hiding is done only when the driver reports the keyboard shown, so calling this with
			// no keyboard up does nothing.
			if (driver.isKeyboardShown()) {
				driver.hideKeyboard();
			}
		} else if (baseController instanceof IOSController) {
			IOSDriver<MobileElement> driver = ((IOSController) baseController).getDriver();
			if (driver.isKeyboardShown()) {
				driver.hideKeyboard();
			}

		} else {
			throw new UnsupportedOperationException("Missing implementation.");
		}
	}
	
	/**
	 * Verifica se o teclado esta visivel (no iOS sempre retorna false)
	 *
	 * @param page a pagina atual
	 * @throws GenericException
	 */
	public static boolean isKeyboardPresent(PageBase page) throws GenericException {
		DefaultBaseController baseController = page.getController();

		if (baseController instanceof AndroidController) {
			AndroidDriver<MobileElement> driver = ((AndroidController) baseController).getDriver();
			return driver.isKeyboardShown();
		} else if (baseController instanceof IOSController) {
			IOSDriver<MobileElement> driver = ((IOSController) baseController).getDriver();
			// The driver is queried, but the iOS branch returns false whatever it reports.
			driver.isKeyboardShown();
			return false;

		} else {
			throw new UnsupportedOperationException("Missing implementation.");
		}
	}
}
