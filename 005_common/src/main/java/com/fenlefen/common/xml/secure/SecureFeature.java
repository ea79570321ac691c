package com.fenlefen.common.xml.secure;

/**
 * Structure used to hold the valid values of a secure feature
 *
 * @see SecureFeaturesSettings
 */
final class SecureFeature extends SecureSetting<Boolean>
{

    private static final long serialVersionUID = 1L;

    public SecureFeature( String featureName, Boolean featureValue )
    {
        super( featureName, featureValue );
    }

    public static SecureFeature create( final String name, final String value ) throws IllegalArgumentException
    {
        validate( name, value );

        // Just a little bit more validation
        if (value.trim().isEmpty())
            throw new IllegalArgumentException( "Invalid SecureFeature value" );

        // Only "true", ignoring case, gives true. Any other non-blank text gives false.
        return new SecureFeature( name, Boolean.parseBoolean( value ) );
    }
}
