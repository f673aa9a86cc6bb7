/*
 * Scans features, design-step classes, scenarios and steps through GherkinHelper, initializing it
 * with the controller type if it has not been initialized yet, and keeps the results for tag-based
 * lookups. The first scanner to finish construction becomes the shared static instance that
 * getInstance returns. A tag query splits the tag string with TagHelper into AND blocks, and each
 * block into OR values. getCombinations then builds every tuple that picks one value per block,
 * and getScenariosForTags keeps each scenario whose Tags annotation holds all tags of at least one
 * tuple. Results are grouped by the Feature annotation value of the scenario's class.
 */
package br.com.calnono.frm.bdd;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.exceptions.GherkinDuplicateScenarioException;
import br.com.calnono.frm.exceptions.GherkinDuplicateStepException;
import br.com.calnono.frm.exceptions.GherkinInitializedException;
import br.com.calnono.frm.helpers.GherkinHelper;
import br.com.calnono.frm.helpers.LoggerHelper;
import br.com.calnono.frm.helpers.TagHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GherkinScanner {

    /**
     * Stays null until a constructor completes; getInstance throws until then.
     */
    protected static GherkinScanner instance;

    /** List of features (Classes) **/
    protected Set<Class<?>> features;

    /** List containing DesignStep (Classes) **/
    protected Set<Class<?>> stepLists;

    /** Grouped scenarios (Methods). Key, feature. **/
    protected HashMap<String, HashMap<String, Method>> scenarios;

    /** Local instance of logger helper **/
    protected static LoggerHelper logger = new LoggerHelper(GherkinScanner.class);

    public GherkinScanner(Class<? extends DefaultBaseController> baseControllerType)
            throws GherkinDuplicateScenarioException, GherkinDuplicateStepException, GherkinInitializedException {
        logger.debug("Gherkin scanner construction invoked");

        // Get singleton objects
        if (!GherkinHelper.isInitiated()) {
            // Only the first scan initializes GherkinHelper; later scanners reuse its data even if
            // they pass a different controller type.
            GherkinHelper.initializeGherkinHelper(baseControllerType);
        }

        this.features = GherkinHelper.getFeatures();
        this.stepLists = GherkinHelper.getDesignSteps();
        // Keyed by feature, then by scenario name; getScenarioMethod and both listing methods read
        // this map.
        this.scenarios = GherkinHelper.getScenarios(features);
        GherkinHelper.getSteps(this.stepLists);

        // The first scanner that finishes its scan becomes the shared instance. Later
        // constructions still scan but do not replace it.
        if (GherkinScanner.instance == null) {
            GherkinScanner.instance = this;
        }

        logger.debug("Gherkin scanner construction finished");
    }

    /**
     * Throws NullPointerException explicitly instead of returning null, so a call made before any
     * construction fails at this point.
     */
    public static GherkinScanner getInstance() {
        if (instance == null) {
            throw new NullPointerException("Instance of gherkin was not initialized");
        }

        return instance;
    }

    /**
     * Returns null for a null or empty tag string, which is distinct from an empty map (a valid
     * query with no match). For example, AND blocks whose OR values are [a,b] and [c] give the
     * tuples [a,c] and [b,c], so a scenario matches if it has both a and c, or both b and c.
     */
    public Map<String, List<String>> getFeaturesScenariosNames(String tags) {
        logger.debug("Get features and scenarios names invoked for tags[" + tags + "]");

        if (tags != null && !tags.isEmpty()) {
            String[] andBlocks = TagHelper.getANDBlocks(tags);

            List<String[]> andValues = new ArrayList<String[]>();

            for (String andBlock : andBlocks) {
                andValues.add(TagHelper.getORBlocks(andBlock));
            }

            List<String[]> combinatedValues = getCombinations(andValues);
            logger.debug("Combinated values for tags [" + tags + "] is [" + combinatedValues + "]");
            return getScenariosForTags(combinatedValues);
        }

        return null;
    }

    /**
     * Every scanned scenario is listed, whether or not it has tags. The contains check keeps a
     * scenario name from being listed twice under one feature.
     */
    public Map<String, List<String>> getAllFeaturesScenarios() {
        logger.debug("Get all features and scenarios");
        Map<String, List<String>> results = new HashMap<String, List<String>>();

        for (String feature : scenarios.keySet()) {
            for (String scenario : scenarios.get(feature).keySet()) {
                Method methodScenario = scenarios.get(feature).get(scenario);
                Feature featureAnnotation = methodScenario.getDeclaringClass().getAnnotation(Feature.class);
                Scenario scenarioAnnotation = methodScenario.getAnnotation(Scenario.class);

                if (!results.containsKey(featureAnnotation.value())) {
                    results.put(featureAnnotation.value(), new ArrayList<String>());
                }

                if (!results.get(featureAnnotation.value()).contains(scenarioAnnotation.value())) {
                    results.get(featureAnnotation.value()).add(scenarioAnnotation.value());
                }
            }
        }

        logger.debug("All Feature and scenarios [" + results + "]");
        return results;
    }

    /**
     * Scenarios without a Tags annotation never match. A scenario matched by several tuples is
     * listed only once.
     */
    public Map<String, List<String>> getScenariosForTags(List<String[]> tags) {
        logger.debug("Get scenarios for tags [" + tags + "] invoked");
        Map<String, List<String>> results = new HashMap<String, List<String>>();

        for (String[] tagsSearched : tags) {
            for (String feature : scenarios.keySet()) {
                for (String scenario : scenarios.get(feature).keySet()) {
                    Method methodScenario = scenarios.get(feature).get(scenario);

                    if (methodScenario.isAnnotationPresent(Tags.class)) {
                        Tags tagsObj = methodScenario.getAnnotation(Tags.class);
                        String[] tagsExistent = tagsObj.value();

                        // Tags are compared by exact string equality. The match fails on the first
                        // searched tag that the scenario does not declare.
                        boolean contains = true;
                        for (String tag : tagsSearched) {
                            if (!Arrays.asList(tagsExistent).contains(tag)) {
                                contains = false;
                                break;
                            }
                        }

                        if (contains) {
                            Feature featureAnnotation = methodScenario.getDeclaringClass().getAnnotation(Feature.class);
                            Scenario scenarioAnnotation = methodScenario.getAnnotation(Scenario.class);

                            if (!results.containsKey(featureAnnotation.value())) {
                                results.put(featureAnnotation.value(), new ArrayList<String>());
                            }

                            if (!results.get(featureAnnotation.value()).contains(scenarioAnnotation.value())) {
                                results.get(featureAnnotation.value()).add(scenarioAnnotation.value());
                            }
                        }
                    }
                }
            }
        }

        logger.debug("Get scenarios for tags [" + tags + "] with results [" + results + "]");
        return results;
    }

    /**
     * An unknown feature makes the outer get return null, so the call throws NullPointerException.
     * An unknown scenario in a known feature returns null.
     */
    public Method getScenarioMethod(String featureName, String scenarioName) {
        logger.debug("Get scenario method for feature [" + featureName + "] and scenario [" + scenarioName + "]");

        return scenarios.get(featureName).get(scenarioName);
    }

    /**
     * Builds every pair in a-major order; for example, a=[x,y] and b=[z] give [x,z] then [y,z]. If
     * either array is empty, the result is empty.
     */
    public List<String[]> getCombination(String[] a, String[] b) {
        logger.debug("Get combination for String[] a [" + a + "] and String[] b [" + b + "]");

        List<String[]> result = new ArrayList<String[]>();

        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                result.add(new String[] { a[i], b[j] });
            }
        }

        logger.debug("Get combination for String[] a [" + a + "] and String[] b [" + b + "] with result [" + result + "]");
        return result;
    }

    /**
     * Prepends each value of b to every existing tuple, grouping the output by the new value. For
     * example, a=[[b1,c],[b2,c]] and b=[a] give [a,b1,c] then [a,b2,c].
     */
    public List<String[]> getCombination(List<String[]> a, String[] b) {
        logger.debug("Get combination for List<String[]> a [" + a + "] and String[] b [" + b + "]");

        List<String[]> result = new ArrayList<String[]>();

        for (String newValue : b) {
            for (String[] values : a) {
                List<String> newEntry = new ArrayList<String>();
                newEntry.add(newValue);

                for (String value : values) {
                    newEntry.add(value);
                }

                result.add(newEntry.toArray(new String[] {}));
            }
        }

        logger.debug(
                "Get combination for List<String[]> a [" + a + "] and String[] b [" + b + "] with result [" + result + "]");
        return result;
    }

    /**
     * A single block yields one one-element tuple per tag. An empty list skips the loop and
     * returns an empty list, which then matches no scenario.
     */
    public List<String[]> getCombinations(List<String[]> originalList) {
        logger.debug("Get combination for List<String[]> originalList [" + originalList + "]");

        List<String[]> cartesianLists = new ArrayList<String[]>();

        if (originalList.size() == 1) {
            for (String tag : originalList.get(0)) {
                cartesianLists.add(new String[] { tag });
            }
            return cartesianLists;
        }

        // Folds from the last block back to the first, so prepending keeps the tuple in block
        // order. For blocks [a], [b1,b2], [c]: i=2 gives [b1,c],[b2,c], and i=1 gives
        // [a,b1,c],[a,b2,c].
        for (int i = originalList.size() - 1; i > 0; i--) {
            if (i == originalList.size() - 1) {
                cartesianLists = getCombination(originalList.get(i - 1), originalList.get(i));
            } else {
                cartesianLists = getCombination(cartesianLists, originalList.get(i - 1));
            }
        }

        logger.debug(
                "Get combination for List<String[]> originalList [" + originalList + "] with results [" + cartesianLists + "]");
        return cartesianLists;
    }

}
