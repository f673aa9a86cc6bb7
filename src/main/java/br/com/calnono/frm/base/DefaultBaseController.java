package br.com.calnono.frm.base;

import br.com.calnono.frm.bdd.Gherkin;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.exceptions.GherkinDuplicateStepException;
import br.com.calnono.frm.exceptions.GherkinInitializedException;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.helpers.QueryHelper;
import br.com.calnono.frm.helpers.ThreadHelper;
import br.com.calnono.frm.utils.CryptoHelper;
import br.com.calnono.frm.utils.Globals;
import br.com.calnono.frm.utils.Utils;

import com.saucelabs.saucerest.SauceREST;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONObject;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * The Abstract Class DefaultBaseController.
 * 
 * Used to control the mobile client, like start/close sessions, create pages, etc.
 *
 * @param <T>
 *            the generic type
 */
@SuppressWarnings("unchecked")
public abstract class DefaultBaseController<T extends RemoteWebDriver> {

	/** The object lock. */
	private static final Object objectLock = new Object();

	/** The service controller. */
	private AppiumJavaServiceController serviceController;

	/** The instance. */
	private static final ThreadLocal<DefaultBaseController> instance = new ThreadLocal<>();

	/** The sauce rest. */
	protected SauceREST sauceRest;

	/** The is sauce labs running. */
	protected boolean isSauceLabsRunning = false;

	/** The pages. */
	protected final ThreadLocal<HashMap<Class, PageBase>> pages = new ThreadLocal<>();

	/** The logger. */
	protected static LoggerHelper logger = new LoggerHelper(DefaultBaseController.class);

	/**
	 * Gets the driver.
	 *
	 * @return the driver
	 * @throws GenericException
	 *             the generic exception
	 */
	public abstract T getDriver() throws GenericException;

	/**
	 * Setup.
	 *
	 * @throws GenericException
	 *             the generic exception
	 */
	public abstract void setup() throws GenericException;

	/**
	 * Tear down.
	 *
	 * @throws GenericException
	 *             the generic exception
	 */
	public abstract void tearDown() throws GenericException;

	/**
	 * Gets the capabilities.
	 *
	 * @return the capabilities
	 * @throws GenericException
	 *             the generic exception
	 */
	public abstract DesiredCapabilities getCapabilities() throws GenericException;

	/**
	 * Default ctor. Initializes the page cache and registers the instance for the current thread.
	 */
	public DefaultBaseController() {
		// The lock serialises construction across threads. The duplicate check is per thread,
		// because instance is a ThreadLocal: one controller per thread.
		synchronized (objectLock) {
			long threadId = ThreadHelper.getThreadId();
			logger.debug("DefaultBaseController constructor start for thread id[" + threadId + "]");
			if (instance.get() != null) {
				throw new IllegalStateException("DefaultBaseController was already initialized.");
			}
			// The helper object is not kept, so whatever it needs from this controller happens in
			// its own constructor.
			new QueryHelper(this);
			pages.set(new HashMap<>());
			// Registration comes last. If anything above throws, the thread stays uninitialised
			// and construction can be retried.
			instance.set(this);
			logger.debug("DefaultBaseController constructor end for thread id[" + threadId + "]");
		}
	}

	/**
	 * Gets the single instance of DefaultBaseController.
	 *
	 * @return single instance of DefaultBaseController
	 */
	public static DefaultBaseController getInstance() {
		return instance.get();
	}

	/**
	 * Initialize controller invoked by test cases.
	 *
	 * @param clazz
	 *            the clazz
	 * @throws InstantiationException
	 *             the instantiation exception
	 * @throws IllegalAccessException
	 *             the illegal access exception
	 * @throws GherkinDuplicateStepException
	 *             the gherkin duplicate step exception
	 * @throws GherkinDuplicateScenarioException
	 *             the gherkin duplicate scenario exception
	 * @throws GherkinInitializedException
	 *             the gherkin initialized exception
	 */
	public static void initializeController(Class<? extends DefaultBaseController> clazz) throws InstantiationException, IllegalAccessException, GherkinDuplicateStepException, GherkinDuplicateScenarioException, GherkinInitializedException {
		logger.debug("DefaultBaseController initialization started.");
		// Only the first call on a thread creates a controller and registers Gherkin. Later calls,
		// even with another class, do nothing. The class needs an accessible no-arg constructor.
		if (instance.get() == null) {
			// The result is discarded because the constructor registers itself in instance.
			clazz.newInstance();
			Gherkin.createOrInstance(clazz);
		}
		logger.debug("DefaultBaseController initialization finished.");
	}

