package br.com.calnono.frm.interfaces;

import org.openqa.selenium.MutableCapabilities;

/**
 * Implementation responsability for specific screnarios where we mus set any options like
 * firefox profile, or any other options for web scripts.
 * @see br.com.calnono.frm.testng.TestConfig
 */

public interface CustomDriverOptions {
    
    /**
     * Generic return type lets callers take any MutableCapabilities subtype without casting.
     */
    public <T extends MutableCapabilities> T getOptions();

}
