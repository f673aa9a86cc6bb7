/*
 * Each test rebuilds the three workbooks, runs one fixture class in a nested TestNG run, and
 * checks the pass counts. It then checks either the result cells written back or the file
 * timestamps. DtBooks stamps every workbook with lastModified 1000. A timestamp still at 1000
 * after the run shows the table was not saved to that file.
 */
package br.com.calnono.frm.datatable;

import br.com.calnono.frm.exceptions.DataTableCTNotFoundException;
import br.com.calnono.frm.support.NestedRun;

import java.io.File;

import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * The Excel data table on the TestBase start: the CT row read and saved, a missing CT, the .xls and
 * its worksheets, a local file.
 */
public class DataTableTest {

	private File xlsx;
	private File xls;
	private File local;

	/**
	 * This runs before each test, so every test starts from untouched workbooks, whatever an
	 * earlier test wrote.
	 */
	@BeforeMethod
	public void books() throws Exception {
		DtBooks.make();
		xlsx = new File(DtBooks.classpathDir(), "dt-data.xlsx");
		xls = new File(DtBooks.classpathDir(), "dt-data.xls");
		local = new File(DtBooks.classpathDir().getParentFile(), "dt-local.xlsx");
	}

	/**
	 * Configuration failures are counted too. A setup error that stops the test from running then
	 * fails here instead of looking like a missing pass.
	 */
	private static void passes(TestListenerAdapter results, int count) {
		Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size()
				+ results.getConfigurationFailures().size(), 0, String.valueOf(results.getFailedTests()) + results.getConfigurationFailures());
		Assert.assertEquals(results.getPassedTests().size(), count);
	}

	@Test
	public void testBaseReadsTheCtRowAndSavesItsChange() throws Exception {
		passes(NestedRun.run(DtWebFixture.class), 1);
		Assert.assertEquals(DtBooks.result(xlsx, "Data", 2), "Hello, Bia");
		// Caio shares CT 2 with Bia, but only Bia's row is read and written, so row 3 stays blank.
		Assert.assertEquals(DtBooks.result(xlsx, "Data", 3), "");
	}

	@Test
	public void missingCtFailsTheSetup() throws Exception {
		TestListenerAdapter results = NestedRun.run(DtMissingCtFixture.class);
		Assert.assertEquals(results.getPassedTests().size(), 0);
		Assert.assertEquals(results.getConfigurationFailures().size(), 1);
		// The setup failure is one level above the DataTableCTNotFoundException, so the check
		// reads getCause.
		Throwable cause = results.getConfigurationFailures().get(0).getThrowable().getCause();
		Assert.assertTrue(cause instanceof DataTableCTNotFoundException, String.valueOf(cause));
	}

	@Test
	public void xlsWorksheetsAreReadAndAnUnchangedTableIsNotSaved() throws Exception {
		passes(NestedRun.run(DtXlsFixture.class), 2);
		// Neither .xls test writes a cell, so the file keeps the stamp DtBooks gave it.
		Assert.assertEquals(xls.lastModified(), 1000);
	}

	@Test
	public void localFileIsSavedInsteadOfTheClasspathResource() throws Exception {
		passes(NestedRun.run(DtLocalFixture.class), 1);
		Assert.assertEquals(DtBooks.result(local, "Data", 1), "local Ana");
		// The classpath .xlsx keeps its stamp, which shows the write went only to dt-local.xlsx
		// one directory up.
		Assert.assertEquals(xlsx.lastModified(), 1000);
	}

}