	/**
	 * Checks if is sauce labs running.
	 *
	 * @return true, if is sauce labs running
	 */
	public boolean isSauceLabsRunning() {
		return isSauceLabsRunning;
	}

	/**
	 * Start server.
	 *
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void startServer() throws IOException {
		logger.debug("DefaultBaseController server starting if env.appium.embeddedservice is true.");
		// When the property is false, nothing is started and a server is expected to be running
		// already.
		if (PropertyHelper.getBooleanProperty("env.appium.embeddedservice")) {
			// One service controller is kept and reused so stopServer probes the same port
			// startServer used.
			if (serviceController == null) {
				serviceController = new AppiumJavaServiceController();
			}
			// A start is skipped when the port is already bound, by this process or any other.
			if (!serviceController.checkIfServerIsRunnning()) {
				serviceController.startServer();
			}
		}
		logger.debug("DefaultBaseController server started if env.appium.embeddedservice is true.");
	}

	/**
	 * Stop server.
	 *
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void stopServer() throws IOException {
		logger.debug("DefaultBaseController server starting if env.appium.embeddedservice is true.");
		if (PropertyHelper.getBooleanProperty("env.appium.embeddedservice")) {
			if (serviceController != null) {
				// A stop is attempted only when the port is bound. A port bound by another process
				// still leads to stopServer here.
				if (serviceController.checkIfServerIsRunnning()) {
					serviceController.stopServer();
				}
			}
		}
		logger.debug("DefaultBaseController server started if env.appium.embeddedservice is true.");
	}

	/**
	 * Sleep.
	 *
	 * @param seconds
	 *            the seconds
	 */
	public void sleep(int seconds) {
		try {
			// Seconds become milliseconds in int arithmetic, e.g. 5 becomes 5000. A negative value
			// makes Thread.sleep throw IllegalArgumentException. That, or an interrupt, ends up as
			// InternalError.
			Thread.sleep(seconds * 1000);
		} catch (Exception e) {
			throw new InternalError("Error on sleep of " + seconds + " seconds.");
		}
	}

	/**
	 * Gets the page.
	 *
	 * @param <X>
	 *            the generic type
	 * @param clazz
	 *            the clazz
	 * @return the page
	 */
	public static <X extends PageBase> X getPage_(Class<X> clazz) {
		logger.debug("Get page of " + clazz.toString());
		// Throws NullPointerException when no controller is registered on the calling thread.
		return (X) instance.get().getPage(clazz);
	}

