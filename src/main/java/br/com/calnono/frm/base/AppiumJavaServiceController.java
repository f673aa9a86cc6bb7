package br.com.calnono.frm.base;

import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PropertyHelper;

import io.appium.java_client.service.local.AppiumDriverLocalService;
import io.appium.java_client.service.local.AppiumServiceBuilder;
import io.appium.java_client.service.local.flags.GeneralServerFlag;

import java.io.IOException;
import java.net.ServerSocket;

import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * The Class AppiumJavaServiceController. Used to control embed appium client server.
 */
public class AppiumJavaServiceController {

	/** The service. */
	protected final ThreadLocal<AppiumDriverLocalService> service = new ThreadLocal<AppiumDriverLocalService>();

	/** The builder. */
	protected AppiumServiceBuilder builder;

	/** The capabilities. */
	protected DesiredCapabilities capabilities;

	/** The port. */
	protected int port;

	/** The logger. */
	protected LoggerHelper logger = new LoggerHelper(AppiumJavaServiceController.class);

	/**
	 * Start server.
	 *
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void startServer() throws IOException {
		// Any failure below (bad port, bind error, start error) leaves the port field updated but
		// no running service recorded for this thread.
		logger.debug("Starting server...");
		capabilities = new DesiredCapabilities();
		capabilities.setCapability("noReset", PropertyHelper.getProperty("env.appium.noreset"));

		// Integer.parseInt throws NumberFormatException when the property is missing or not
		// numeric. The stored port is also what checkIfServerIsRunnning probes later.
		port = Integer.parseInt(PropertyHelper.getProperty("env.appium.portnumber"));
		builder = new AppiumServiceBuilder();
		builder.withIPAddress(PropertyHelper.getProperty("env.appium.ipaddress"));
		builder.usingPort(port);
		builder.withCapabilities(capabilities);
		// With session override, a new session replaces an existing one instead of being rejected.
		builder.withArgument(GeneralServerFlag.SESSION_OVERRIDE);
		builder.withArgument(GeneralServerFlag.LOG_LEVEL, "info:debug");
		// The service is held per thread, so stopServer must run on the thread that started it.
		service.set(AppiumDriverLocalService.buildService(builder));

		service.get().start();
		logger.debug("Appium Server is running on Port - " + port);
	}

	/**
	 * Stop server.
	 */
	public void stopServer() {
		logger.debug("Starting server...");
		service.get().stop();
		logger.debug("Server stopped.");
	}

	/**
	 * Verify if a server is running on the configured port, by trying to bind it.
	 *
	 * @return {@link Boolean} if the server is running.
	 */
	public boolean checkIfServerIsRunnning() {
		logger.debug("Checking if server is running");
		boolean isServerRunning = false;
		ServerSocket serverSocket;
		try {
			// Success binding the port means nothing listens there. Any IOException, not only
			// "address in use", counts as running. While port is still 0, this binds an ephemeral
			// port and reports not running.
			serverSocket = new ServerSocket(port);
			serverSocket.close();
		} catch (IOException e) {
			isServerRunning = true;
		} finally {
			serverSocket = null;
		}
		return isServerRunning;
	}

	/**
	 * Gets the port.
	 *
	 * @return the port
	 */
	public int getPort() {
		return port;
	}
}
