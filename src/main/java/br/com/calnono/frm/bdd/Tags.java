package br.com.calnono.frm.bdd;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Tags {

    /**
     * Tags to be associated with the scenario
     * @return Tags of the scenario
     */
    public String[] value();

}
