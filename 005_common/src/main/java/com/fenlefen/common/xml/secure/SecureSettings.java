package com.fenlefen.common.xml.secure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The security values (features or attributes) of one kind of XML factory.<br>
 * <br>
 * The values are the defaults given to the constructor, changed or extended by the System property named by the
 * constructor. The property holds entries separated by <code>;</code>, each in the form <code>name=value</code>; the
 * value text is converted by the setting's create function. Of these values, only the ones that the factory
 * implementation supports are kept (see {@link #loadValues(BiPredicate)}).
 *
 * @param <V> The type of the values.
 * @param <S> The type of the settings.
 */
class SecureSettings<V, S extends SecureSetting<V>>
{
    private static final Logger logger = LoggerFactory.getLogger( SecureSettings.class );
    private static final String ENTRY_SEPARATOR = ";";

    private final String propertyName;
    private final BiFunction<String, String, S> creator;
    private final List<S> defaultValues;
    private List<S> supportedValues;

    /**
     * @param propertyName The name of the System property which changes or adds values.
     * @param creator The function creating a setting from its name and value text.
     * @param defaultValues The default values.
     */
    public SecureSettings( String propertyName, BiFunction<String, String, S> creator, List<S> defaultValues )
    {
        this.propertyName = Objects.requireNonNull( propertyName );
        this.creator = Objects.requireNonNull( creator );
        // The caller's list is copied, so later changes to it leave the defaults as they are.
        this.defaultValues = Collections.unmodifiableList( new ArrayList<S>( Objects.requireNonNull( defaultValues ) ) );
        // Until loadValues runs, every default counts as supported.
        this.supportedValues = this.defaultValues;
    }

    /**
     * Determine the values from the defaults and the System property, keeping only those the factory supports.
     *
     * @param isSupported tells whether the factory supports a value, by name and value.
     */
    public void loadValues( BiPredicate<String, V> isSupported )
    {
        // Keyed by name, so a property entry replaces the default of the same name. It keeps the
        // default's place in the order, and new names are appended.
        Map<String, S> values = new LinkedHashMap<String, S>();

        for (S setting : defaultValues)
        {
            values.put( setting.getKey(), setting );
        }

        String property = System.getProperty( propertyName );

        if (property != null)
        {
            // Blank entries, as between the separators of "a=1;;b=2", are skipped below. Trailing
            // empty ones are already dropped by split.
            for (String entry : property.split( ENTRY_SEPARATOR ))
            {
                if (entry.trim().isEmpty())
                {
                    continue;
                }

                // The first '=' splits, so a value may hold '=': "x=a=b" gives name "x" and value
                // "a=b".
                int pos = entry.indexOf( '=' );

                if (pos == -1)
                {
                    logger.warn( "Ignoring entry, " + entry + ", of, " + propertyName + ": expected name=value" );
                    continue;
                }

                // The creator may refuse an entry with IllegalArgumentException. That entry is
                // logged and skipped, and the rest still apply.
                try
                {
                    S setting = creator.apply( entry.substring( 0, pos ).trim(), entry.substring( pos + 1 ).trim() );
                    values.put( setting.getKey(), setting );
                }
                catch( IllegalArgumentException e )
                {
                    logger.warn( "Ignoring entry, " + entry + ", of, " + propertyName + ": " + e.getMessage() );
                }
            }
        }

        List<S> supported = new ArrayList<S>();

        // Support is tested once per name and only for the final value, after the property entries
        // have applied.
        for (S setting : values.values())
        {
            if (isSupported.test( setting.getKey(), setting.getValue() ))
            {
                supported.add( setting );
            }
        }

        // A new list is built on each call, so calling again reads the property again.
        supportedValues = Collections.unmodifiableList( supported );
    }

    /**
     * @return The default values.
     */
    public Collection<S> getDefaultValues()
    {
        return defaultValues;
    }

    /**
     * @return The values supported by the factory implementation, once {@link #loadValues(BiPredicate)} has run;
     * the default values before.
     */
    public Collection<S> getSupportedValues()
    {
        return supportedValues;
    }

    /**
     * Find the setting applied to factories that has the same name as the given one but another value.
     *
     * @param setting The setting to compare with.
     * @return The setting found, or null if none has the name or it has the same value.
     */
    public S getSameNameButOtherValue( S setting )
    {
        for (S s : supportedValues)
        {
            // Only the first setting with the name is compared.
            if (s.getKey().equals( setting.getKey() ))
            {
                // Two null values count as the same value.
                return Objects.equals( s.getValue(), setting.getValue() ) ? null : s;
            }
        }

        return null;
    }
}
