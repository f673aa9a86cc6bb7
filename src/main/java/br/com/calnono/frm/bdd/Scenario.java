package br.com.calnono.frm.bdd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Methods containing steps to be executed must contain this annotation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Scenario {

    /**
     * Name of the scenario. Needs to be specified in the same way as within the feature file
     * @return Name of the scenario
     */
    public String value();

}
