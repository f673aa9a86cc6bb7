package br.com.calnono.frm.bdd;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.exceptions.GherkinDuplicateStepException;
import br.com.calnono.frm.exceptions.GherkinFeatureNotFoundException;
import br.com.calnono.frm.exceptions.GherkinInitializedException;
import br.com.calnono.frm.exceptions.GherkinInvalidStepException;
import br.com.calnono.frm.exceptions.GherkinScenarioNotFoundException;
import br.com.calnono.frm.helpers.GherkinHelper;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.PropertyHelper;
import br.com.calnono.frm.helpers.ThreadHelper;
import br.com.calnono.frm.utils.ReflectionUtils;

import io.qameta.allure.Allure;
import io.qameta.allure.model.Status;
import io.qameta.allure.model.StatusDetails;
import io.qameta.allure.model.StepResult;
import io.qameta.allure.util.ResultsUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/**
 * The Gherkin class is used to execute a sequence of steps defined by some clause.<br>
 * It's public methods are used to build a composition of steps based on clauses to be executed. The composition
 * can be set up using the keywords {@link Gherkin#given_(String)}, {@link Gherkin#when_(String)},
 * {@link Gherkin#and_(String)} and {@link Gherkin#then_(String)}.<br>
 * <br>
 * A <code>Gherkin</code> object is kept per thread.<br>
 * <br>
 * To build a composition of steps defined by a clause and execute them, use the methods
 * {@link Gherkin#given_(String)} or {@link Gherkin#when_(String)} for entering them and
 * {@link Gherkin#and_(String)} or {@link Gherkin#then_(String)} for keeping the standard. At the end use the method
 * {@link Gherkin#execute_()} to execute the composition of steps.<br>
 * <br>
 * To invoke a scenario of a feature directly, call {@link Gherkin#executeScenario_(String, String)}.
 */
public class Gherkin {

    /**
     * Each thread holds its own Gherkin, and every static method here acts on the calling thread's
     * instance. On a thread that never built one, getInstance returns null and those methods throw
     * NullPointerException.
     */
    private static final ThreadLocal<Gherkin> instance = new ThreadLocal<Gherkin>();

    /** List of features (Classes) **/
    protected Set<Class<?>> features;

    /** List containing DesignStep (Classes) **/
    protected Set<Class<?>> stepLists;

    /** Grouped scenarios (Methods). Key, feature. **/
    protected HashMap<String, HashMap<String, Method>> scenarios;

    /** Grouped steps (Methods). Key, step clause. **/
    protected HashMap<String, Method> steps;

    /** Queue of step methods to be executed **/
    protected Queue<Method> methodQueue;

    /** Represent the type of controller representing the context, application **/
    protected Class<? extends DefaultBaseController> controllerType;

    /** Local instance of logger helper **/
    protected static LoggerHelper logger = new LoggerHelper(Gherkin.class);

    /** Internal usage object for lock **/
    protected static final Object objectLock = new Object();

    /** Per thread cache of step class instances. Key, hash code of the declaring class. **/
    protected final ThreadLocal<HashMap<Integer, Object>> methodCache = new ThreadLocal<HashMap<Integer, Object>>();

    /**
     * Constructor that instantiates the features.<br>
     * Classes annotated with {@link Feature} annotation containing methods annotated with {@link Scenario} will be used.
     *
     * @param controllerType <code>DefaultBaseControler</code> type. Framework internal use.
     * @throws GherkinDuplicateScenarioException when there are scenarios with the same name and same feature
     * @throws GherkinDuplicateStepException when there are steps with the same name
     * @throws GherkinInitializedException if an instance of gherkin already exists for the current thread
     */
    public Gherkin(Class<? extends DefaultBaseController> controllerType)
            throws GherkinDuplicateScenarioException, GherkinDuplicateStepException, GherkinInitializedException {
        /** Lock synchronized blocks until gherkin scan is over **/
        synchronized(objectLock) {
            long threadId = ThreadHelper.getThreadId();

            logger.debug("Initializing construction of Gherkin for Thread [" + threadId + "]");
            // Only one Gherkin may exist per thread. Callers that may run twice on a thread should
            // use createOrInstance instead.
            if (Gherkin.instance.get() != null) {
                throw new GherkinInitializedException();
            }

            this.controllerType = controllerType;

            // Get singleton objects
            if (!GherkinHelper.isInitiated()) {
                // GherkinHelper is initialised once and shared by all threads. Doing the check and
                // the init inside objectLock keeps two constructing threads from both running the
                // init.
                GherkinHelper.initializeGherkinHelper(this.controllerType);
            }

            logger.debug("Getting features");
            this.features = GherkinHelper.getFeatures();
            // When there are no features, stepLists, scenarios and steps stay null. The clause and
            // scenario methods need them set.
            if (this.features == null) {
                logger.debug("No features found. Skip usage of internal gherkin.");
            } else {
                logger.debug("Getting design steps");
                this.stepLists = GherkinHelper.getDesignSteps();

                logger.debug("Getting scenarios");
                this.scenarios = GherkinHelper.getScenarios(this.features);

                logger.debug("Getting steps");
                this.steps = GherkinHelper.getSteps(this.stepLists);
            }

            // Set instance only once the scan has succeeded
            Gherkin.instance.set(this);

            logger.debug("Construction of Gherkin finished");
        }
    }

