/*
 * Finds BDD features, scenarios and steps by reflection and runs scenario methods. Each thread
 * first calls initializeGherkinHelper with its controller class, which picks the properties that
 * name the feature and step packages. getFeatures and getDesignSteps scan those packages for
 * classes annotated with Feature or DesignSteps. getScenarios indexes Scenario methods by feature
 * name, then by scenario name, and getSteps maps step text to methods. The class sets and the
 * scenario map are static and built once for all threads, while the controller class and the
 * instance cache used by invokeScenario belong to each thread.
 */
package br.com.calnono.frm.helpers;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.bdd.DesignSteps;
import br.com.calnono.frm.bdd.Feature;
import br.com.calnono.frm.bdd.Scenario;
import br.com.calnono.frm.bdd.Step;
import br.com.calnono.frm.controllers.AndroidController;
import br.com.calnono.frm.controllers.IOSController;
import br.com.calnono.frm.controllers.WebController;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.exceptions.GherkinDuplicateStepException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Set;

import org.reflections.Reflections;
import org.reflections.scanners.MethodAnnotationsScanner;
import org.reflections.scanners.SubTypesScanner;
import org.reflections.scanners.TypeAnnotationsScanner;

/**
 * The Class GherkinHelper.
 */
public class GherkinHelper {

	/** The method cache. */
	private static final ThreadLocal<HashMap<Integer, Object>> methodCache = new ThreadLocal<HashMap<Integer, Object>>();

	/**
	 * Per-thread controller class, set only while empty, so a second initialize call in the same
	 * thread with another class keeps the first. The package getters read it and throw
	 * NullPointerException if this thread never initialized.
	 */
	private static final ThreadLocal<Class<? extends DefaultBaseController>> controllerType_ = new ThreadLocal<Class<? extends DefaultBaseController>>();
	/** The logger. */
	private static LoggerHelper logger = new LoggerHelper(GherkinHelper.class);

	/** The feature classes. */
	private static Set<Class<?>> featureClasses = null;

	/** The step classes. */
	private static Set<Class<?>> stepClasses = null;

	/** The scenarios. */
	private static HashMap<String, HashMap<String, Method>> scenarios = null;

	/**
	 * Shared by all threads, so true only means some thread has initialized, not that the current
	 * thread has a controller type.
	 */
	private static boolean isInitiated = false;

	/**
	 * Synchronized on the class; the cache map is created only when absent, so a repeated call
	 * keeps the scenario instances already cached for this thread.
	 */
	public static synchronized void initializeGherkinHelper(Class<? extends DefaultBaseController> controllerType) {
		long threadId = ThreadHelper.getThreadId();
		logger.debug("Initiating GherkinHelper for thread id[" + threadId + "]");
		if (GherkinHelper.methodCache.get() == null) {
			GherkinHelper.methodCache.set(new HashMap<Integer, Object>());
		}
		if (GherkinHelper.controllerType_.get() == null) {
			GherkinHelper.controllerType_.set(controllerType);
		}
		isInitiated = true;
		logger.debug("Initialization of GherkinHelper finished for thread id[" + threadId + "]");
	}

	public static boolean isInitiated() {
		return isInitiated;
	}

	/**
	 * Gets the features.
	 * 
	 * @return the features
	 */
	public static Set<Class<?>> getFeatures() {
		logger.debug("Get features method invoked");

		// Built once for all threads, using the package of whichever thread calls first. With an
		// empty property the field stays null, so every call re-reads the property and returns
		// null for the caller to fall back on cucumber's default.
		if (featureClasses == null) {
			if(getFeaturesPackage().equals("")) {
				logger.debug("Features package property is empty. Running on cucumber default.");
				featureClasses = null;
			}else {
				Reflections reflections = new Reflections(getFeaturesPackage(), new TypeAnnotationsScanner(), new SubTypesScanner(false));
				featureClasses = reflections.getTypesAnnotatedWith(Feature.class);
			}
		}
		return featureClasses;
	}

	/**
	 * Gets the feature from scenario.
	 * 
	 * @param method the scenario
	 * @return the feature from scenario
	 */
	public static String getFeatureFromScenario(Method method) {
		logger.debug("Get feature from scenario with method [" + method + "] invoked");
		String featureName = "";
		// Returns "" unless the method has Scenario and its declaring class has Feature.
		if (method.isAnnotationPresent(Scenario.class)
				&& method.getDeclaringClass().isAnnotationPresent(Feature.class)) {
			Feature feature = method.getDeclaringClass().getAnnotation(Feature.class);
			featureName = feature.value();
		}
		return featureName;
	}

	/**
	 * Gets the scenarios.
	 * 
	 * @param classes the classes
	 * @return the scenarios
	 * @throws GherkinDuplicateScenarioException the gherkin duplicate scenario
	 *                                           exception
	 */
	@SuppressWarnings("unused")
	public static HashMap<String, HashMap<String, Method>> getScenarios(Set<Class<?>> classes)
			throws GherkinDuplicateScenarioException {
		logger.debug("Get scenarios for classes [" + classes + "] invoked");

		// After the first successful build the map is returned unchanged whatever classes are
		// passed: a first call with {A} and a later call with {B} both return A's scenarios.
		if (scenarios == null) {
			scenarios = new HashMap<String, HashMap<String, Method>>();

			Reflections reflections = new Reflections(classes, new MethodAnnotationsScanner());
			Set<Method> scenarioMethods = reflections.getMethodsAnnotatedWith(Scenario.class);

			for (Method method : scenarioMethods) {
				// Scenario methods in classes without Feature are skipped without error.
				if (method.isAnnotationPresent(Scenario.class)
						&& method.getDeclaringClass().isAnnotationPresent(Feature.class)) {
					Feature feature = method.getDeclaringClass().getAnnotation(Feature.class);
					Scenario scenario = method.getAnnotation(Scenario.class);
					String featureName = feature.value();
					if (scenarios.containsKey(feature.value()) == false) {
						scenarios.put(feature.value(), new HashMap<String, Method>());
					}
					String scenarioName = scenario.value();
					// Only a repeat within one feature throws; the same scenario name under two
					// features is accepted.
					if (scenarios.get(featureName).containsKey(scenarioName)) {
						// The partly filled map is dropped, so later calls scan and throw again.
						scenarios = null;
						throw new GherkinDuplicateScenarioException(featureName, scenarioName);
					} else {
						scenarios.get(featureName).put(scenarioName, method);
					}
				}
			}
		}

		return scenarios;
	}

