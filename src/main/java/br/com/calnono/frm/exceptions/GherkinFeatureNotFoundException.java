package br.com.calnono.frm.exceptions;

/**
 * Raised when no scanned feature has the requested name.
 */
public class GherkinFeatureNotFoundException extends Exception {

	private final String featureName;

	public GherkinFeatureNotFoundException(String featureName) {
		super("Feature [" + featureName + "] not found.");
		this.featureName = featureName;
	}

	public String getFeatureName() {
		return featureName;
	}

}
