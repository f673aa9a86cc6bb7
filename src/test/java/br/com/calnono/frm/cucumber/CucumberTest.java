/*
 * Checks the Cucumber runners end to end. Setup writes a data workbook beside cucumber.properties,
 * clears the shared SEEN list and runs the greeting and data-table runners once. Each test then
 * reads that single set of results, the greetings the steps recorded, or the PDFs written. A
 * separate nested run checks that a runner missing TestConfig, or one with a bad plugin, stops
 * cleanly.
 */
package br.com.calnono.frm.cucumber;

import br.com.calnono.frm.cucumber.glue.GreetSteps;
import br.com.calnono.frm.support.NestedRun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

/**
 * Both runners run in one nested run: the library keeps one property file per thread, and the
 * Gherkin scan of a JVM serves only its first thread.
 */
public class CucumberTest {

	/**
	 * Results of the one nested run; every test except runnerWithoutTestConfigStops reads them.
	 */
	private TestListenerAdapter results;

	private File classpath;

	@BeforeClass
	public void runTheRunners() throws Exception {
		// The folder holding cucumber.properties on the test classpath. The workbook is written
		// there, and the evidence folder is looked up beside it.
		classpath = Paths.get(CucumberTest.class.getResource("/cucumber.properties").toURI()).toFile().getParentFile();
		// sheet Decoy comes first; the @ct=2 scenario names sheet Cases
		try (Workbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(classpath, "cucumber-data.xlsx"))) {
			fill(book.createSheet("Decoy"), "Dora", "Dan");
			fill(book.createSheet("Cases"), "Ana", "Carla");
			book.write(out);
		}
		// SEEN is static, so entries left by earlier runs in this JVM are dropped first.
		GreetSteps.SEEN.clear();
		results = NestedRun.run(GreetRunner.class, DataRunner.class);
	}

	/**
	 * Writes the header CT, name, then one row per name, numbered from 1. In Cases, CT 2 is Carla,
	 * while in Decoy it is Dan, so "Hello, Dan" in SEEN would mean the wrong sheet was read.
	 */
	private static void fill(Sheet sheet, String... names) {
		Row header = sheet.createRow(0);
		header.createCell(0).setCellValue("CT");
		header.createCell(1).setCellValue("name");
		for (int i = 0; i < names.length; i++) {
			Row row = sheet.createRow(i + 1);
			row.createCell(0).setCellValue(i + 1);
			row.createCell(1).setCellValue(names[i]);
		}
	}

	private int passed(Class<?> runner) {
		// Any failed or skipped test in the run fails every caller, and the message lists the
		// failures. Configuration failures, such as the lost-browser teardown, are not counted.
		Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size(), 0, String.valueOf(results.getFailedTests()));
		int count = 0;
		for (ITestResult result : results.getPassedTests()) {
			count += result.getTestClass().getRealClass() == runner ? 1 : 0;
		}
		return count;
	}

	@Test
	public void eachScenarioRunsAgainstThePage() {
		// All three scenarios of greet.feature must pass, including the one that loses its
		// browser.
		Assert.assertEquals(passed(GreetRunner.class), 3);
		Assert.assertTrue(GreetSteps.SEEN.contains("Hello, Ana") && GreetSteps.SEEN.contains("Hello, Bob"), String.valueOf(GreetSteps.SEEN));
	}

	@Test
	public void ctTagPicksTheDataTableRow() {
		Assert.assertEquals(passed(DataRunner.class), 1);
		Assert.assertTrue(GreetSteps.SEEN.contains("Hello, Carla"), String.valueOf(GreetSteps.SEEN));
	}

	@Test
	public void eachScenarioGetsItsPdf() throws Exception {
		// the teardown of the scenario that loses its browser fails, and its PDF is still written
		String[][] scenarios = {{"Greeting", "Greet Ana", "Ana"}, {"Greeting", "Greet Bob", "Bob"}, {"Greeting", "Greet Cy and lose the browser", "Cy"},
				{"Greeting from the data table", "Greet the case", "Carla"}};
		for (String[] scenario : scenarios) {
			// Evidence lands in cucumber-evidence beside the classpath folder, as
			// feature/scenario/scenario_PASSED_.pdf.
			File pdf = new File(classpath.getParentFile(), "cucumber-evidence/" + scenario[0] + "/" + scenario[1] + "/" + scenario[1] + "_PASSED_.pdf");
			Assert.assertTrue(pdf.isFile(), pdf + " exists");
			PdfReader reader = new PdfReader(pdf.getPath());
			Assert.assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("The page says Hello, " + scenario[2]));
			reader.close();
			// Deleting each PDF keeps a later run from passing on a stale file.
			Assert.assertTrue(pdf.delete());
		}
	}

	@Test
	public void runnerWithoutTestConfigStops() throws Exception {
		TestListenerAdapter results = NestedRun.run(NoConfigRunner.class, BadPluginRunner.class);
		// Neither runner may reach a test at all.
		Assert.assertEquals(results.getPassedTests().size() + results.getFailedTests().size(), 0);
		boolean stopped = false;
		for (ITestResult result : results.getConfigurationFailures()) {
			// the class teardown of a runner that was never made does not fail on its own
			Assert.assertFalse(result.getThrowable() instanceof NullPointerException, String.valueOf(result.getThrowable()));
			// At least one configuration failure must be this exact error, raised by the runner
			// that lacks TestConfig.
			stopped |= result.getThrowable() instanceof IllegalAccessError && result.getThrowable().getMessage().equals(
					"Test config annotation is not present on your test runner class. Please add an annotation of type TestConfig to your runner class");
		}
		Assert.assertTrue(stopped, String.valueOf(results.getConfigurationFailures()));
	}

}
