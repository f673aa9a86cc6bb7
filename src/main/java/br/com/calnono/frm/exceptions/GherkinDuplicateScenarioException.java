/*
 * Carries the feature and scenario names both in the message and in fields, so a handler can read
 * them without parsing the text.
 */
package br.com.calnono.frm.exceptions;

/**
 * Raised when a feature holds two scenarios of the same name.
 */
public class GherkinDuplicateScenarioException extends Exception {

	private final String featureName;

	private final String scenarioName;

	public GherkinDuplicateScenarioException(String featureName, String scenarioName) {
		super("Duplicated scenario [" + scenarioName + "] in feature [" + featureName + "].");
		this.featureName = featureName;
		this.scenarioName = scenarioName;
	}

	public String getFeatureName() {
		return featureName;
	}

	public String getScenarioName() {
		return scenarioName;
	}

}
