/*
 * Wraps a single flag saying whether a valid license is available, read through isLicense and
 * changed through setLicense.
 */
package com.fenlefen.common.apiserver.model;

import com.fenlefen.api.annotations.md.Description;
import com.fenlefen.api.annotations.md.SampleValue;
import com.fenlefen.api.annotations.md.Summary;

@Summary(value = "API Manager license configuration")
@Description("Specifies whether or not a valid license is available for the API Manager.")
public class LicenseConfig {

    /**
     * A private primitive, so it is never null and can be reached only through the accessors
     * below.
     */
    @Summary(value = "Indicates whether or not a valid license is available")
    @SampleValue(value = "true")
    private boolean license;

    /**
     * Leaves the flag false until setLicense is called.
     */
    public LicenseConfig() {
    }

    public LicenseConfig(boolean license) {
        this.license = license;
    }

    public boolean isLicense() {
        return license;
    }

    public void setLicense(boolean license) {
        this.license = license;
    }
    
    
}
