/*
 * Keeps a per-thread Properties table of test settings, filled in a fixed order: built-in defaults
 * first, then the named classpath resource, then JVM system properties whose keys start with
 * "env.", so each later layer overwrites the earlier ones. The resource name is also per-thread
 * and is set through loadProperties(String) or setCurrentPropertyFile before a load. The typed
 * getters and getPropertyNames load lazily the first time a thread has no table. Validation only
 * logs errors when no features or steps package key is set; it never throws.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.utils.LoggerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.testng.log4testng.Logger;

public class PropertyHelper {

  /**
   * Shared by all threads; only the property tables below are per-thread.
   */
  protected static Logger logger = Logger.getLogger(PropertyHelper.class);
  
  /**
   * Each thread sees only its own table, so a value set in one test thread is invisible to the
   * others.
   */
  protected static final ThreadLocal<Properties> properties = new ThreadLocal<Properties>();
  /**
   * Classpath resource name read by the next loadProperties() call on the same thread.
   */
  protected static final ThreadLocal<String> propertiesFile = new ThreadLocal<String>();

  /**
   * A null name keeps whatever name the thread already had and reloads with it.
   */
  public synchronized static void loadProperties(String propertiesFileName) throws IOException {
    if(propertiesFileName != null)
      propertiesFile.set(propertiesFileName);
    loadProperties();
  }
  
  /**
   * Synchronized on the class, so loads from different threads run one at a time even though each
   * touches only its own ThreadLocal. An existing table is reused rather than replaced, so keys
   * from an earlier load that no layer rewrites survive a reload.
   */
  public synchronized static void loadProperties() throws IOException {
    long threadId = ThreadHelper.getThreadId();

    // A missing name is only logged; loading goes on and the resource lookup below then fails into
    // the catch path.
    if (propertiesFile == null || propertiesFile.get() == null || propertiesFile.get().isEmpty())
      logger.error("Invalid properties file  that is empty or null. Please set on your test the project properties file. The project will use default property values.");

    logger.debug("Load properties invoked for thread id["+ threadId +"]");

    // The table must exist before setDefaultProperties runs, because setProperty writes through
    // getInstance and would fail on a null table.
    if (properties.get() == null) {
      properties.set(new Properties());
    }

    ClassLoader loader = Thread.currentThread().getContextClassLoader();

    InputStream inputStream = null;

    try {
      // The name is resolved against the context class loader, so it is a classpath path, not a
      // file system path; with no matching resource the stream is null and the load below fails.
      inputStream = loader.getResourceAsStream(propertiesFile.get());
                                
      logger.debug("Loading default properties");
      // Defaults go first so the file can overwrite them: with env.timeout.exists=10 in the file
      // the value becomes "10", and a further -Denv.timeout.exists=5 makes it "5".
      setDefaultProperties();

      logger.debug("Loading properties from file [" + propertiesFile.get() + "]");
      properties.get().load(inputStream);
                
      logger.debug("Loading system or maven properties");
      // Runs after the file load so command-line or build "env." values win over the file.
      setSystemProperties();

      logger.debug("Validating default properties");
      // Runs last, so a features or steps key supplied only as a system property still counts.
      validateDefaultProperties();

    } catch (Exception e) {
      // On any failure, defaults are written again over whatever was loaded, and "env." system
      // properties still take precedence over them. Validation does not run on this path.
      logger.error(LoggerUtils.getMessage("Property file not found. Loading default properties."));
      logger.debug(e);
      setDefaultProperties();
      setSystemProperties();
    } finally {
      // Closing here covers both the success and failure paths; an IOException from close is what
      // this method declares.
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  /**
   * Setting property file name
   * 
   * @param propertiesFileName
   */
  public synchronized static void setCurrentPropertyFile(String propertiesFileName) {
    logger.debug("Setting properties file name with value [" + propertiesFileName + "]");
    // Only records the name; nothing is reloaded until loadProperties() is called on this thread.
    propertiesFile.set(propertiesFileName);
  }

  /**
   * Null means this thread has not loaded yet; callers use that as the trigger for a lazy load.
   */
  private static Properties getInstance() {
    if (properties != null && properties.get() != null)
      return properties.get();
    return null;
  }

  /**
   * Writes through setProperty, so the thread's table must already exist. The xpath patterns carry
   * %%value%%, %%value1%% and %%value2%% markers that QueryHelper's selector builders replace with
   * search text.
   */
  private static void setDefaultProperties() {
    logger.debug("Setting default properties");

    setProperty("env.timeout.exists", "30");
    setProperty("env.timeout.visible", "30");
    setProperty("env.timeout.waituntilexists", "30");
    setProperty("env.timeout.waituntilvisible", "30");
    setProperty("env.timeout.waittext", "30");
    setProperty("env.timeout.waituntilclickable", "30");
    setProperty("env.timeout.waituntilcontainsattribute", "30");

    setProperty("env.testng.execution.test", "true");

    setProperty("env.appium.noreset", "true");
    setProperty("env.appium.portnumber", "4723");
    setProperty("env.appium.ipaddress", "127.0.0.1");
    setProperty("env.appium.aws", "false");
    setProperty("env.appium.url", "http://0.0.0.0:4723/wd/hub");

    setProperty("env.dt.filename", "");
    setProperty("env.web.url", "");
    setProperty("env.web.findby.xpath.text.pattern", ".//*[contains(text(),'%%value%%')]");
    setProperty("env.findby.xpath.attribute.pattern", ".//*[@%%value1%% = '%%value2%%']");
    setProperty("env.android.findby.xpath.text.pattern", ".//*[@text = '%%value%%']");
    setProperty("env.ios.findby.xpath.text.pattern", ".//*[@label = '%%value%%']");
    setProperty("env.exceptions.trigger.whenelementnotfound", "true");
    setProperty("env.globals.cache.mode", "true");
    setProperty("env.testng.execution.test", "true");
    setProperty("env.screenshot.take", "false");
    setProperty("env.screenshot.basedir", "target/");
    setProperty("env.appium.embeddedservice", "false");
    setProperty("env.appium.mobilecenter", "false");
    setProperty("env.pdf.generate", "false");
    setProperty("env.appium.saucelabs", "false");
    setProperty("env.web.saucelabs", "false");
    setProperty("env.web.driver.close", "true");
    setProperty("env.web.assertfail.onsetup", "false");
    setProperty("env.web.assertfail.onteardown", "false");
    setProperty("env.web.killbrowser.onteardown", "true");
    setProperty("env.web.maximizeonstart", "false");
    setProperty("env.crypto.key", "PLACEHOLDER_KEY_");

    logger.debug("Finish setting default properties");
  }

  /*
   * Overwrite properties values from maven ('env.' variables) or system props
   */
  public static void setSystemProperties() {
    // Every system property is logged, but only "env." keys are copied: -Denv.web.url=x overrides
    // the default while a key such as user.dir is ignored. Like setProperty, this needs the
    // thread's table to exist.
    for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
      logger.debug("Setting property [" + property.getKey() + "] from maven or system with value [" + property.getValue()
              + "]");

      if (property.getKey().toString().startsWith("env.")) {
        setProperty(property.getKey().toString(), property.getValue().toString());
      }
    }
  }

  /*
   * Every Default Properties must be validated here
   */
  private static void validateDefaultProperties() throws IOException {

    // A key counts as absent when null or empty, and the error is logged only when all four
    // platform variants are absent. Each getProperty call here also logs its own error for an
    // absent key.
    if ((getProperty("env.android.features") == null || getProperty("env.android.features").isEmpty())
            && (getProperty("env.ios.features") == null || getProperty("env.ios.features").isEmpty())
            && (getProperty("env.web.features") == null || getProperty("env.web.features").isEmpty())
            && (getProperty("env.*.features") == null || getProperty("env.*.features").isEmpty())) {
      logger.error("PROPERTIES ERROR: Features package was not informed");
    }

    if ((getProperty("env.android.steps") == null || getProperty("env.android.steps").isEmpty())
            && (getProperty("env.ios.steps") == null || getProperty("env.ios.steps").isEmpty())
            && (getProperty("env.web.steps") == null || getProperty("env.web.steps").isEmpty())
            && (getProperty("env.*.steps") == null || getProperty("env.*.steps").isEmpty())) {
      logger.error("PROPERTIES ERROR: Steps package was not informed");
    }
  }

  /**
   * Returns all properties in runtime 
   * @return
   * @throws IOException
   */
  public static Properties getProperties() throws IOException {
    // After a lazy load this still returns a table even when the resource failed, since the
    // failure path fills in defaults.
    if (getInstance() == null) {
      loadProperties();
    }

    return getInstance();
  }

  /**
   * Returns all properties names in runtime 
   * @return
   */
  public static Set<String> getPropertyNames() {
    // Only the close in loadProperties can throw out of it, so the table normally exists after
    // this block.
    if (getInstance() == null) {
      try {
        loadProperties();
      } catch (Exception e) {
        logger.error("Error on loading properties", e);
      }
    }

    return PropertyHelper.getInstance().stringPropertyNames();
  }

  /**
   * Set properties on the fly on a thread safe way
   *
   * @param propertyName
   * @param propertyValue
   */
  public static void setProperty(String propertyName, String propertyValue) {
    logger.debug("Setting property [" + propertyName + "] with value [" + propertyValue + "]");
    // No lazy load here: on a thread that never loaded, getInstance returns null and this call
    // throws NullPointerException.
    PropertyHelper.getInstance().setProperty(propertyName, propertyValue);
  }

  /**
   * Return property value by name
   *
   * @param propertyName
   * @return property value
   */
  public static String getProperty(String propertyName) {
    logger.debug("Reading property [" + propertyName + "]");

    if (getInstance() == null) {
      try {
        loadProperties();
      } catch (Exception e) {
        logger.error("Error on loading properties", e);
      }
    }
    
    String property = PropertyHelper.getInstance().getProperty(propertyName);

    // An empty value is logged as an error but still returned as "", not as null.
    if (property == null || property.isEmpty()) {
      logger.error("Property not found or is empty [" + propertyName + "]");
    } else {
      logger.debug("Property [" + propertyName + "] with value [" + property + "]");
    }

    return PropertyHelper.getInstance().getProperty(propertyName);
  }

  /**
   * Return property value by name
   *
   * @param propertyName
   * @return property value
   */
  public static int getIntegerProperty(String propertyName) {
    logger.debug("Reading property [" + propertyName + "]");

    if (getInstance() == null) {
      try {
        loadProperties();
      } catch (Exception e) {
        logger.error("Error on loading properties", e);
      }
    }
    
    String property = PropertyHelper.getInstance().getProperty(propertyName);

    if (property == null || property.isEmpty()) {
      logger.error("Property not found or is empty [" + propertyName + "]");
    } else {
      logger.debug("Property [" + propertyName + "] with value [" + property + "]");
    }

    // Absent or empty values make parseInt throw NumberFormatException; a default such as "30"
    // parses to 30.
    return Integer.parseInt(property);
  }

  /**
   * Return property value by name
   *
   * @param propertyName
   * @return property value
   */
  public static double getDoubleProperty(String propertyName) {
    logger.debug("Reading property [" + propertyName + "]");

    if (getInstance() == null) {
      try {
        loadProperties();
      } catch (Exception e) {
        logger.error("Error on loading properties", e);
      }
    }
    
    String property = PropertyHelper.getInstance().getProperty(propertyName);

    if (property == null || property.isEmpty()) {
      logger.error("Property not found or is empty [" + propertyName + "]");
    } else {
      logger.debug("Property [" + propertyName + "] with value [" + property + "]");
    }

    // Same failure rule as the integer getter: null or empty text throws NumberFormatException.
    return Double.parseDouble(property);
  }

    /**
   * Return property value by name
   *
   * @param propertyName
   * @return property value
   */
  public static boolean getBooleanProperty(String propertyName) {
    logger.debug("Reading property [" + propertyName + "]");
    

    if (getInstance() == null) {
      try {
        loadProperties();
      } catch (Exception e) {
        logger.error("Error on loading properties", e);
      }
    }
    
    String property = PropertyHelper.getInstance().getProperty(propertyName);

    if (property == null || property.isEmpty()) {
      logger.error("Property not found or is empty [" + propertyName + "]");
    } else {
      logger.debug("Property [" + propertyName + "] with value [" + property + "]");
    }

    // parseBoolean is true only for "true" in any case; a missing key or any other text reads as
    // false instead of failing.
    return Boolean.parseBoolean(property);
  }

  /**
   * Check if a property was mapped
   *
   * @param propertyName
   * @return true if the property was mapped
   */
  public static boolean containsProperty(String propertyName) {
    logger.debug("Checking if property [" + propertyName + "] was mapped");
    
    // Unlike the getters this never triggers a load, so it answers false on a thread that has not
    // loaded yet.
    if (properties.get() == null) {
      return false;
    }
    
    // True even when the stored value is empty.
    return properties.get().containsKey(propertyName);
  }

}
