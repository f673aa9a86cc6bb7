package br.com.calnono.frm.web;

import br.com.calnono.frm.support.NestedRun;

import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.annotations.Test;

public class WebTest {

	@Test
	public void testBaseStartDrivesThePage() throws Exception {
		TestListenerAdapter results = NestedRun.run(WebFormFixture.class);
		Assert.assertEquals(results.getFailedTests().size() + results.getSkippedTests().size(), 0, String.valueOf(results.getFailedTests()));
		Assert.assertEquals(results.getPassedTests().size(), 1);
	}

}
