/*
 * Starts a local Appium-protocol server (node stubs/appium/server.js) on free ports and runs the
 * mobile fixtures through NestedRun. It then reads the server's /wd/hub/state JSON to check what
 * the fixtures did. The server lives for the whole class, and env.appium.url points at it. Tests
 * that redirect that URL or set host-branch properties restore them in finally blocks, so later
 * tests still reach the server. Session counts and the last session's capabilities show which host
 * branch and which capabilities were used.
 */
package br.com.calnono.frm.mobile;

import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.support.NestedRun;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.testng.Assert;
import org.testng.ITestResult;
import org.testng.TestListenerAdapter;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Android and iOS tests as a user's project runs them, against the Appium stand-in in stubs/appium/.
 */
public class MobileTest {

	/**
	 * Server process, started in start and destroyed in stop.
	 */
	private Process appium;

	private int port;

	private int httpsPort;

	/**
	 * Binding port 0 lets the OS choose a free port; the socket is closed and only the number is
	 * returned for the caller to use.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Process startStandIn(int port, String... more) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("node", "stubs/appium/server.js", "--address", "127.0.0.1", "--port", String.valueOf(port)));
		command.addAll(Arrays.asList(more));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/appium-stand-in.log"))).start();
		// Polls with a TCP connect up to 100 times, 100 ms apart (about 10 s). If the port never
		// opens, the process is destroyed and IllegalStateException is thrown.
		for (int i = 0; i < 100; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		process.destroy();
		throw new IllegalStateException("the Appium stand-in did not start");
	}

	@BeforeClass
	public void start() throws Exception {
		// Two ports on one server process: plain HTTP for most sessions and HTTPS for the Sauce
		// Labs branch.
		port = freePort();
		httpsPort = freePort();
		// a certificate for 127.0.0.1 that this JVM trusts, for the Sauce Labs branch's HTTPS
		File keys = new File("target/stand-in.p12");
		// Deleted first because keytool -genkeypair fails when the alias already exists in the
		// keystore, and its exit code must be 0.
		keys.delete();
		Assert.assertEquals(new ProcessBuilder("keytool", "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
				"-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "changeit")
				.inheritIO().start().waitFor(), 0);
		System.setProperty("javax.net.ssl.trustStore", keys.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		appium = startStandIn(port, "--https-port", String.valueOf(httpsPort), "--pfx", keys.getPath(), "--passphrase", "changeit");
		// Default URL the fixtures read as env.appium.url; tests below override it and then
		// restore this value.
		System.setProperty("env.appium.url", "http://127.0.0.1:" + port + "/wd/hub");
	}

	@AfterClass(alwaysRun = true)
	public void stop() {
		appium.destroy();
	}

	/**
	 * The \A delimiter makes next() return the whole response body; only its "value" object is
	 * returned.
	 */
	private JSONObject state(int port) throws Exception {
		try (InputStream input = new URL("http://127.0.0.1:" + port + "/wd/hub/state").openStream(); Scanner scanner = new Scanner(input, "UTF-8")) {
			return new JSONObject(scanner.useDelimiter("\\A").next()).getJSONObject("value");
		}
	}

	/**
	 * The newest session is the last array entry; with no sessions, index -1 makes getJSONObject
	 * throw.
	 */
	private JSONObject lastSession() throws Exception {
		JSONArray sessions = state(port).getJSONArray("sessions");
		return sessions.getJSONObject(sessions.length() - 1);
	}

	/**
	 * Fails with the first setup or test throwable so its cause surfaces. It then requires exactly
	 * one pass, since each fixture run here has one test.
	 */
	private static void assertPassed(TestListenerAdapter results) {
		for (ITestResult failure : results.getConfigurationFailures()) {
			Assert.fail("setup failed", failure.getThrowable());
		}
		for (ITestResult failure : results.getFailedTests()) {
			Assert.fail("test failed", failure.getThrowable());
		}
		Assert.assertEquals(results.getPassedTests().size(), 1);
	}

	@Test
	public void androidAppIsDrivenThroughThePageObject() throws Exception {
		assertPassed(NestedRun.run(MobileFixture.class));
		JSONObject state = state(port);
		// The only key event recorded on Android is BACK; the iOS test expects RETURN instead.
		Assert.assertEquals(state.getJSONArray("keys").toList().toString(), "[BACK]");
		Assert.assertEquals(state.getJSONArray("taps").getJSONObject(0).getString("on"), "login");
		// the long press is held for the 10 ms the fixture asks
		Assert.assertEquals(state.getJSONArray("taps").getJSONObject(1).getInt("held"), 10);
		JSONArray swipes = state.getJSONArray("swipes");
		// Earlier scrolls add swipes too, so only the last two are pinned below.
		Assert.assertTrue(swipes.length() >= 4);
		// page.swipeScreen(startX, startY, endX, endY) as the fixture passes it, then scroll DOWN
		Assert.assertTrue(swipes.getJSONObject(swipes.length() - 2).similar(new JSONObject("{from: {x: 200, y: 100}, to: {x: 200, y: 700}}")));
		// scroll(DOWN) arrives as a swipe from (10,400) to (10,100).
		Assert.assertTrue(swipes.getJSONObject(swipes.length() - 1).similar(new JSONObject("{from: {x: 10, y: 400}, to: {x: 10, y: 100}}")));
		Assert.assertFalse(state.getBoolean("keyboard"));
		JSONObject capabilities = lastSession().getJSONObject("capabilities");
		// Android sends camel-case noReset and fullReset; the iOS test reads a lowercase noreset
		// key.
		Assert.assertEquals(capabilities.get("noReset"), Boolean.TRUE);
		Assert.assertEquals(capabilities.get("fullReset"), Boolean.FALSE);
	}

