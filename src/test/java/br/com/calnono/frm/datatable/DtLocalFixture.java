package br.com.calnono.frm.datatable;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.DataTableConfig;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Test;

/**
 * A user's test on a workbook read from the file system (env.dt.local=true), writing its CT row.
 */
@TestConfig(controllerType = EmptyController.class, propertiesFile = "dt-local.properties")
public class DtLocalFixture extends TestBaseFixture {

	@Test
	@DataTableConfig(ct = 1)
	public void writesTheRow() {
		DataTableHelper.getDt_().setStringOf("result", "local " + DataTableHelper.getDt_().getStringOf("name"));
	}

}
