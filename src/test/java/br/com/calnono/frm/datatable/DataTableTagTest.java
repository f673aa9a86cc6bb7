/*
 * Runs the framework's CustomListener on workbooks freshly written by DtBooks, then reads the
 * workbook back. In tag mode the @dt tag picks DtFeature's two scenarios, and each matching CT row
 * becomes its own passing test. The annotation-mode case runs a parameterless @Test that still
 * receives its CT row.
 */
package br.com.calnono.frm.datatable;

import br.com.calnono.frm.controllers.EmptyController;
import br.com.calnono.frm.support.NestedRun;
import br.com.calnono.frm.testng.CustomListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;
import org.testng.xml.XmlSuite;

/**
 * The Excel data table in tag mode: one TestClassTemplate test per row of a scenario's CT.
 */
public class DataTableTagTest {

	@Test
	public void eachCtRowRunsAsItsOwnScenario() throws Exception {
		// DtBooks.make rewrites every workbook, so no result cell is left over from an earlier
		// run.
		DtBooks.make();
		XmlSuite suite = new XmlSuite();
		suite.setName("dt");
		suite.addListener(CustomListener.class.getName());
		Map<String, String> parameters = new HashMap<>();
		parameters.put("ControllerType", EmptyController.class.getName());
		parameters.put("PropertiesFile", "dt-tag.properties");
		parameters.put("tags", "@dt");
		suite.setParameters(parameters);
		TestListenerAdapter results = NestedRun.run(suite);
		// Failures and skips are summed so either one breaks the test, and the message shows the
		// failures.
		Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size(), 0, String.valueOf(results.getFailedTests()));
		// There are three tests. Rows uses CT 2 of Data, which has two rows, Bia and Caio. Other
		// uses CT 1 of Other, which has one row, Dora.
		Assert.assertEquals(results.getPassedTests().size(), 3);
		File xlsx = new File(DtBooks.classpathDir(), "dt-data.xlsx");
		// Row 1 is Ana with CT 1 on Data. No scenario asks for CT 1 on Data, so her result cell
		// stays blank.
		Assert.assertEquals(DtBooks.result(xlsx, "Data", 1), "");
		Assert.assertEquals(DtBooks.result(xlsx, "Data", 2), "seen Bia");
		Assert.assertEquals(DtBooks.result(xlsx, "Data", 3), "seen Caio");
		Assert.assertEquals(DtBooks.result(xlsx, "Other", 1), "seen Dora");
	}

	@Test
	public void annotationModeTestWithoutParametersGetsItsCtRow() throws Exception {
		DtBooks.make();
		// DtListenerFixture has no parameters, so only the listener can hand it the CT 2 row. A
		// single pass proves it read Bia.
		TestListenerAdapter results = NestedRun.run(DtListenerFixture.class);
		Assert.assertEquals(results.getPassedTests().size(), 1, String.valueOf(results.getFailedTests()));
	}

}