    /**
     * Get gherkin instance
     *
     * @return Instance of this class
     */
    private static Gherkin getInstance() {
        // Returns null when the calling thread has not constructed a Gherkin.
        if (Gherkin.instance == null || Gherkin.instance.get() == null) {
            return null;
        }

        return Gherkin.instance.get();
    }

    /**
     * Create or instance of gherkin. If it was already created, just the instance will be returned instead.
     *
     * @param controllerType
     * @return The object gherkin instance
     * @throws GherkinDuplicateScenarioException
     * @throws GherkinDuplicateStepException
     * @throws GherkinInitializedException
     */
    public static Gherkin createOrInstance(Class<? extends DefaultBaseController> controllerType)
            throws GherkinDuplicateScenarioException, GherkinDuplicateStepException, GherkinInitializedException {
        logger.debug("Creating of instantiating gherkin");
        // The check and the construction touch only this thread's slot, so no other thread can
        // slip in between them.
        if (Gherkin.getInstance() == null) {
            new Gherkin(controllerType);
        }

        return Gherkin.getInstance();
    }

    /**
     * This also creates the queue, which starts out null. As a result given_ must start each
     * chain; when_, and_ or then_ on a fresh instance would find no queue.
     */
    protected static void clear() {
        logger.debug("Clearing gherkin");

        Gherkin.getInstance().methodQueue = new LinkedList<Method>();
    }

    protected static void queue(String clause) {
        logger.debug("Queue gherking with clause [" + clause + "]");

        // An unknown clause fails the test, so no chain runs without one of its steps.
        if (Gherkin.getInstance().steps.get(clause) == null) {
            logger.error("Step clause [" + clause + "] was not found.", false, true);
        } else {
            Gherkin.getInstance().methodQueue.add(Gherkin.getInstance().steps.get(clause));
        }
    }

    /**
     * Get current controller type
     *
     * @return The configured controller type
     */
    public static Class<? extends DefaultBaseController> getControllerType() {
        logger.debug("Getting controller type");

        return Gherkin.getInstance().controllerType;
    }

    /**
     * This method should be invoked in order to start the queue of clause for execution.<br>
     * Steps represented by the link clause will be executed.<br>
     *<br>
     * Usage: <code>Gherkin.given_("I am logged into Manage Account as Treat") ...</code>
     *
     * @param clause Step to be executed
     * @return The instance object
     */
    public static Gherkin given_(String clause) {
        logger.debug("Given invoked for clause [" + clause + "]");

        // Starting a chain discards any steps still queued from an earlier chain that was not
        // executed or that failed.
        clear();

        queue(clause);

        return Gherkin.getInstance();
    }

    /**
     * This method will queue the link clause for execution.<br>
     * Steps represented by the link clause will be executed.<br>
     *<br>
     * Usage: <code>Gherkin.when_("I view basic data in the summary page") ...</code>
     *
     * @param clause Step to be executed
     * @return The instance object
     */
    public static Gherkin when_(String clause) {
        logger.debug("When invoked for clause [" + clause + "]");

        queue(clause);

        return Gherkin.getInstance();
    }

    /**
     * This method will queue the link clause for execution.<br>
     * Steps represented by the link clause will be executed.<br>
     *<br>
     * Usage: <code>Gherkin.and_("I enroll in Manage Account for Direct Banking goback") ...</code>
     *
     * @param clause Step to be executed
     * @return The instance object
     */
    public static Gherkin and_(String clause) {
        logger.debug("And invoked for clause [" + clause + "]");

        queue(clause);

        return Gherkin.getInstance();
    }

    /**
     * This method will queue the link clause for execution.<br>
     * Steps represented by the link clause will be executed.<br>
     *<br>
     * Usage: <code>Gherkin.then_("the query results contain either my basic data or user does not exist message") ...</code>
     *
     * @param clause Step to be executed
     * @return The instance object
     */
    public static Gherkin then_(String clause) {
        logger.debug("Then invoked for clause [" + clause + "]");

        queue(clause);

        return Gherkin.getInstance();
    }

