/*
 * Runs EvidenceFixture in nested TestNG runs, then inspects what the reporting left behind. It
 * checks per-test PDF reports and PNG screenshots under the screenshot base directory from
 * evidence.properties. It also checks Allure result JSON files in the directory named by the
 * allure.results.directory system property. The first test clears the base directory before
 * running and picks Allure results by start time, so only this run's output is judged. The second
 * test hides the customer logo from the context class loader and checks that a report is still
 * written.
 */
package br.com.calnono.frm.evidence;

import br.com.calnono.frm.support.NestedRun;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;
import org.testng.xml.XmlClass;
import org.testng.xml.XmlInclude;
import org.testng.xml.XmlSuite;
import org.testng.xml.XmlTest;

public class EvidenceTest {

	@Test
	public void runLeavesScreenshotsPdfReportsAndAllureSteps() throws Exception {
		Properties props = new Properties();
		// This is the same properties file the fixture names, read here only for
		// env.screenshot.basedir.
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("evidence.properties")) {
			props.load(in);
		}
		File base = new File(props.getProperty("env.screenshot.basedir"));
		// Clearing the base directory first makes the PNG count and the absent-file checks refer
		// to this run alone.
		deleteTree(base);
		// a zone where it is mid-afternoon now, so the steps' times need a 24-hour clock
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(15 - LocalTime.now(ZoneOffset.UTC).getHour())));
		// The pattern stops at the hour, so any step time within that hour matches, whatever its
		// minutes and seconds.
		SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH:");
		long start = System.currentTimeMillis();

		TestListenerAdapter results = NestedRun.run(EvidenceFixture.class);
		// The run can cross an hour boundary, so a page may carry either the start hour or the end
		// hour.
		String[] hours = {hour.format(new Date(start)), hour.format(new Date())};
		// The fixture has four tests, and failsOnError is the only one expected to fail.
		Assert.assertEquals(results.getPassedTests().size(), 3, String.valueOf(results.getFailedTests()));
		Assert.assertEquals(results.getFailedTests().size(), 1);

		// the passed test: one page per logged step, in order, and its two screenshots
		File passed = new File(base, "logsSteps/logsSteps_PASSED_.pdf");
		Assert.assertTrue(passed.isFile(), passed + " missing");
		Assert.assertFalse(new File(base, "logsSteps/logsSteps_FAILED_.pdf").exists());
		String[] steps = {"Opened the form", "Greeted Ana", "Checked the greeting"};
		PdfReader reader = new PdfReader(passed.getPath());
		// logsSteps logs three steps (info, warn, trace), giving three pages in logging order.
		Assert.assertEquals(reader.getNumberOfPages(), steps.length);
		for (int i = 0; i < steps.length; i++) {
			Assert.assertTrue(PdfTextExtractor.getTextFromPage(reader, i + 1).contains(steps[i]), "page " + (i + 1));
		}
		reader.close();
		// Only the info and warn calls pass true, and that matches the two PNG files.
		Assert.assertEquals(new File(base, "logsSteps").listFiles((d, n) -> n.endsWith(".png")).length, 2);

		// a page for each step, even one whose screenshot failed, labelled with its step and time
		String[] labels = {"Form shot", "Alert open", "Caught a failure", "Went on"};
		reader = new PdfReader(new File(base, "labelsEachPage/labelsEachPage_PASSED_.pdf").getPath());
		// There are four logged calls and four pages. That includes "Alert open", whose screenshot
		// cannot be taken while the alert is showing.
		Assert.assertEquals(reader.getNumberOfPages(), labels.length);
		for (int i = 0; i < labels.length; i++) {
			String page = PdfTextExtractor.getTextFromPage(reader, i + 1);
			Assert.assertTrue(page.contains(labels[i]) && (page.contains(hours[0]) || page.contains(hours[1])), page);
		}
		// Page 3 belongs to "Caught a failure", which was logged with AssertionError("kept"), so
		// its text carries that exception.
		Assert.assertTrue(PdfTextExtractor.getTextFromPage(reader, 3).contains("java.lang.AssertionError: kept"));
		reader.close();

		// the failed test: its last page holds the error and its stack trace
		File failed = new File(base, "failsOnError/failsOnError_FAILED_.pdf");
		Assert.assertTrue(failed.isFile(), failed + " missing");
		Assert.assertFalse(new File(base, "failsOnError/failsOnError_PASSED_.pdf").exists());
		reader = new PdfReader(failed.getPath());
		// Only the last page is read, because the test's error is expected at the end of the
		// report.
		String last = PdfTextExtractor.getTextFromPage(reader, reader.getNumberOfPages());
		reader.close();
		Assert.assertTrue(last.contains("Error thrown on scenario execution"), last);
		Assert.assertTrue(last.contains("java.lang.AssertionError: Greeting went wrong"), last);

		// Allure: the logged steps, screenshots attached, and a failed step in a failed test case
		JSONObject ok = allureResult("logsSteps", start);
		Assert.assertEquals(ok.getString("status"), "passed");
		JSONArray okSteps = ok.getJSONArray("steps");
		Assert.assertEquals(okSteps.length(), steps.length);
		for (int i = 0; i < steps.length; i++) {
			Assert.assertEquals(okSteps.getJSONObject(i).getString("name"), steps[i]);
			// The first two steps were logged with true and get one attachment each, while the
			// trace step gets none.
			Assert.assertEquals(okSteps.getJSONObject(i).getJSONArray("attachments").length(), i < 2 ? 1 : 0);
		}
		JSONObject ko = allureResult("failsOnError", start);
		Assert.assertEquals(ko.getString("status"), "failed");
		JSONObject step = ko.getJSONArray("steps").getJSONObject(0);
		Assert.assertEquals(step.getString("name"), "Greeting went wrong");
		Assert.assertEquals(step.getString("status"), "failed");
		Assert.assertEquals(step.getJSONArray("attachments").length(), 1);
	}

	@Test
	public void stampsPagesWithoutCustomerLogo() throws Exception {
		// a project whose customer logo is missing
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		// This loader returns null only for the customer logo and hands every other lookup to the
		// previous loader.
		Thread.currentThread().setContextClassLoader(new ClassLoader(own) {
			@Override
			public URL getResource(String name) {
				return name.equals("pdfReport/customer.png") ? null : super.getResource(name);
			}
		});
		XmlSuite suite = new XmlSuite();
		XmlClass fixture = new XmlClass(EvidenceFixture.class);
		// Only logsSteps is included, which keeps this run short and fixes the report file to
		// check.
		fixture.setIncludedMethods(Collections.singletonList(new XmlInclude("logsSteps")));
		new XmlTest(suite).setXmlClasses(Collections.singletonList(fixture));
		TestListenerAdapter results = NestedRun.run(suite);
		// The original loader is put back so later code in this JVM sees the logo again.
		Thread.currentThread().setContextClassLoader(own);
		Assert.assertEquals(results.getPassedTests().size(), 1);

		PdfReader reader = new PdfReader("target/evidence/logsSteps/logsSteps_PASSED_.pdf");
		String page = PdfTextExtractor.getTextFromPage(reader, 1);
		reader.close();
		Assert.assertTrue(page.contains("Opened the form"), page);
	}

	/**
	 * Scans every *-result.json file and returns the first whose fullName is the fixture method
	 * and whose start is at or after since. Results from older runs are skipped that way. An
	 * AssertionError is thrown when no file matches.
	 */
	private static JSONObject allureResult(String method, long since) throws Exception {
		File[] files = new File(System.getProperty("allure.results.directory")).listFiles((d, n) -> n.endsWith("-result.json"));
		for (File file : files) {
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			if (json.optString("fullName").equals(EvidenceFixture.class.getName() + "." + method) && json.optLong("start") >= since) {
				return json;
			}
		}
		throw new AssertionError("no Allure result for " + method);
	}

	/**
	 * Deletes depth-first, children before the parent, because File.delete removes only empty
	 * directories. For a missing path listFiles gives null and delete simply returns false.
	 */
	private static void deleteTree(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child);
			}
		}
		file.delete();
	}

}
