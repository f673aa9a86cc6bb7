/*
 * Records one-off Allure report steps, optionally with a PNG screenshot and a status of skipped,
 * broken or failed. Every method follows the same sequence: it starts a step under a fresh random
 * UUID, sets its status, attaches the screenshot while the step is still open, then stops it, so
 * each call opens and closes its own step. Nothing is recorded unless the property env.appium.aws
 * reads exactly the string false; any other value skips the step silently. The methods are
 * synchronized on the class, so steps from parallel threads cannot interleave their start and stop
 * calls.
 */
package br.com.calnono.frm.helpers;

import io.qameta.allure.Allure;
import io.qameta.allure.model.Status;
import io.qameta.allure.model.StepResult;

public class AllureHelper {

	/**
	 * No status is set here, so the step keeps whatever status the new StepResult carries.
	 */
	public static synchronized void newStep(String message) {
		// The check is a case-sensitive string match, so a value such as False or TRUE also
		// suppresses the step.
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			// A new UUID per call keeps the start, update and stop calls below tied to this one
			// step.
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			Allure.getLifecycle().stopStep(UUID);
		}
	}

	public static synchronized void newStep(String message, byte[] screenshot) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			// The attachment is added between startStep and stopStep so it is stored under this
			// step rather than under the enclosing one.
			Allure.getLifecycle().addAttachment("Screenshot", "image/png", "png", screenshot);
			Allure.getLifecycle().stopStep(UUID);
		}
	}

	public static synchronized void newSkippedStep(String message) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			// The status is applied through updateStep after the step has started, because the
			// StepResult built above is passed in without one.
			Allure.getLifecycle().updateStep(UUID, s -> s.withStatus(Status.SKIPPED));
			Allure.getLifecycle().stopStep(UUID);

		}
	}

	public static synchronized void newSkippedStep(String message, byte[] screenshot) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			Allure.getLifecycle().updateStep(UUID, s -> s.withStatus(Status.SKIPPED));
			Allure.getLifecycle().addAttachment("Screenshot", "image/png", "png", screenshot);
			Allure.getLifecycle().stopStep(UUID);
		}
	}

	public static synchronized void newBrokenStep(String message) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			Allure.getLifecycle().updateStep(UUID, s -> s.withStatus(Status.BROKEN));
			Allure.getLifecycle().stopStep(UUID);
		}
	}

	public static synchronized void newBrokenStep(String message, byte[] screenshot) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			Allure.getLifecycle().updateStep(UUID, s -> s.withStatus(Status.BROKEN));
			Allure.getLifecycle().addAttachment("Screenshot", "image/png", "png", screenshot);
			Allure.getLifecycle().stopStep(UUID);
		}
	}

	public static synchronized void newFailStep(String message) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			Allure.getLifecycle().updateStep(UUID, s -> s.withStatus(Status.FAILED));
			Allure.getLifecycle().stopStep(UUID);
		}
	}

	public static synchronized void newFailStep(String message, byte[] screenshot) {
		if (PropertyHelper.getProperty("env.appium.aws").equals("false")) {
			String UUID = java.util.UUID.randomUUID().toString();
			StepResult stepResult = new StepResult().withName(message);

			Allure.getLifecycle().startStep(UUID, stepResult);
			Allure.getLifecycle().updateStep(UUID, s -> s.withStatus(Status.FAILED));
			Allure.getLifecycle().addAttachment("Screenshot", "image/png", "png", screenshot);
			Allure.getLifecycle().stopStep(UUID);
		}
	}
}
