package br.com.calnono.frm.testng;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rript TestNG custom annotation for datatable references. Must be used on test methods, 
 * where we have datatable base test scenarios
 * 
 * 
 * @see br.com.calnono.frm.testng.TestConfig
 */

@Target(ElementType.METHOD)

@Retention(RetentionPolicy.RUNTIME)
public @interface DataTableConfig {

    /** Test case logical name */
    int ct();

    /** Worksheet name */
    String wsName() default "";

}
