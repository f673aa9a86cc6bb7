/*
 * Creates and owns one Selenium RemoteWebDriver per thread for web tests, configured entirely from
 * framework properties. setup is the entry point: it may set a driver system property, then either
 * hands off to prepareSauceLabs or builds a driver from getCapabilities and any options given to
 * addOptions, and finally applies timeouts, maximizing and the start page. prepareSauceLabs
 * resolves credentials, host, port, tunnels and a build name from environment variables or
 * properties, records them in Globals.SauceLabs and passes the assembled URL to setNewDriver.
 * Capabilities come from every property prefixed env.web.capability. and are cached until a reload
 * is requested. tearDown quits and drops the calling thread's driver.
 */
package br.com.calnono.frm.controllers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.exceptions.GenericException;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.utils.CryptoHelper;
import br.com.calnono.frm.utils.Globals;
import br.com.calnono.frm.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.openqa.selenium.Capabilities;
import org.openqa.selenium.MutableCapabilities;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.remote.RemoteWebDriver;

import static br.com.calnono.frm.helpers.PropertyHelper.containsProperty;
import static br.com.calnono.frm.helpers.PropertyHelper.getProperty;
import static br.com.calnono.frm.helpers.PropertyHelper.getPropertyNames;
import static br.com.calnono.frm.utils.LoggerUtils.getMessage;

public class WebController extends DefaultBaseController<RemoteWebDriver> {

    /**
     * Each test thread keeps its own driver here, so getDriver returns null on a thread that has
     * not run setup or has already run tearDown.
     */
    protected final ThreadLocal<RemoteWebDriver> driver = new ThreadLocal<>();
    /**
     * Cache written by getCapabilities; unlike driver it is one object shared by all threads, and
     * it is replaced whenever getCapabilities(true) runs, as prepareSauceLabs does.
     */
    protected DesiredCapabilities capabilities;
    /**
     * Set only through addOptions; once non-null it changes which constructor setup and
     * setNewDriver use for every later driver.
     */
    protected MutableCapabilities options;

    public WebController() {
        super();
        logger.debug(getMessage("WebController initialized."));
    }

    /**
     * Steps run in a fixed order because timeouts, maximizing and navigation all need the driver
     * created first; any exception along the way, such as a non-numeric timeout, is logged and
     * rethrown wrapped in GenericException.
     */
    @Override
    public synchronized void setup() throws GenericException {

        logger.debug(getMessage("Starting setup of Web Controller."));

        try {

            // An empty url selects the reflective driver-class path below instead of a
            // RemoteWebDriver pointed at a URL.
            String url = "";

            if (containsProperty("env.web.driver.url") && !getProperty("env.web.driver.url").isEmpty()) {
                url = getProperty("env.web.driver.url");
            }

            if (containsProperty("env.web.driver.property") && containsProperty("env.web.driver.path") && // Checks if property of driver web has been set
                    !getProperty("env.web.driver.property").isEmpty() && !getProperty("env.web.driver.path").isEmpty())
                System.setProperty(getProperty("env.web.driver.property"), getProperty("env.web.driver.path"));
            else {
                // Neither missing value stops setup; they are only logged, and the driver binary
                // must then be found through the system environment.
                if (!containsProperty("env.web.driver.property") || getProperty("env.web.driver.property").isEmpty())
                    logger.debug("Property [env.web.driver.property] is empty or null, check if system environment variable is property configured.", false);
                if (!containsProperty("env.web.driver.path") || getProperty("env.web.driver.path").isEmpty())
                    logger.debug("Property [env.web.driver.path] is empty or null, check if system environment variable is property configured.", false);
            }

            // Only the exact string "true" enables Sauce Labs; any other value falls through to
            // the local or remote path.
            if (containsProperty("env.web.saucelabs") && getProperty("env.web.saucelabs").equals("true"))
                prepareSauceLabs();
            else {
                // Without options, a configured URL gives a RemoteWebDriver against it; otherwise
                // the class named in env.web.driver.class is created through its constructor that
                // takes Capabilities.
                if (options == null) {
                    if (!url.isEmpty())
                        driver.set(new RemoteWebDriver(new URL(url), getCapabilities()));
                    else driver.set((RemoteWebDriver) Class.forName(getProperty("env.web.driver.class")).getDeclaredConstructor(Capabilities.class).newInstance(getCapabilities()));
                } else {
                    // With options, the constructor is looked up by the options object's exact
                    // runtime class, so the driver class must declare one with that parameter
                    // type; property capabilities are merged in only when some env.web.capability.
                    // property exists, and the url property is not used here.
                    if (hasCapabilities())
                        driver.set((RemoteWebDriver) Class.forName(getProperty("env.web.driver.class")).getDeclaredConstructor(options.getClass()).newInstance(options.merge(getCapabilities())));
                    else driver.set((RemoteWebDriver) Class.forName(getProperty("env.web.driver.class")).getDeclaredConstructor(options.getClass()).newInstance(options));
                }
            }

            // Timeout values are whole seconds read with Integer.parseInt.
            if (containsProperty("env.timeout.implicitwait"))
                driver.get().manage().timeouts().implicitlyWait(Integer.parseInt(getProperty("env.timeout.implicitwait")), TimeUnit.SECONDS);

            if (containsProperty("env.timeout.pageload")) {
                // The presence of env.timeout.pageload gates both cases, but in Sauce Labs mode
                // the value is read from env.timeout.pageload.saucelabs instead.
                if (containsProperty("env.web.saucelabs") && getProperty("env.web.saucelabs").equals("true"))
                    driver.get().manage().timeouts().pageLoadTimeout(Integer.parseInt(getProperty("env.timeout.pageload.saucelabs")), TimeUnit.SECONDS);
                else driver.get().manage().timeouts().pageLoadTimeout(Integer.parseInt(getProperty("env.timeout.pageload")), TimeUnit.SECONDS);
            }

            if (containsProperty("env.timeout.script"))
                driver.get().manage().timeouts().setScriptTimeout(Integer.parseInt(getProperty("env.timeout.script")), TimeUnit.SECONDS);

            // Only the exact value "true" maximizes the window.
            if (PropertyHelper.getProperty("env.web.maximizeonstart").equals("true"))
                this.driver.get().manage().window().maximize();

            // A non-empty env.web.url is opened as soon as the driver is configured, so tests
            // start on that page; an empty value skips navigation.
            if (!PropertyHelper.getProperty("env.web.url").equals(""))
                this.getDriver_().get(PropertyHelper.getProperty("env.web.url"));

            logger.debug(getMessage("Setup of Web Controller terminated."));
        } catch (Exception e) {
            logger.error(getMessage("Error on controller setup."), e);
            throw new GenericException(e);
        }
    }

