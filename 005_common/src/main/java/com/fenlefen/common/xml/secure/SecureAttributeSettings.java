package com.fenlefen.common.xml.secure;

import java.util.List;

/**
 * A class used to hold the valid values of a secure attribute
 *
 * @see SecureFeaturesSettings
 */
class SecureAttributeSettings extends SecureSettings<Object, SecureAttribute>
{

    /**
     * Text values are parsed with SecureAttribute.create, so they may be booleans, integers,
     * strings or class-built objects.
     */
    public SecureAttributeSettings( String propertyName, List<SecureAttribute> defaultValues )
    {
        super( propertyName, SecureAttribute::create, defaultValues );
    }
}
