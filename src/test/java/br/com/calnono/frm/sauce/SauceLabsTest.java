/*
 * Starts chromedriver and a node Sauce Labs server on free ports, points the Sauce REST client and
 * env.web.saucelabs.port at that server, and runs SauceFixture through NestedRun. The server's log
 * ties each test name to a session id. job reads that id from the log and fetches the job's REST
 * record, so tests can check build naming and pass/fail marking. start must run before any test,
 * and stop destroys both processes.
 */
package br.com.calnono.frm.sauce;

import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.support.NestedRun;
import br.com.calnono.frm.utils.CryptoHelper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.testng.Assert;
import org.testng.TestListenerAdapter;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Web tests on Sauce Labs against the stand-in in stubs/saucelabs/, which hands the sessions to a
 * local chromedriver.
 */
public class SauceLabsTest {

	private Process chromedriver;

	private Process sauce;

	private int saucePort;

	/**
	 * Written by the node server; job parses its "-> session <id> name [<test>]" lines.
	 */
	private final File log = new File("target/saucelabs-stand-in.log");

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public void start() throws Exception {
		int chromedriverPort = freePort();
		saucePort = freePort();
		new File("target").mkdirs();
		// Started first, since the node server is given this chromedriver's URL to forward
		// sessions to.
		chromedriver = new ProcessBuilder("/usr/bin/chromedriver", "--port=" + chromedriverPort).start();
		sauce = new ProcessBuilder("node", "stubs/saucelabs/sauce-stub.js", "--port", String.valueOf(saucePort),
				"--chromedriver", "http://127.0.0.1:" + chromedriverPort).redirectErrorStream(true)
				.redirectOutput(log).start();
		System.setProperty("saucerest-java.base_url", "http://127.0.0.1:" + saucePort + "/");
		System.setProperty("env.web.saucelabs.port", String.valueOf(saucePort));
		// Waits up to about 10 s per port (100 tries, 100 ms apart). If a port never answers,
		// start returns anyway and the tests fail later.
		for (int port : new int[] { chromedriverPort, saucePort }) {
			for (int i = 0; i < 100 && !answers(port); i++) {
				Thread.sleep(100);
			}
		}
	}

	private static boolean answers(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@AfterClass(alwaysRun = true)
	public void stop() {
		sauce.destroy();
		chromedriver.destroy();
	}

	/** GET of a REST path of the stand-in, as JSON. */
	private JSONObject get(String path) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + saucePort + "/rest/v1/tester/" + path).openConnection();
		try (InputStream input = connection.getInputStream(); Scanner scanner = new Scanner(input, "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next());
		}
	}

	/** The job the stand-in holds for the last session it printed under this test name. */
	private JSONObject job(String name) throws Exception {
		// Keeps the last match, so a name run in several tests resolves to its newest session.
		Matcher last = null;
		for (String line : Files.readAllLines(log.toPath())) {
			Matcher matcher = Pattern.compile("-> session (\\w+) name \\[" + name + "\\]").matcher(line);
			if (matcher.find()) {
				last = matcher;
			}
		}
		Assert.assertNotNull(last, "no session named " + name);
		// group(1) is the session id, which also serves as the job id in the REST path.
		return get("jobs/" + last.group(1));
	}

	@Test
	public void jobsRunUnderTheTestNameAndBuildAndAreMarked() throws Exception {
		TestListenerAdapter results = NestedRun.run(SauceFixture.class);
		Assert.assertEquals(results.getPassedTests().size(), 1);
		Assert.assertEquals(results.getFailedTests().size(), 1);
		JSONObject passed = job("greetsOnSauce");
		// The build must be nightly_AUT_, then eight digits, six digits, and eight lowercase hex
		// digits.
		Assert.assertTrue(passed.getString("build").matches("nightly_AUT_\\d{8}_\\d{6}_[0-9a-f]{8}"), passed.toString());
		Assert.assertTrue(passed.getBoolean("passed"));
		JSONArray jobs = get("builds/" + passed.getString("build")).getJSONArray("jobs");
		// The build lists the passed test's job first.
		Assert.assertEquals(jobs.getJSONObject(0).getString("id"), passed.getString("id"));
		Assert.assertFalse(job("failsOnSauce").getBoolean("passed"));
	}

	@Test
	public void urlIsTakenAsWritten() throws Exception {
		// host cannot resolve, so a passing run shows the url was used as written and host was
		// ignored.
		System.setProperty("env.web.saucelabs.url", "http://127.0.0.1:" + saucePort + "/wd/hub");
		System.setProperty("env.web.saucelabs.host", "nowhere.invalid");
		try {
			TestListenerAdapter results = NestedRun.run(SauceFixture.class);
			Assert.assertEquals(results.getPassedTests().size(), 1);
			Assert.assertTrue(job("greetsOnSauce").getBoolean("passed"));
		} finally {
			System.clearProperty("env.web.saucelabs.url");
			System.clearProperty("env.web.saucelabs.host");
		}
	}

	@Test
	public void credentialsRoundTripOnlyWithTheirKey() throws Exception {
		// Round-trips text with the configured key. Decrypting with another key must either throw
		// BadPaddingException, which maps to null, or yield different text.
		String key = PropertyHelper.getProperty("env.crypto.key");
		Assert.assertEquals(CryptoHelper.decrypt(CryptoHelper.encrypt("tester:secret", key), key), "tester:secret");
		Assert.assertEquals(CryptoHelper.decrypt(CryptoHelper.encrypt("", key), key), "");
		String encrypted = CryptoHelper.encrypt("tester:secret", key);
		String other;
		try {
			other = CryptoHelper.decrypt(encrypted, "ANOTHER_KEY_16B_");
		} catch (javax.crypto.BadPaddingException e) {
			other = null;
		}
		Assert.assertNotEquals(other, "tester:secret");
	}

}
