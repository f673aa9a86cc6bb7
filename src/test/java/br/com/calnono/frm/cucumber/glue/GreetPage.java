/*
 * Finds the greeting page's elements by id: a name field, a greet button and an output. Each
 * accessor looks the element up again on every call.
 */
package br.com.calnono.frm.cucumber.glue;

import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.helpers.QueryHelper;

/**
 * Page object of src/test/resources/cucumber/greet.html.
 */
public class GreetPage extends PageBase {

	public VirtualElement name() { return QueryHelper.getElementById("name"); }

	public VirtualElement greet() { return QueryHelper.getElementById("greet"); }

	public VirtualElement out() { return QueryHelper.getElementById("out"); }

}
