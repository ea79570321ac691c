package com.fenlefen.common.xml.secure;

/**
 * Stores an attribute that can be a boolean, an integer, a string or an object of a named class.
 *
 */
final class SecureAttribute extends SecureSetting<Object>
{
    private static final long serialVersionUID = 1L;
    private static final String CLASSTOKEN = "@@class=";

    /**
     * Security attribute holds a name and a value as an any object
     * 
     * @param attributeName
     * @param attributeValue
     */
    public SecureAttribute( String attributeName, Object attributeValue )
    {
        super( attributeName, attributeValue );
    }

    /**
     * Parsing order: class token, then true/false ignoring case, then int, and finally the trimmed
     * string.
     */
    public static SecureAttribute create( final String name, final String value ) throws IllegalArgumentException
    {
        validate( name, value );

        String theValue = value.trim();
        Object theValueObject;

        // The token is searched in the untrimmed value, so pos indexes value, not theValue.
        int pos = value.indexOf( CLASSTOKEN );

        if (pos != -1)
        {
            String className = "";

            if (pos + CLASSTOKEN.length() + 1 < value.length())
            {
                className = value.substring( pos + CLASSTOKEN.length() ).trim();
            }

            if (className.isEmpty())
            {
                throw new IllegalArgumentException( "No class was defined" );
            }

            theValue = value.substring( 0, pos ).trim();

            try
            {
                // The named class needs a public constructor taking one String. It is loaded
                // through Class.forName.
                theValueObject = Class.forName( className ).getConstructor( new Class[]
                    { String.class } ).newInstance( new Object[]
                { theValue } );
            }
            catch(Exception e)
            {
                // Any reflection failure becomes IllegalArgumentException, carrying only the
                // cause's message.
                throw new IllegalArgumentException( e.getMessage() );
            }
        }
        else if (theValue.equalsIgnoreCase( Boolean.TRUE.toString() ))
        {
            theValueObject = Boolean.TRUE;
        }
        else if (theValue.equalsIgnoreCase( Boolean.FALSE.toString() ))
        {
            theValueObject = Boolean.FALSE;
        }
        else
        {
            //
            // Try to parse as integer
            //
            try
            {
                // "042" gives 42. "0x10" and numbers outside the int range stay strings.
                theValueObject = Integer.parseInt( theValue );
            }
            catch(NumberFormatException e)
            {
                theValueObject = null;
            }

            // let it go as a string
            if (theValueObject == null)
            {
                theValueObject = theValue;
            }
        }

        // The name is trimmed here, unlike in SecureFeature.create.
        return new SecureAttribute( name.trim(), theValueObject);
    }
}