    /**
     * Reports the flag that prepareSauceLabs sets after it creates a driver; nothing in this class
     * resets it, including tearDown.
     */
    @Override
    public boolean isSauceLabsRunning() {
        return isSauceLabsRunning;
    }

    /**
     * Each connection setting is taken from an environment variable first, then from a property,
     * and otherwise an error is logged and the value stays empty; the user name and access key are
     * kept encrypted with Globals.ENCRYPTION_KEY and decrypted only to build the URL.
     */
    public void prepareSauceLabs() throws GenericException, MalformedURLException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, NoSuchProviderException, InvalidAlgorithmParameterException {

        String url = "";
        String host = "";
        String port = "";
        // Starting both as ciphertext keeps user and key in one form, since every later read
        // decrypts them.
        String user = CryptoHelper.encrypt("",Globals.ENCRYPTION_KEY);
        String key = CryptoHelper.encrypt("",Globals.ENCRYPTION_KEY);
        String tunnelId = "";
        String parentTunnel = "";
        String data_center = "";
        // The scenario name wins over the test method name; an empty result leaves the name
        // capability untouched.
        String testId = (Globals.getScenarioName() != null && !Globals.getScenarioName().isEmpty() ? Globals.getScenarioName() : (Globals.getTestMethodName() != null && !Globals.getTestMethodName().isEmpty() ? Globals.getTestMethodName() : ""));

        // Reloading also makes this object the cached field, so the tunnel, name and build changes
        // below are what the later getCapabilities() call in setNewDriver returns.
        DesiredCapabilities capabilities = getCapabilities(true);

        logger.debug("Checking variable [SAUCE_USERNAME] with value [" + System.getenv("SAUCE_USERNAME") + "]");
        // SAUCE_USERNAME overrides the property; when both are missing, the encrypted empty
        // default stays and the run continues.
        if (System.getenv("SAUCE_USERNAME") != null && !System.getenv("SAUCE_USERNAME").isEmpty())
            user = CryptoHelper.encrypt(System.getenv("SAUCE_USERNAME"), Globals.ENCRYPTION_KEY);
        else if (!containsProperty("env.web.saucelabs.user")) {
            logger.error("Missing property [env.web.saucelabs.user]", false, true);
        } else user = CryptoHelper.encrypt(getProperty("env.web.saucelabs.user"), Globals.ENCRYPTION_KEY);

        Globals.SauceLabs.USER = user;

        logger.debug("Checking variable [SAUCE_ACCESS_KEY]");
        if (System.getenv("SAUCE_ACCESS_KEY") != null && !System.getenv("SAUCE_ACCESS_KEY").isEmpty())
            key = CryptoHelper.encrypt(System.getenv("SAUCE_ACCESS_KEY"), Globals.ENCRYPTION_KEY);
        else if (!containsProperty("env.web.saucelabs.accessKey"))
            logger.error("Missing property [env.web.saucelabs.accessKey]", false, true);
        else
            key = CryptoHelper.encrypt(getProperty("env.web.saucelabs.accessKey"), Globals.ENCRYPTION_KEY);

        Globals.SauceLabs.KEY = key;

        logger.debug("Checking variable [SELENIUM_HOST] with value [" + System.getenv("SELENIUM_HOST") + "]");
        // Host and port follow the same precedence as the credentials and are kept as plain
        // strings for concatenation into the URL.
        if (System.getenv("SELENIUM_HOST") != null && !System.getenv("SELENIUM_HOST").isEmpty())
            host = System.getenv("SELENIUM_HOST");
        else if (!containsProperty("env.web.saucelabs.host"))
            logger.error("Missing property [env.web.saucelabs.host]", false, true);
        else
            host = getProperty("env.web.saucelabs.host");

        Globals.SauceLabs.HOST = host;

        logger.debug("Checking variable [SELENIUM_PORT] with value [" + System.getenv("SELENIUM_PORT") + "]");
        if (System.getenv("SELENIUM_PORT") != null && !System.getenv("SELENIUM_PORT").isEmpty())
            port = System.getenv("SELENIUM_PORT");
        else if (!containsProperty("env.web.saucelabs.port"))
            logger.error("Missing property [env.web.saucelabs.port]", false, true);
        else
            port = getProperty("env.web.saucelabs.port");

        Globals.SauceLabs.PORT = port;

        logger.debug("Checking variable [TUNNEL_ID] with value [" + System.getenv("TUNNEL_ID") + "]");
        // The tunnel id has no property fallback and logs no error: it comes from TUNNEL_ID or an
        // existing tunnelIdentifier capability, or stays empty.
        if (System.getenv("TUNNEL_ID") != null && !System.getenv("TUNNEL_ID").isEmpty()) {
            tunnelId = System.getenv("TUNNEL_ID");
        } else if (capabilities.getCapability("tunnelIdentifier") != null && !capabilities.getCapability("tunnelIdentifier").toString().isEmpty())
            tunnelId = capabilities.getCapability("tunnelIdentifier").toString();

        Globals.SauceLabs.TUNNEL_ID = tunnelId;

        logger.debug("Checking variable [PARENT_TUNNEL] with value [" + System.getenv("PARENT_TUNNEL") + "]");
        // The environment variable wins over the parentTunnel capability.
        if (System.getenv("PARENT_TUNNEL") != null && !System.getenv("PARENT_TUNNEL").isEmpty()) {
            parentTunnel = System.getenv("PARENT_TUNNEL");
        } else if (capabilities.getCapability("parentTunnel") != null && !capabilities.getCapability("parentTunnel").toString().isEmpty())
            parentTunnel = capabilities.getCapability("parentTunnel").toString();

        Globals.SauceLabs.PARENT_TUNNEL = parentTunnel;

        // Only a non-empty id is written back; when it came from the capability itself this
        // rewrites the same value, though the debug line still reports a change.
        if (tunnelId != null && !tunnelId.isEmpty()) {

            if (capabilities.getCapability("tunnelIdentifier") != null && !capabilities.getCapability("tunnelIdentifier").toString().isEmpty())
                logger.debug("Changing capability [tunnelIdentifier] from properties file [" + capabilities.getCapability("tunnelIdentifier") + "] to value from system variable + [" + tunnelId + "]");

            capabilities.setCapability("tunnelIdentifier", tunnelId);
        }

        if (parentTunnel != null && !parentTunnel.isEmpty()) {

            if (capabilities.getCapability("parentTunnel") != null && !capabilities.getCapability("parentTunnel").toString().isEmpty())
                logger.debug("Changing capability [parentTunnel] from properties file [" + capabilities.getCapability("parentTunnel") + "] to value from system variable + [" + parentTunnel + "]");

            capabilities.setCapability("parentTunnel", parentTunnel);
        }

        // The test's own name replaces any name capability from the properties.
        if (testId != null && !testId.isEmpty()) {
            if (capabilities.getCapability("name") != null && !capabilities.getCapability("name").toString().isEmpty())
                logger.debug("Changing capability [name] from properties file [" + capabilities.getCapability("name") + "] to value from test + [" + testId + "]");

            capabilities.setCapability("name", testId);
        }

        // The result has the form <build>_AUT_<yyyyMMdd_HHmmss_><shortUUID>, which makes each
        // run's build name distinct; with no build capability it starts at _AUT_.
        String build = (capabilities.getCapability("build") != null ? capabilities.getCapability("build") : "") + "_AUT_" + Utils.getDateFormatted("yyyyMMdd_HHmmss_") + Utils.shortUUID();

        if (capabilities.getCapability("build") != null && !capabilities.getCapability("build").toString().isEmpty())
            logger.debug("Changing capability [build] from properties file [" + capabilities.getCapability("build") + "] to value from test + [" + build + "]");

        capabilities.setCapability("build", build);

        // The cast holds because the build capability was just set to a String.
        Globals.SauceLabs.BUILD.set((String) capabilities.getCapability("build"));

        logger.debug("Checking sauce datacenter property [env.web.saucelabs.datacenter]");
        // The data center is read only from a property, with no environment variable, and is
        // stored in Globals but not used in the URL.
        if (!containsProperty("env.web.saucelabs.datacenter"))
            logger.error("Missing property [env.web.saucelabs.datacenter]", false, true);
        else
            data_center = getProperty("env.web.saucelabs.datacenter");

        Globals.SauceLabs.DATA_CENTER = data_center;

        boolean isEncryptedURL = false;

        if (!host.isEmpty() && !port.isEmpty() && !CryptoHelper.decrypt(user, Globals.ENCRYPTION_KEY).isEmpty() && !CryptoHelper.decrypt(key, Globals.ENCRYPTION_KEY).isEmpty() && !tunnelId.isEmpty() && !parentTunnel.isEmpty()) {
            isEncryptedURL = true;
            url = CryptoHelper.encrypt("http://" + CryptoHelper.decrypt(user, Globals.ENCRYPTION_KEY) + ":" + CryptoHelper.decrypt(key, Globals.ENCRYPTION_KEY) + "@" + host + ":" + port + "/wd/hub", Globals.ENCRYPTION_KEY);
            logger.debug("Url for connecting with SauceLabs [" + url + "]");
            setNewDriver(url, isEncryptedURL);
        } else {

            // A plain env.web.saucelabs.url is used unencrypted as given; without it the URL is
            // rebuilt from properties alone, so values that came from environment variables are
            // replaced.
            if (containsProperty("env.web.saucelabs.url"))
                url = getProperty("env.web.saucelabs.url");
            else {

                user = CryptoHelper.encrypt(getProperty("env.web.saucelabs.user"), Globals.ENCRYPTION_KEY);
                key = CryptoHelper.encrypt(getProperty("env.web.saucelabs.accessKey"), Globals.ENCRYPTION_KEY);
                host = getProperty("env.web.saucelabs.host");
                port = getProperty("env.web.saucelabs.port");

                isEncryptedURL = true;
                url = CryptoHelper.encrypt("http://" + CryptoHelper.decrypt(user, Globals.ENCRYPTION_KEY) + ":" + CryptoHelper.decrypt(key, Globals.ENCRYPTION_KEY) + "@" + host + ":" + port + "/wd/hub", Globals.ENCRYPTION_KEY);
            }

            logger.debug("Url for connecting with SauceLabs [" + url + "]");
            setNewDriver(url, isEncryptedURL);
        }

        // The stored URL is always ciphertext: a plain URL is encrypted here and an already
        // encrypted one is kept.
        Globals.SauceLabs.URL = (!isEncryptedURL ? CryptoHelper.encrypt(url, Globals.ENCRYPTION_KEY) : url);

        // The flag is raised only when a driver now exists for this thread; otherwise it keeps its
        // earlier value.
        if (driver.get() != null)
            isSauceLabsRunning = true;
    }

