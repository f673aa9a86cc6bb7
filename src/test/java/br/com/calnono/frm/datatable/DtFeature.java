package br.com.calnono.frm.datatable;

import br.com.calnono.frm.bdd.Feature;
import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.bdd.Scenario;
import br.com.calnono.frm.bdd.Tags;
import br.com.calnono.frm.testng.DataTableConfig;

/**
 * An in-house Gherkin feature whose scenarios run once per data table row of their CT.
 */
@Feature("Dt")
public class DtFeature {

	@Scenario("Rows")
	@Tags({"dt"})
	@DataTableConfig(ct = 2, wsName = "Data")
	public void rows() throws Exception {
		Gherkin.given_("I mark my row").execute_();
	}

	@Scenario("Other")
	@Tags({"dt"})
	@DataTableConfig(ct = 1, wsName = "Other")
	public void other() throws Exception {
		Gherkin.given_("I mark my row").execute_();
	}

}
