package com.fenlefen.common.xml.secure;

import java.util.List;

/**
 * A class used to hold the secure XML features, with boolean values, which are applied to a factory.
 */

class SecureFeaturesSettings extends SecureSettings<Boolean, SecureFeature>
{
    /**
     * Text values are parsed with SecureFeature.create, so each must be non-blank and reads as
     * true only for "true".
     */
    public SecureFeaturesSettings( final String propertyName, final List<SecureFeature> defaultValues )
    {
        super( propertyName, SecureFeature::create, defaultValues );
    }
}
