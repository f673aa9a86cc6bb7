package br.com.calnono.frm.datatable;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.testng.CustomListener;
import br.com.calnono.frm.testng.DataTableConfig;
import br.com.calnono.frm.testng.TestConfig;

import org.testng.Assert;
import org.testng.annotations.Listeners;
import org.testng.annotations.Test;

/**
 * A user's test on the listener's annotation mode that takes no parameters and reads the row of
 * CT 2.
 */
@Listeners(CustomListener.class)
@TestConfig(controllerType = EmptyController.class, propertiesFile = "dt-tag.properties")
public class DtListenerFixture {

	@Test
	@DataTableConfig(ct = 2, wsName = "Data")
	public void readsTheCtRow() {
		Assert.assertEquals(DataTableHelper.getDt_().getStringOf("name"), "Bia");
	}

}
