/*
 * Runtime-retained, class-level annotation that names the controller class and driver-options
 * class for a test class. It also names the classpath properties file with the environment
 * settings and a dtFilePropertyAlias string, which is empty by default.
 */
package br.com.calnono.frm.testng;

import br.com.calnono.frm.base.DefaultBaseController;
import br.com.calnono.frm.interfaces.CustomDriverOptions;
import br.com.calnono.frm.utils.StandardNullOptions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface TestConfig {

	// This has no default, so every annotated class must name a DefaultBaseController subclass.
	Class<? extends DefaultBaseController> controllerType();

	// If this is omitted, StandardNullOptions is used.
	Class<? extends CustomDriverOptions> customizedOptions() default StandardNullOptions.class;

	/**
	 * Properties file, on the classpath, with the environment settings.
	 */
	String propertiesFile() default "project.properties";

	String dtFilePropertyAlias() default "";

}
