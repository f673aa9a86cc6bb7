package br.com.calnono.frm.utils;

import br.com.calnono.frm.bdd.Scenario;
import br.com.calnono.frm.bdd.Step;

import java.lang.reflect.Method;

/**
 * Final, with static members only.
 */
public final class ReflectionUtils {

	/**
	 * True when the method carries {@link Step}.
	 */
	public static boolean isStep(Method method) {
		return method.isAnnotationPresent(Step.class);
	}

	/**
	 * The {@link Step} value of the method.
	 */
	public static String getStepName(Method method) {
		return method.getAnnotation(Step.class).value();
	}

	/**
	 * True when a method annotated with {@link Scenario} stands on the calling thread's stack.
	 */
	public static boolean isBeenCalledFromAnotherScenario() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
			try {
				for (Method method : Class.forName(element.getClassName(), false, loader).getDeclaredMethods()) {
					if (method.getName().equals(element.getMethodName()) && method.isAnnotationPresent(Scenario.class)) {
						return true;
					}
				}
			} catch (ClassNotFoundException | LinkageError e) {
				// A frame whose class cannot be loaded here holds no scenario.
			}
		}
		return false;
	}

}
