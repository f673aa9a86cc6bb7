/*
 * Writes "seen " plus the current row's name into its result column, for example "seen Bia" for
 * Data row 2.
 */
package br.com.calnono.frm.datatable;

import br.com.calnono.frm.bdd.DesignSteps;
import br.com.calnono.frm.bdd.Step;
import br.com.calnono.frm.helpers.DataTableHelper;
import br.com.calnono.frm.utils.DataTable;

/**
 * Steps of DtFeature.
 */
@DesignSteps
public class DtSteps {

	@Step("I mark my row")
	public void mark() {
		DataTable dt = DataTableHelper.getDt_();
		dt.setStringOf("result", "seen " + dt.getStringOf("name"));
	}

}
