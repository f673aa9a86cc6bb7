package br.com.calnono.frm.datatable;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.support.TestBaseFixture;
import br.com.calnono.frm.testng.DataTableConfig;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.annotations.Test;

/**
 * A user's test asking for a CT the worksheet does not hold.
 */
@TestConfig(controllerType = EmptyController.class, propertiesFile = "dt.properties")
public class DtMissingCtFixture extends TestBaseFixture {

	@Test
	@DataTableConfig(ct = 9, wsName = "Data")
	public void needsCt9() {
	}

}