	@Test
	public void iosAppIsDrivenThroughThePageObject() throws Exception {
		assertPassed(NestedRun.run(IOSFixture.class));
		JSONObject state = state(port);
		Assert.assertEquals(state.getJSONArray("keys").toList().toString(), "[RETURN]");
		Assert.assertEquals(state.getJSONArray("taps").getJSONObject(0).getString("on"), "login");
		Assert.assertFalse(state.getBoolean("keyboard"));
		JSONObject capabilities = lastSession().getJSONObject("capabilities");
		Assert.assertEquals(capabilities.getString("platformName").toLowerCase(), "ios");
		Assert.assertEquals(capabilities.get("noreset"), Boolean.TRUE);
	}

	/** AWS (no capabilities), Sauce Labs (over HTTPS) and, on Android only, MobileCenter; env.appium.url leads nowhere. */
	@Test
	public void eachHostBranchReachesItsUrl() throws Exception {
		// Each row holds the branch flag first, then key/value pairs to set as system properties.
		// AWS points at the plain port, Sauce Labs at the HTTPS port without a scheme, and
		// MobileCenter at a full URL.
		String[][] branches = {
				{"env.appium.aws", "true", "env.appium.aws.host", "127.0.0.1", "env.appium.aws.portnumber", String.valueOf(port)},
				{"env.appium.saucelabs", "true", "env.appium.saucelabs.user", "sauceuser", "env.appium.saucelabs.accessKey", "key", "env.appium.saucelabs.host", "127.0.0.1:" + httpsPort},
				{"env.appium.mobilecenter", "true", "env.appium.mc.url", "http://127.0.0.1:" + port + "/wd/hub"}};
		for (String[] branch : branches) {
			// MobileCenter runs only with the Android fixture; the other branches run with both
			// the Android and iOS fixtures.
			for (Class<?> fixture : branch[0].endsWith("mobilecenter") ? new Class<?>[] {BranchFixture.class} : new Class<?>[] {BranchFixture.class, IOSBranchFixture.class}) {
				for (int i = 0; i < branch.length; i += 2) {
					System.setProperty(branch[i], branch[i + 1]);
				}
				// Port 1 has no listener, so a passing run proves the branch built its own URL
				// rather than using env.appium.url.
				System.setProperty("env.appium.url", "http://127.0.0.1:1/wd/hub");
				try {
					int sessions = state(port).getJSONArray("sessions").length();
					assertPassed(NestedRun.run(fixture));
					// The HTTPS listener belongs to the same process, so Sauce Labs sessions are
					// counted here too; each run must add exactly one session.
					Assert.assertEquals(state(port).getJSONArray("sessions").length(), sessions + 1, branch[0] + " " + fixture);
					// deviceName is sent on every branch except AWS, and secure is true only for
					// the Sauce Labs HTTPS session.
					Assert.assertEquals(lastSession().getJSONObject("capabilities").has("deviceName"), !branch[0].endsWith("aws"), branch[0] + " " + fixture);
					Assert.assertEquals(lastSession().getBoolean("secure"), branch[0].endsWith("saucelabs"), branch[0] + " " + fixture);
				} finally {
					// Clears every key in the row even when the run failed, then restores the
					// default URL.
					for (int i = 0; i < branch.length; i += 2) {
						System.clearProperty(branch[i]);
					}
					System.setProperty("env.appium.url", "http://127.0.0.1:" + port + "/wd/hub");
				}
			}
		}
	}

	/** The fixture ends its session itself, so the teardown's quit fails: the server still stops. */
	@Test
	public void embeddedServiceStartsAndStopsTheServer() throws Exception {
		// The embedded-service path: the library is given server.js through APPIUM_BINARY_PATH and
		// a fresh port through env.appium.portnumber.
		int embedded = freePort();
		System.setProperty("APPIUM_BINARY_PATH", new File("stubs/appium/server.js").getAbsolutePath());
		System.setProperty("env.appium.embeddedservice", "true");
		System.setProperty("env.appium.portnumber", String.valueOf(embedded));
		System.setProperty("env.appium.url", "http://127.0.0.1:" + embedded + "/wd/hub");
		// Makes the fixture DELETE its own session, so the teardown's quit fails.
		BranchFixture.endSession = true;
		try {
			assertPassed(NestedRun.run(BranchFixture.class));
			// The id prefix shows the session came from the embedded server.js.
			Assert.assertTrue(BranchFixture.sessionId.startsWith("stand-in-"));
			// Binding the port succeeds only if the embedded server stopped despite the failed
			// quit.
			try (ServerSocket free = new ServerSocket(embedded)) {
				Assert.assertEquals(free.getLocalPort(), embedded);
			}
		} finally {
			BranchFixture.endSession = false;
			System.clearProperty("env.appium.embeddedservice");
			System.clearProperty("env.appium.portnumber");
			System.setProperty("env.appium.url", "http://127.0.0.1:" + port + "/wd/hub");
		}
	}

	@Test
	public void noServerListeningFailsTheSetup() throws Exception {
		// A port just released by freePort has no listener, so creating the session fails during
		// setup.
		System.setProperty("env.appium.url", "http://127.0.0.1:" + freePort() + "/wd/hub");
		try {
			TestListenerAdapter results = NestedRun.run(BranchFixture.class);
			Assert.assertEquals(results.getPassedTests().size(), 0);
			// The first configuration failure must carry a GenericException as its cause.
			Throwable cause = results.getConfigurationFailures().get(0).getThrowable();
			Assert.assertTrue(cause.getCause() instanceof GenericException, String.valueOf(cause));
		} finally {
			System.setProperty("env.appium.url", "http://127.0.0.1:" + port + "/wd/hub");
		}
	}

}
