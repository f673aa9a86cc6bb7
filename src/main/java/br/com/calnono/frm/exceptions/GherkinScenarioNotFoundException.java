package br.com.calnono.frm.exceptions;

/**
 * Raised when a feature has no scenario of the requested name.
 */
public class GherkinScenarioNotFoundException extends Exception {

	private final String scenarioName;

	public GherkinScenarioNotFoundException(String featureName, String scenarioName) {
		super("Scenario [" + scenarioName + "] not found in feature [" + featureName + "].");
		this.scenarioName = scenarioName;
	}

	public String getScenarioName() {
		return scenarioName;
	}

}