    /**
     * This method will execute the queue of steps.<br>
     * Each time a step is executed it is removed from the queue.<br>
     * In the event of an exception, the remaining steps in the queue are not executed.<br>
     * <br>
     * Usage: <code>Gherkin.given_("I am logged into Manage Account as Treat").and_("I enroll for AutoPay for an SDDA").
     * then_("I complete the Decision Page automatically").execute_()</code>
     *
     * @throws ExecutionException when an exception is thrown during the execution of the steps
     *
     */
    public static void execute_() throws ExecutionException {
        logger.debug("Executed invoked.");

        try {
            Gherkin gherkin = Gherkin.getInstance();

            Queue<Method> methodQueue = gherkin.methodQueue;
            // Steps are removed one at a time. If one throws, the rest stay queued and clear is
            // skipped; the next given_ discards them.
            while (!methodQueue.isEmpty()) {
                Method method = methodQueue.poll();
                executeStep_(method);
            }

            clear();
        } catch (Exception exception) {
            // Every failure is wrapped, including the checked reflection exceptions. An exception
            // thrown by a step arrives as ExecutionException, caused by InvocationTargetException,
            // caused by the step's own exception.
            throw new ExecutionException(exception);
        }
    }

    /**
     * Invoke a steps using reflection and instantiating it's parent class.<br>
     * <br>
     * Instances of the parent class are cached per thread.<br>
     * The step runned is captured in the report.
     *
     * @param method Step to be executed
     * @throws GherkinInvalidStepException when the state being executed is not annotated with {@link Step}
     * @throws IllegalAccessException when a {@link IllegalAccessException} is thrown by the internal {@link Method#invoke(Object, Object...)} method
     * @throws IllegalArgumentException when the step contains some kind of argument
     * @throws InvocationTargetException when an exception is thrown during step execution
     * @throws InstantiationException when the parent class of the step can not be instantiated
     */
    private static void executeStep_(Method method) throws GherkinInvalidStepException, IllegalAccessException,
            IllegalArgumentException, InvocationTargetException, InstantiationException {
        logger.debug("Executing step for Method [" + method + "]");

        // A method that ReflectionUtils.isStep rejects raises GherkinInvalidStepException before
        // anything is reported.
        if (ReflectionUtils.isStep(method)) {
            String stepName = ReflectionUtils.getStepName(method);

            String uuid = UUID.randomUUID().toString();
            logger.debug("Executing step with step name [" + stepName + "] with uuid [" + uuid + "]");
            // Allure reporting happens only when this property equals exactly "false", with case
            // mattering. The property is read again before update and stop, so start, update and
            // stop stay paired only if it does not change during a step.
            if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                StepResult stepResult = new StepResult().withName(stepName);
                Allure.getLifecycle().startStep(uuid, stepResult);
            }

            try {
                // The cache is per thread on top of a per thread Gherkin, so step objects are
                // never shared between threads.
                if (Gherkin.getInstance().methodCache.get() == null) {
                    Gherkin.getInstance().methodCache.set(new HashMap<>());
                }

                Object object = null;
                // There is one object per declaring class per thread. Steps from the same class
                // therefore share its fields across calls and chains until clearMethodCache runs.
                if (Gherkin.getInstance().methodCache.get().containsKey(method.getDeclaringClass().hashCode())) {
                    object = Gherkin.getInstance().methodCache.get().get(method.getDeclaringClass().hashCode());
                } else {
                    // The declaring class needs an accessible no-argument constructor. Otherwise
                    // this throws InstantiationException or IllegalAccessException.
                    object = method.getDeclaringClass().newInstance();
                    Gherkin.getInstance().methodCache.get().put(method.getDeclaringClass().hashCode(), object);
                }

                // The step is invoked with no arguments, so a step method that declares parameters
                // fails with IllegalArgumentException.
                method.invoke(object);
                if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                    Allure.getLifecycle().updateStep(uuid, s -> s.withStatus(Status.PASSED));
                }
                logger.debug("Step [" + stepName + "] with uuid [" + uuid + "] passed");

            } catch (Exception e) {
                if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                    // When Allure cannot derive a status from the exception, the step is marked
                    // BROKEN.
                    Allure.getLifecycle().updateStep(uuid,
                            s -> s.withStatus(ResultsUtils.getStatus(e).orElse(Status.BROKEN))
                                .withStatusDetails(ResultsUtils.getStatusDetails(e).orElse(null)));
                }
                logger.debug("Step [" + stepName + "] with uuid [" + uuid + "] broken");
                // The failure is rethrown after it is recorded, which stops execute_ from running
                // later steps.
                throw e;
            } finally {
                logger.debug("Step [" + stepName + "] with uuid [" + uuid + "] stopped");
                if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                    // The step is closed in finally, so the report step ends whether the call
                    // passed or threw.
                    Allure.getLifecycle().stopStep(uuid);
                }
            }
            logger.debug("Step [" + stepName + "] with uuid [" + uuid + "] executed");
        } else {
            throw new GherkinInvalidStepException(method.getName());
        }
    }

    /**
     * Execute methods for a scenario of a specific feature.<br>
     * When called from another scenario, the execution is captured as a step in the report.
     *
     * @param featureName Feature name. Need to be equivalent to the feature file.
     * @param scenarioName Scenario name. Need to be equivalent to the feature file.
     * @throws ExecutionException when an exception is thrown during the execution of the desired scenario
     * @throws GherkinFeatureNotFoundException when the desired feature is not found
     * @throws GherkinScenarioNotFoundException when the desired scenario is not found
     */
    public static void executeScenario_(String featureName, String scenarioName)
            throws ExecutionException, GherkinFeatureNotFoundException, GherkinScenarioNotFoundException {
        logger.debug("Executing scenario [" + scenarioName + "] for feature [" + featureName + "]");

        try {
            Gherkin gherkin = Gherkin.getInstance();

            HashMap<String, HashMap<String, Method>> methods = gherkin.scenarios;

            // Feature and scenario names must match the keys built by GherkinHelper.getScenarios
            // exactly.
            if (!methods.containsKey(featureName)) {
                throw new GherkinFeatureNotFoundException(featureName);
            }

            if (!methods.get(featureName).containsKey(scenarioName)) {
                throw new GherkinScenarioNotFoundException(featureName, scenarioName);
            }

            Method method = methods.get(featureName).get(scenarioName);

            // A scenario invoked from inside another scenario is reported as one enclosing step,
            // so its own steps nest under it in the report.
            if (ReflectionUtils.isBeenCalledFromAnotherScenario()) {
                String stepName = "Execution context for scenario [" + scenarioName + "] in feature [" + featureName + "]";
                String uuid = UUID.randomUUID().toString();
                logger.debug(stepName + " with uuid [" + uuid + "]");

                if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                    StepResult stepResult = new StepResult().withName(stepName);
                    Allure.getLifecycle().startStep(uuid, stepResult);
                }

                try {
                    GherkinHelper.invokeScenario(method);
                    if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                        Allure.getLifecycle().updateStep(uuid, s -> s.withStatus(Status.PASSED));
                    }
                    logger.debug("Passed execution context for scenario [" + scenarioName + "] in feature ["
                            + featureName + "] with uuid [" + uuid + "]");
                } catch (Exception e) {
                    if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                        Allure.getLifecycle().updateStep(uuid,
                                s -> s.withStatus(ResultsUtils.getStatus(e).orElse(Status.BROKEN))
                                    .withStatusDetails(ResultsUtils.getStatusDetails(e).orElse(null)));
                    }
                    logger.debug("Failed execution context for scenario [" + scenarioName + "] in feature ["
                            + featureName + "] with uuid [" + uuid + "]");
                    throw e;
                } finally {
                    logger.debug("Stopped execution context for scenario [" + scenarioName + "] in feature ["
                            + featureName + "] with uuid [" + uuid + "]");
                    if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
                        Allure.getLifecycle().stopStep(uuid);
                    }
                }
                logger.debug("Finished execution context for scenario [" + scenarioName + "] in feature ["
                        + featureName + "] with uuid [" + uuid + "]");
            } else {
                GherkinHelper.invokeScenario(method);
            }

        } catch (GherkinFeatureNotFoundException e) {
            logger.debug("Feature not found [" + featureName + "]");
            throw e;
        } catch (GherkinScenarioNotFoundException e) {
            logger.debug("Scenario not found [" + scenarioName + "] for feature [" + featureName + "]");
            throw e;
        } catch (Exception exception) {
            logger.error("Exception [" + exception.getClass().getName() + "] thrown on scenario execution.");
            throw new ExecutionException(exception);
        }
    }

    /**
     * Drops this thread's cached step objects, so the next step builds fresh instances. Removing
     * the thread-local entry stops a pooled thread from keeping them alive.
     */
    public static void clearMethodCache() {
        if (Gherkin.getInstance().methodCache.get() != null) {
            Gherkin.getInstance().methodCache.get().clear();
            Gherkin.getInstance().methodCache.set(null);
            Gherkin.getInstance().methodCache.remove();
        }
    }

}