    /**
     * Always builds a RemoteWebDriver, decrypting the URL first when flagged, and picks
     * capabilities the same three ways as setup: property capabilities alone, options merged with
     * them, or options alone.
     */
    public void setNewDriver(String url, boolean isEncryptedURL) throws InvalidKeyException, MalformedURLException, NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, InvalidAlgorithmParameterException, GenericException {

        if (options == null)
            driver.set(new RemoteWebDriver(new URL(isEncryptedURL ? CryptoHelper.decrypt(url, Globals.ENCRYPTION_KEY) : url), getCapabilities()));
        else {
            if (hasCapabilities())
                driver.set(new RemoteWebDriver(new URL(isEncryptedURL ? CryptoHelper.decrypt(url, Globals.ENCRYPTION_KEY) : url), options.merge(getCapabilities())));
            else driver.set(new RemoteWebDriver(new URL(isEncryptedURL ? CryptoHelper.decrypt(url, Globals.ENCRYPTION_KEY) : url), options));
        }
    }

    /**
     * quit ends the browser session and remove clears this thread's slot, so getDriver then
     * returns null and setup can start fresh; if quit throws, remove is skipped and the error is
     * wrapped in GenericException.
     */
    @Override
    public synchronized void tearDown() throws GenericException {
        try {
            logger.debug(getMessage("Starting tear down of Web Controller."));
            if (driver.get() != null)
                driver.get().quit();
            driver.remove();

            System.gc();

            logger.debug(getMessage("Tear down of Web Controller terminated."));
        } catch (Exception e) {
            logger.error(getMessage("Error on controller tear down."), e);
            throw new GenericException(e);
        }
    }

