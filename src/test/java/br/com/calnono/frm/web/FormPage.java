/*
 * Page object for form.html. Each accessor builds a new QueryHelper lookup with a different
 * locator kind: id, text, CSS, name, XPath, link text, attribute or class name. greet(String)
 * combines the name field and the Greet button.
 */
package br.com.calnono.frm.web;

import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.helpers.QueryHelper;

/**
 * Page object of src/test/resources/web/form.html.
 */
public class FormPage extends PageBase {

	public VirtualElement name() { return QueryHelper.getElementById("name"); }

	public VirtualElement greet() { return QueryHelper.getElementByText("Greet"); }

	public VirtualElement out() { return QueryHelper.getElementByCss("#out"); }

	public VirtualElement color() { return QueryHelper.getElementByName("color"); }

	public VirtualElement agree() { return QueryHelper.getElementByXPath("//input[@type='checkbox']"); }

	public VirtualElement link() { return QueryHelper.getElementByLinkText("Go there"); }

	public VirtualElement hover() { return QueryHelper.getElementByAttribute("id", "hover"); }

	public VirtualElement later() { return QueryHelper.getElementById("later"); }

	public VirtualElement late() { return QueryHelper.getElementById("late"); }

	/**
	 * The class-name lookup matches several list items; callers use all() to get every match.
	 */
	public VirtualElement items() { return QueryHelper.getElementByClassName("item"); }

	public VirtualElement frame() { return QueryHelper.getElementById("frame"); }

	public VirtualElement bottom() { return QueryHelper.getElementById("bottom"); }

	/** Greets the name typed in the field. */
	public void greet(String who) throws Exception {
		// Clears first, so the greeting uses only who and not text already in the field.
		name().clear();
		name().sendKeys(who);
		greet().click();
	}

}
