/*
 * Drives the search page by element id. searchFor types into query and clicks search, and result
 * looks the element up again on each call.
 */
package example;

import br.com.calnono.frm.base.PageBase;
import br.com.calnono.frm.base.VirtualElement;
import br.com.calnono.frm.helpers.QueryHelper;

/**
 * Page object of search.html.
 */
public class SearchPage extends PageBase {

	public void searchFor(String text) throws Exception {
		QueryHelper.getElementById("query").sendKeys(text);
		QueryHelper.getElementById("search").click();
	}

	public VirtualElement result() {
		return QueryHelper.getElementById("result");
	}

}