    @Override
    public RemoteWebDriver getDriver() throws GenericException {
        return driver.get();
    }

    /**
     * A null argument is ignored and keeps earlier options; the field is shared by all threads and
     * affects every later setup.
     */
    public <T extends MutableCapabilities> void addOptions(T options) throws GenericException {
        if (options != null)
            this.options = options;
    }

    /**
     * True as soon as any property name has the capability prefix, whatever its value.
     */
    public boolean hasCapabilities() throws GenericException {

        for (String propertyName : getPropertyNames()) {

            if (propertyName.startsWith("env.web.capability."))
                return true;
        }

        return false;
    }

    /**
     * Each property env.web.capability.X becomes capability X. A value like hash:[{a=1, b=2}] has
     * "hash:[" and every "]" removed, giving {a=1, b=2}, which getHashCapability turns into a map
     * set under X; an empty map is skipped.
     */
    public DesiredCapabilities getCapabilities(boolean reload) throws GenericException {

        logger.debug(getMessage("Retrieving capabilities of controller."));

        if (this.capabilities == null || reload) {

            DesiredCapabilities capabilities = null;

            try {
                capabilities = new DesiredCapabilities();

                for (String propertyName : getPropertyNames()) {

                    if (propertyName.startsWith("env.web.capability.")) {

                        String propertyValue = getProperty(propertyName);

                        if (propertyValue.startsWith("hash:[{") && propertyValue.endsWith("}]")) {

                            HashMap<String, String> hashMapValues = getHashCapability(propertyValue.replace("hash:[", "").replace("]", ""));

                            if (hashMapValues.size() > 0)
                                capabilities.setCapability(propertyName.replace("env.web.capability.", ""), hashMapValues);

                        } else capabilities.setCapability(propertyName.replace("env.web.capability.", ""), getProperty(propertyName));
                    }
                }
            } catch (Exception e) {
                logger.error(getMessage("Error on retrieving capabilities."), e);
                throw new GenericException(e);
            }

            // Assigning only after the loop means a failed build throws before the cache changes,
            // so a partial set is never cached.
            this.capabilities = capabilities;
        }

        return this.capabilities;
    }

    /**
     * Always returns the cached set, building it on first use.
     */
    @Override
    public DesiredCapabilities getCapabilities() throws GenericException {

        logger.debug(getMessage("Retrieving capabilities of controller."));

        return getCapabilities(false);
    }

    /**
     * Expects text wrapped in one character on each side, usually braces; pairs split on commas
     * and then on equals signs, so "{a=1, b=2}" gives a=1 and b=2, and a later duplicate key
     * overwrites an earlier one.
     */
    public HashMap<String, String> getHashCapability(String hash) {

        hash = hash.trim();

        HashMap<String, String> hashCapability = new HashMap<>();

        if (hash != null && !hash.isEmpty()) {

            // The first and last characters are dropped without checking that they are braces.
            hash = hash.substring(1, hash.length() - 1);

            String[] keyValuePairs = hash.split(",");

            for (String pair : keyValuePairs) {

                // Only the text before a second equals sign is kept as the value, and a pair with
                // no equals sign makes entry[1] throw ArrayIndexOutOfBoundsException, which
                // getCapabilities wraps in GenericException.
                String[] entry = pair.split("=");

                hashCapability.put(entry[0].trim(), entry[1].trim());
            }
        }

        return hashCapability;
    }

}
