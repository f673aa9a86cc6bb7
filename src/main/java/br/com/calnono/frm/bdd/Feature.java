package br.com.calnono.frm.bdd;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A class containing scenarios to be executed must contain this annotation.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Feature {

    /**
     * Name of the feature. Needs to be specified in the same way as within the feature file
     * @return Name of the feature
     */
    public String value();

}
