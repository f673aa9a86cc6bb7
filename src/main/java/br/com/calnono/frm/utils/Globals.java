/*
 * Static holders for SauceLabs connection settings, the encryption key read from env.crypto.key
 * when the class is initialized, and per-thread feature, scenario and test-method names. Each
 * setter creates its ThreadLocal on first use, then stores the value for the calling thread. Each
 * getter returns the empty string until that ThreadLocal exists. After that it returns the calling
 * thread's own value.
 */
package br.com.calnono.frm.utils;

import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PropertyHelper;

public class Globals {

    /**
     * Each ThreadLocal value is per thread and starts as the empty string on every thread.
     */
    public static class SauceLabs {
        /**
         * These plain static fields are shared by all threads, unlike BUILD and URL_BUILD.
         */
        public static String URL = "";
        public static String HOST = "";
        public static String USER = "";
        public static String KEY = "";
        public static String TUNNEL_ID = "";
        public static String PARENT_TUNNEL = "";
        public static String PORT = "";
        public static String DATA_CENTER = "";

        public static ThreadLocal<String> BUILD = ThreadLocal.withInitial(() -> "");
        public static ThreadLocal<String> URL_BUILD = ThreadLocal.withInitial(() -> "");
    }

    /**
     * Fetching encryption key from properties file
     */
    public static final String ENCRYPTION_KEY = PropertyHelper.getProperty("env.crypto.key");

    /**
     * This stays null until setScenarioName first runs; the getter checks for that.
     */
    private static ThreadLocal<String> SCENARIO_NAME;

    private static ThreadLocal<String> FEATURE_NAME;

    private static ThreadLocal<String> TEST_METHOD_NAME;

    private static LoggerHelper logger = new LoggerHelper(Globals.class);

    public static synchronized void setFeatureName(String featureName) {

        logger.debug("Set feature name [" + featureName + "]");

        // The setters are synchronized so that two threads setting a value for the first time
        // cannot each create a ThreadLocal, which would discard the other thread's stored value.
        if (FEATURE_NAME == null) {

            FEATURE_NAME = new ThreadLocal<>();
        }

        FEATURE_NAME.set(featureName);

    }

    public static String getFeatureName() {

        if (FEATURE_NAME != null) {

            // A thread that never called the setter gets null here, not "". For example, if thread
            // A sets "Login", thread B still reads null.
            return FEATURE_NAME.get();
        }

        return Constants.EMPTY_STRING;
    }

    public static synchronized void setScenarioName(String scenarioName) {

        logger.debug("Set scenario name [" + scenarioName + "]");

        if (SCENARIO_NAME == null) {

            SCENARIO_NAME = new ThreadLocal<>();
        }

        SCENARIO_NAME.set(scenarioName);

    }

    public static String getScenarioName() {

        if (SCENARIO_NAME != null) {

            return SCENARIO_NAME.get();
        }

        return Constants.EMPTY_STRING;
    }

    public static synchronized void setTestMethodName(String testMethodName) {

        logger.debug("Set test method name [" + testMethodName + "]");

        if (TEST_METHOD_NAME == null) {

            TEST_METHOD_NAME = new ThreadLocal<>();
        }

        TEST_METHOD_NAME.set(testMethodName);

    }

    public static String getTestMethodName() {

        if (TEST_METHOD_NAME != null) {

            return TEST_METHOD_NAME.get();
        }

        return Constants.EMPTY_STRING;
    }

}