	/**
	 * Gets the design steps.
	 * 
	 * @return the design steps
	 */
	public static Set<Class<?>> getDesignSteps() {
		logger.debug("Get design steps invoked");
		if (stepClasses == null) {
			Reflections reflections = new Reflections(getStepsPackage(), new TypeAnnotationsScanner(), new SubTypesScanner(false));
			stepClasses = reflections.getTypesAnnotatedWith(DesignSteps.class);
		}
		return stepClasses;
	}

	/**
	 * Gets the steps.
	 * 
	 * @param classes the classes
	 * @return the steps
	 * @throws GherkinDuplicateStepException the gherkin duplicate step exception
	 */
	public static HashMap<String, Method> getSteps(Set<Class<?>> classes) throws GherkinDuplicateStepException {
		logger.debug("Get steps invoked");
		HashMap<String, Method> results = new HashMap<String, Method>();
		Reflections reflections = new Reflections(classes, new MethodAnnotationsScanner());
		Set<Method> stepMethods = reflections.getMethodsAnnotatedWith(Step.class);

		// Not cached, so each call rescans, and the same step text on any two methods of the given
		// classes throws.
		for (Method method : stepMethods) {
			if (method.isAnnotationPresent(Step.class)) {
				Step step = method.getAnnotation(Step.class);
				if (results.containsKey(step.value()) == false) {
					results.put(step.value(), method);
				} else {
					throw new GherkinDuplicateStepException(step.value());
				}
			}
		}
		logger.debug("Total steps mapped (" + results.size() + ")");
		return results;
	}

	/**
	 * Missing properties give "", which getFeatures treats as the cucumber default; any other
	 * controller class reads the literal key "env.*.features".
	 */
	public static String getFeaturesPackage() {
		logger.debug("Get features package invoked");
		if (controllerType_.get().equals(AndroidController.class)) {
			return PropertyHelper.containsProperty("env.android.features")
					? PropertyHelper.getProperty("env.android.features")
					: "";
		} else if (controllerType_.get().equals(IOSController.class)) {
			return PropertyHelper.containsProperty("env.ios.features") ? PropertyHelper.getProperty("env.ios.features")
					: "";
		} else if (controllerType_.get().equals(WebController.class)) {
			return PropertyHelper.containsProperty("env.web.features") ? PropertyHelper.getProperty("env.web.features")
					: "";
		} else {
			return PropertyHelper.containsProperty("env.*.features") ? PropertyHelper.getProperty("env.*.features")
					: "";
		}
	}

	/**
	 * Gets the steps package.
	 * 
	 * @return the steps package
	 */
	public static String getStepsPackage() {
		// Unlike the features lookup, there is no containsProperty check, so whatever getProperty
		// returns for a missing key goes straight to Reflections in getDesignSteps.
		logger.debug("Get steps package invoked");
		if (controllerType_.get().equals(AndroidController.class)) {
			return PropertyHelper.getProperty("env.android.steps");
		} else if (controllerType_.get().equals(IOSController.class)) {
			return PropertyHelper.getProperty("env.ios.steps");
		} else if (controllerType_.get().equals(WebController.class)) {
			return PropertyHelper.getProperty("env.web.steps");
		} else {
			return PropertyHelper.getProperty("env.*.steps");
		}
	}

	/**
	 * Invoke scenario.
	 * 
	 * @param method the method
	 * @throws InstantiationException    the instantiation exception
	 * @throws IllegalAccessException    the illegal access exception
	 * @throws IllegalArgumentException  the illegal argument exception
	 * @throws InvocationTargetException the invocation target exception
	 */
	public static void invokeScenario(Method method)
			throws InstantiationException, IllegalAccessException, IllegalArgumentException, InvocationTargetException {
		logger.debug("Invoke scenario for method [" + method + "]");

		// Created lazily so scenarios can run in a thread that never called
		// initializeGherkinHelper.
		if (GherkinHelper.methodCache.get() == null) {
			GherkinHelper.methodCache.set(new HashMap<Integer, Object>());
		}

		HashMap<Integer, Object> methodCacheObj = GherkinHelper.methodCache.get();
		Object instance = null;
		// Keyed by the declaring class's hashCode, so every scenario of one feature class in a
		// thread runs on the same instance, and its fields carry over between scenarios;
		// newInstance needs an accessible no-argument constructor.
		if (methodCacheObj.containsKey(method.getDeclaringClass().hashCode())) {
			instance = methodCacheObj.get(method.getDeclaringClass().hashCode());
		} else {
			instance = method.getDeclaringClass().newInstance();
			methodCacheObj.put(method.getDeclaringClass().hashCode(), instance);
		}
		// Called with no arguments, so scenario methods must take none; anything the scenario
		// throws arrives wrapped in InvocationTargetException.
		method.invoke(instance);
	}
}
