package com.fenlefen.common.xml.secure;

import java.util.AbstractMap;

/**
 * A named security value (a feature or an attribute) that is set on an XML factory.
 *
 * @param <V> The type of the value.
 */
abstract class SecureSetting<V> extends AbstractMap.SimpleImmutableEntry<String, V>
{
    private static final long serialVersionUID = 1L;

    /**
     * The name is the entry key and the value the entry value. Neither can change once built,
     * because setValue of an immutable entry throws.
     */
    protected SecureSetting( String name, V value )
    {
        super( name, value );
    }

    /**
     * Check the text of a setting before it is converted.
     *
     * @param name the setting name
     * @param value the setting value as text
     * @throws IllegalArgumentException if the name is missing or empty, or the value is missing
     */
    protected static void validate( final String name, final String value ) throws IllegalArgumentException
    {
        // A blank name such as "  " is refused. An empty value text is allowed; only null is
        // refused.
        if ((name == null) || name.trim().isEmpty())
        {
            throw new IllegalArgumentException( "Invalid secure setting name" );
        }

        if (value == null)
        {
            throw new IllegalArgumentException( "No value for secure setting, " + name );
        }
    }
}
