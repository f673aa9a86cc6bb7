package br.com.calnono.frm.bdd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods using {@link Gherkin} calls to execute gherkin steps must contain this annotation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Step {

    /**
     * Name of the step. Needs to be specified in the same way as within the step file
     * @return Name of the step
     */
    public String value();

}
