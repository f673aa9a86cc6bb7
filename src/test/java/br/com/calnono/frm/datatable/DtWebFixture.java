/*
 * Types the name from Data's CT 2 row, Bia, into the form page in headless Chrome. It then copies
 * the page's greeting into that row's result column. DataTableTest reads the cell back from the
 * workbook as "Hello, Bia".
 */
package br.com.calnono.frm.datatable;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.support.HeadlessChrome;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.DataTableConfig;
import br.com.calnono.frm.testng.TestConfig;
import br.com.calnono.frm.web.FormPage;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's web test reading its input from the row of CT 2 and writing its outcome back.
 */
@TestConfig(controllerType = WebController.class, customizedOptions = HeadlessChrome.class, propertiesFile = "dt.properties")
public class DtWebFixture extends TestBaseFixture {

	@Test
	@DataTableConfig(ct = 2, wsName = "Data")
	public void greetsTheRowName() throws Exception {
		FormPage page = DefaultBaseController.getPage_(FormPage.class);
		page.greet(DataTableHelper.getDt_().getStringOf("name"));
		Assert.assertEquals(page.out().getText(), "Hello, Bia");
		// The cell is written only after the greeting assertion passes.
		DataTableHelper.getDt_().setStringOf("result", page.out().getText());
	}

}