	/**
	 * Gets the page.
	 *
	 * @param <X>
	 *            the generic type
	 * @param clazz
	 *            the clazz
	 * @return the page
	 */
	public <X extends PageBase> X getPage(Class<X> clazz) {
		logger.debug("Get page of " + clazz.toString());
		try {
			X page;
			// Each thread has one page per class, and it is reused until clearPages runs. Any
			// reflection failure, such as no accessible no-arg constructor, is rethrown as
			// UnsupportedOperationException.
			if (pages.get().containsKey(clazz)) {
				page = (X) pages.get().get(clazz);
			} else {
				page = clazz.newInstance();
				// The page's controller is a ThreadLocal, so the binding is visible only on this
				// thread.
				page.baseController.set(this);
				pages.get().put(clazz, page);
			}
			return page;
		} catch (Exception e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * Clear page cache.
	 */
	public static void clearPageCache() {
		logger.debug("Clearing page cache");
		if (isControllerInitialized()) {
			if (instance.get().pages != null) {
				instance.get().clearPages();
			}
		}
		logger.debug("Page cache clear");
	}

	/**
	 * Checks if is controller initialized.
	 *
	 * @return true, if is controller initialized
	 */
	public static boolean isControllerInitialized() {
		logger.debug("Checking if is controller initialized");
		return instance.get() != null;
	}

	/**
	 * Gets the driver.
	 *
	 * @return the driver
	 * @throws GenericException
	 *             the generic exception
	 */
	public static RemoteWebDriver getDriver_() throws GenericException {
		logger.debug("Getting driver");
		return instance.get().getDriver();
	}

	/**
	 * Setup.
	 *
	 * @throws GenericException
	 *             the generic exception
	 */
	public static void setup_() throws GenericException {
		logger.debug("Setting up static controller");
		// The cache is cleared before setup, so no page created before setup is returned after it.
		DefaultBaseController.clearPageCache();
		instance.get().setup();
	}

	/**
	 * Tear down.
	 *
	 * @throws GenericException
	 *             the generic exception
	 */
	public static void tearDown_() throws GenericException {
		logger.debug("Cleanning up static controller");
		// If tearDown throws, the page and Gherkin method caches are left as they were.
		instance.get().tearDown();
		clearPageCache();
		Gherkin.clearMethodCache();
	}

	/**
	 * Clear pages.
	 */
	protected void clearPages() {
		// The old map is emptied as well as replaced, so anyone still holding it sees no pages.
		pages.get().clear();
		pages.remove();
		pages.set(new HashMap<>());
	}

	/**
	 * Start sauce labs session.
	 *
	 * @param user
	 *            the user
	 * @param accessKey
	 *            the access key
	 * @param dataCenter
	 *            the data center
	 * @param url
	 *            the url
	 * @param isEncrypted
	 *            the is encrypted
	 * @throws InvalidKeyException
	 *             the invalid key exception
	 * @throws NoSuchAlgorithmException
	 *             the no such algorithm exception
	 * @throws NoSuchPaddingException
	 *             the no such padding exception
	 * @throws IllegalBlockSizeException
	 *             the illegal block size exception
	 * @throws BadPaddingException
	 *             the bad padding exception
	 * @throws NoSuchProviderException
	 *             the no such provider exception
	 * @throws InvalidAlgorithmParameterException
	 *             the invalid algorithm parameter exception
	 */
	public void startSauceLabsSession(String user, String accessKey, String dataCenter, String url, boolean isEncrypted) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, NoSuchProviderException, InvalidAlgorithmParameterException {
		// The client is built once. Later calls reuse it with the first credentials and data
		// centre and ignore new ones.
		if (sauceRest == null) {
			if (isEncrypted) {
				// User and access key are decrypted with the same key as the URL below. Decryption
				// errors here propagate to the caller.
				sauceRest = new SauceREST(CryptoHelper.decrypt(user, Globals.ENCRYPTION_KEY), CryptoHelper.decrypt(accessKey, Globals.ENCRYPTION_KEY), dataCenter);
			} else {
				sauceRest = new SauceREST(user, accessKey, dataCenter);
			}
		}
		try {
			// Errors from URL decryption, URL parsing, the connection or the build lookup are only
			// logged. URL_BUILD then keeps its previous value.
			sauceRest.openConnection(new URL(isEncrypted ? CryptoHelper.decrypt(url, Globals.ENCRYPTION_KEY) : url));
			JSONObject sauceBuild = Utils.waitLoadJsonSauce(sauceRest);
			// The build link is the app server plus "builds/" plus the build id from the returned
			// JSON.
			Globals.SauceLabs.URL_BUILD.set(sauceRest.getAppServer() + "builds/" + sauceBuild.get("id").toString());
		} catch (Exception e) {
			logger.error("Error when trying to open a connection with saucelabs", e);
		}
	}

	/**
	 * Pass sauce labs job.
	 *
	 * @throws GenericException
	 *             the generic exception
	 */
	public void passSauceLabsJob() throws GenericException {
		// getDriver is called again for the session id. A null session id throws inside the try
		// and is only logged.
		if (sauceRest != null && getDriver() != null) {
			String sessionId = null;
			try {
				sessionId = getDriver().getSessionId().toString();
				logger.debug("Trying to update status [passed] for test on saucelabs with session id [" + sessionId + "]");
				sauceRest.jobPassed(sessionId);
			} catch (Exception e) {
				logger.error("Error trying to update status [passed] for test on saucelabs with session id [" + sessionId + "]", e);
			}
		} else {
			logger.debug("Sauce Rest or Driver was not propery initiated");
		}
	}

	/**
	 * Fail sauce labs job.
	 *
	 * @throws GenericException
	 *             the generic exception
	 */
	public void failSauceLabsJob() throws GenericException {
		if (sauceRest != null && getDriver() != null) {
			String sessionId = null;
			try {
				sessionId = getDriver().getSessionId().toString();
				logger.debug("Trying to update status [failed] for test on saucelabs with session id [" + sessionId + "]");
				sauceRest.jobFailed(sessionId);
			} catch (Exception e) {
				logger.error("Error trying to update status [failed] for test on saucelabs with session id [" + sessionId + "]", e);
			}
		} else {
			logger.debug("Sauce Rest or Driver was not propery initiated");
		}
	}

	/**
	 * Close sauce labs session.
	 */
	public void closeSauceLabsSession() {
		// Only the reference is dropped. The next startSauceLabsSession builds a new client.
		if (sauceRest != null) {
			sauceRest = null;
		}
	}

}
