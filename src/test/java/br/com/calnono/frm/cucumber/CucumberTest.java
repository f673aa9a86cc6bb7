package br.com.calnono.frm.cucumber;

import br.com.calnono.frm.cucumber.glue.GreetSteps;
import br.com.calnono.frm.support.NestedRun;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

import com.itextpdf.text.pdf.PdfReader;

public class CucumberTest {

	/** The test classes directory, where classpath resources live. */
	private static File classpath() throws Exception {
		return Paths.get(CucumberTest.class.getResource("/cucumber.properties").toURI()).toFile().getParentFile();
	}

	private static void assertPassed(TestListenerAdapter results, int count) {
		Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size(), 0, String.valueOf(results.getFailedTests()));
		Assert.assertEquals(results.getPassedTests().size(), count);
	}

	@Test
	public void runnerRunsEachScenarioAgainstThePage() throws Exception {
		GreetSteps.SEEN.clear();
		assertPassed(NestedRun.run(GreetRunner.class), 2);
		Assert.assertEquals(GreetSteps.SEEN, Arrays.asList("Hello, Ana", "Hello, Bob"));
	}

	@Test
	public void ctTagPicksTheDataTableRow() throws Exception {
		// sheet Decoy comes first; the scenario names sheet Cases and its CT 2
		try (Workbook book = new XSSFWorkbook(); OutputStream out = new FileOutputStream(new File(classpath(), "cucumber-data.xlsx"))) {
			fill(book.createSheet("Decoy"), "Dora", "Dan");
			fill(book.createSheet("Cases"), "Ana", "Carla");
			book.write(out);
		}
		GreetSteps.SEEN.clear();
		assertPassed(NestedRun.run(DataRunner.class), 1);
		Assert.assertEquals(GreetSteps.SEEN, Collections.singletonList("Hello, Carla"));
	}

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

	@Test
	public void eachScenarioGetsItsPdf() throws Exception {
		File feature = new File(classpath().getParentFile(), "cucumber-evidence/Greeting");
		assertPassed(NestedRun.run(PdfRunner.class), 2);
		for (String scenario : new String[] {"Greet Ana", "Greet Bob"}) {
			File pdf = new File(feature, scenario + "/" + scenario + "_PASSED_.pdf");
			Assert.assertTrue(pdf.isFile(), pdf + " exists");
			Assert.assertTrue(new PdfReader(pdf.getPath()).getNumberOfPages() > 0);
			Assert.assertTrue(pdf.delete());
		}
	}

	@Test
	public void runnerWithoutTestConfigStops() throws Exception {
		TestListenerAdapter results = NestedRun.run(NoConfigRunner.class);
		Assert.assertEquals(results.getPassedTests().size() + results.getFailedTests().size(), 0);
		boolean stopped = false;
		for (ITestResult result : results.getConfigurationFailures()) {
			stopped |= result.getThrowable() instanceof IllegalAccessError && result.getThrowable().getMessage().equals(
					"Test config annotation is not present on your test runner class. Please add an annotation of type TestConfig to your runner class");
		}
		Assert.assertTrue(stopped, String.valueOf(results.getConfigurationFailures()));
	}

}
