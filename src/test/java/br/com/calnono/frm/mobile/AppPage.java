/*
 * Page object for the mobile app screen. Each accessor builds a new QueryHelper lookup on every
 * call, by id, visible text or name.
 */
package br.com.calnono.frm.mobile;

import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.helpers.QueryHelper;

/**
 * Page object of the stand-in's default app screen (stubs/appium/app.json).
 */
public class AppPage extends PageBase {

	public VirtualElement username() { return QueryHelper.getElementById("username"); }

	public VirtualElement login() { return QueryHelper.getElementByText("Login"); }

	public VirtualElement message() { return QueryHelper.getElementByName("Message"); }

	public VirtualElement footer() { return QueryHelper.getElementById("footer"); }

}
