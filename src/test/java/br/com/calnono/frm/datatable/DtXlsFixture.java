/*
 * Runs two tests against the .xls workbook named through the dt.xls.file property alias, one per
 * worksheet. CT 1 of Other gives Dora, and CT 2 of Data gives Bia. Neither test writes a cell, so
 * DataTableTest expects the .xls to keep its timestamp.
 */
package br.com.calnono.frm.datatable;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.DataTableConfig;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * A user's test on the .xls named by the property dt.xls.file, reading two worksheets and writing
 * nothing.
 */
@TestConfig(controllerType = EmptyController.class, propertiesFile = "dt.properties", dtFilePropertyAlias = "dt.xls.file")
public class DtXlsFixture extends TestBaseFixture {

	@Test
	@DataTableConfig(ct = 1, wsName = "Other")
	public void readsOther() {
		Assert.assertEquals(DataTableHelper.getDt_().getWorksheetName(), "Other");
		Assert.assertEquals(DataTableHelper.getDt_().getStringOf("name"), "Dora");
	}

	@Test
	@DataTableConfig(ct = 2, wsName = "Data")
	public void readsData() {
		Assert.assertEquals(DataTableHelper.getDt_().getStringOf("name"), "Bia");
	}

}
