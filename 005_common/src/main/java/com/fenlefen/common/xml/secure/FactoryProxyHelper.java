package com.fenlefen.common.xml.secure;

import java.util.Collection;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for creating a secure wrapper for an XML factory<br>
 * <br>
 * To use the helper, it is necessary to:
 * <ul>
 * <li>have a class that is used as a proxy for the XML factory
 * <li>create "onetime" instance of this class and use to create instances of the factory returning the instances created by
 * the proxy.
 * </ul>
 * Before a factory object is returned, the "secure" values are set on the factory based on the default values defined by the
 * constructor and the contents of the System properties identified by the constructor.
 * 
 */
class FactoryProxyHelper<T, P extends T>
{
    /**
     * Class used to store information about the main factory used in the helper.
     *
     * @param <T> The type of the factory.
     */
    public static class FactoryInfo<T>
    {
        /**
         * Name of the factory type. It is also the system property that findFactory clears while
         * it creates the runtime default.
         */
        private final String className;
        /**
         * Called with no arguments so the runtime picks the factory class.
         */
        private final Supplier< T> defaultInstantiator;
        /**
         * Receives a class name and a class loader; findFactory(String) passes a null loader.
         */
        private final BiFunction< String, ClassLoader, T> instantiatorWithArgs;

        /**
         * @param factoryClass the class of main factory.
         * @param defaultInstantiator The instantiator that is used by the helper to create an instance of the factory.
         * @param withArgsInstantiator The instantiator that is used by the helper to create a specific instance of the factory.
         */
        public FactoryInfo( Class<T> factoryClass, Supplier<T> defaultInstantiator,
            BiFunction<String, ClassLoader, T> withArgsInstantiator )
        {
            this.className = Objects.requireNonNull( factoryClass).getName();
            this.defaultInstantiator = Objects.requireNonNull( defaultInstantiator );
            this.instantiatorWithArgs = Objects.requireNonNull( withArgsInstantiator );
        }
    }

    /**
     * Class used to store information about an proxy (wrapper) class used around the main factory in the helper. The type of
     * the proxy class must be a sub-type of the factory class.
     *
     * @param <T> The type of the factory/proxy.
     * @param <P> The proxy type.
     */
    public static class ProxyInfo<T, P extends T>
    {
        /**
         * Compared with system property values so the proxy is never chosen as its own
         * implementation.
         */
        private final String className;
        /**
         * Used when a caller asks for the implementation or proxy class by name; the resulting
         * proxy builds its own secured implementation.
         */
        private final Supplier<P> defaultInstantiator;
        /**
         * Wraps a factory that secureFactory has already secured.
         */
        private Function<T, P> instantiatorWithArgs;

        /**
         * @param proxyClass the class of the proxy for the factory class.
         * @param defaultInstantiator The instantiator that is used by the helper to create an instance of the proxy/factory.
         * @param instantiatorWithArgs The instantiator that is used by the helper to create a specific instance of the
         * proxy/factory.
         */
        public ProxyInfo( Class<P> proxyClass, Supplier<P> defaultInstantiator, Function<T, P> instantiatorWithArgs )
        {
            this.className = Objects.requireNonNull( proxyClass).getName();
            this.defaultInstantiator = Objects.requireNonNull( defaultInstantiator );
            this.instantiatorWithArgs = Objects.requireNonNull( instantiatorWithArgs );
        }
    }

    /**
     * Class used to define the functions that will be used to set features and attributes on the factory by the proxy helper.
     *
     * @param <T> The type of the factory/proxy.
     */
    public static class Setttings<T>
    {
        private final SecureFeaturesSettings secureFeaturesSetttings;
        private final ValuesFuction<T, Boolean> setFeature;
        private final SecureAttributeSettings secureAttributeSettings;
        private final ValuesFuction<T, Object> setAttribute;

        /**
         * Either kind of setting may be null, which turns it off. A non-null settings object
         * without its setter is rejected here, so later calls never reach a null setter.
         */
        public Setttings( SecureFeaturesSettings secureFeaturesSetttings, ValuesFuction<T, Boolean> setFeature,
            SecureAttributeSettings secureAttributeSettings, ValuesFuction<T, Object> setAttribute )
        {
            if ((secureFeaturesSetttings != null) && (setFeature == null))
            {
                throw new IllegalArgumentException(
                    "When secureFeaturesSetttings is non-null then, setFeature must be non-null" );
            }

            if ((secureAttributeSettings != null) && (setAttribute == null))
            {
                throw new IllegalArgumentException(
                    "When secureAttributeSettings is non-null then, setAttribute must be non-null" );
            }

            this.secureFeaturesSetttings = secureFeaturesSetttings;
            this.setFeature = setFeature;
            this.secureAttributeSettings = secureAttributeSettings;
            this.setAttribute = setAttribute;
        }
        public Setttings( SecureFeaturesSettings secureFeaturesSetttings, ValuesFuction<T, Boolean> setFeature )
        {
            this( secureFeaturesSetttings, setFeature, null, null );
        }

        public Setttings( SecureAttributeSettings secureAttributeSettings, ValuesFuction<T, Object> setAttribute )
        {
            this( null, null, secureAttributeSettings, setAttribute );
        }
    }

    // generic API is used for against the (possible) large range of factory implementations whitch may be loaded by the System
    @FunctionalInterface
    public interface ValuesFuction<T, V>
    {
        /**
         * May throw any exception. Callers choose between setSafe, which logs and continues, and
         * isSupported, which probes.
         */
        void set( T m, String name, V value ) throws Exception;

        /**
         * Failures are logged and swallowed, so one rejected value does not stop the rest from
         * being applied. The stack trace is added only when debug is enabled.
         */
        default void setSafe( T m, String name, V value )
        {
            try
            {
                set( m, name, value );
            }
            catch( Exception e )
            {
                if (logger.isDebugEnabled())
                {
                    logger.warn( "Unable to set, " + name + ", to value, " + value + ", for, " + m.getClass().getName(), e );
                }
                else
                {
                    logger.warn( "Unable to set, " + name + ", to value, " + value + ", for, " + m.getClass().getName() +
                        ": " + e.getMessage() );
                }
            }
        }

        /**
         * Probes by really setting the value, so on success the factory passed in keeps it. Any
         * exception counts as unsupported.
         */
        default boolean isSupported( T m, String name, V value )
        {
            try
            {
                set( m, name, value );
                return true;
            }
            catch( Exception e )
            {
                logger.warn( "Factory, " + m.getClass().getName() + "does not support, " + name );
                return false;
            }
        }
    }

    private static final Logger logger = LoggerFactory.getLogger( FactoryProxyHelper.class );
    /**
     * Exact runtime class of the factory probed in init. secureFactory compares against it with
     * equals, so subclasses count as other classes.
     */
    protected Class<? extends T> factoryImplementationClass;
    protected final String factoryImplClassPropName;

    protected final FactoryInfo<T> factoryInfo;
    protected final ProxyInfo<T, P> proxyInfo;
    protected final Setttings<T> settings;

    /**
     * Create a helper for a factory type. If the system property named by factoryImplClassPropName defines an
     * implementation class, that class is used as the factory implementation, otherwise the default factory of the runtime
     * is used. The settings supported by the chosen implementation are determined once, here.
     * 
     * @param factoryImplClassPropName The name of the system property which defines the factory class implementation.
     * @param factoryInfo A factory info instance which uniquely defines the actual factory wrapped (or partially wrapped)
     * instances of this class.
     * @param proxyInfo A proxy info instance which uniquely defines the actual proxy instances of this class.
     * @param settings A settings instance which defines the mechanism used by the helper to set features and attributes
     * @throws Error If the system property names the proxy class itself as the implementation class.
     */
    public FactoryProxyHelper( String factoryImplClassPropName, FactoryInfo<T> factoryInfo, ProxyInfo<T, P> proxyInfo,
        Setttings<T> settings )
    {
        this.factoryImplClassPropName = Objects.requireNonNull( factoryImplClassPropName );
        // Runs only with assertions enabled. An empty name is still rejected by System.getProperty
        // in init, but a blank one is not.
        assert !this.factoryImplClassPropName.trim().isEmpty();
        this.factoryInfo = Objects.requireNonNull( factoryInfo );
        this.proxyInfo = Objects.requireNonNull( proxyInfo );
        this.settings = Objects.requireNonNull( settings );

        // Constructing the helper instantiates one factory and probes every setting on it. Only
        // the class of that factory is kept.
        factoryImplementationClass = init();
    }

    /**
     * Find a factory implementation class (dependent on whether the factory's implementation class is defined) and initialise
     * it with it's class defaults.
     */
    @SuppressWarnings( "unchecked")
    protected Class<T> init()
    {
        String factoryImplClassName = System.getProperty( factoryImplClassPropName );
        T factory;

        // A blank property value is treated as unset.
        if ((factoryImplClassName == null) || factoryImplClassName.trim().isEmpty())
        {
            factory = findFactory();
        }
        else
        {
            // The proxy's no-arg constructor goes back through the helper, so using the proxy as
            // the implementation would recurse.
            if (factoryImplClassName.equals( proxyInfo.className ))
            {
                throw new Error( "Implementation factory class define in system property, " + factoryImplClassPropName +
                    ", cannot be the same as the proxy class, " + proxyInfo.className );
            }

            factory = findFactory( factoryImplClassName );
        }

        if (settings.secureFeaturesSetttings != null)
        {
            // set only supported feature - each factory implements differently
            settings.secureFeaturesSetttings.loadValues( ( n, v) -> settings.setFeature.isSupported( factory, n, v ) );
        }

        if (settings.secureAttributeSettings != null)
        {
            // set only supported attributes - each factory implements differently
            settings.secureAttributeSettings.loadValues( ( n, v) -> settings.setAttribute.isSupported( factory, n, v ) );
        }

        // The cast is unchecked; the result is the exact runtime class of the probed factory.
        return (Class<T>)factory.getClass();
    }

    /**
     * Set a secure feature on a factory.
     * 
     * @param factory The factory the feature is set for
     * @param name the feature name
     * @param value the feature value
     * @throws Exception if there is a problem setting the feature
     */
    public void setFeature( T factory, String name, Boolean value ) throws Exception
    {
        if (settings.secureFeaturesSetttings != null)
        {
            // A non-null result is logged as a change away from a secure value. The new value is
            // set regardless.
            SecureFeature v = settings.secureFeaturesSetttings
                .getSameNameButOtherValue( new SecureFeature( name, value ) );

            if (v != null)
            {
                logger.warn( "For factory, " + factoryImplementationClass.getName() +
                    ". Security feature, " + name + ", is to be changed from, " +
                    v.getValue() + ", to, " + value );
            }

            // Unlike secureFactory, failures here propagate to the caller.
            settings.setFeature.set( factory, name, value );
        }
        else
        {
            // Without feature settings there is no setter to call.
            throw new UnsupportedOperationException(
                "Factory, " + factoryImplementationClass.getName() + " does not support SetFeature" );
        }
    }

    /**
     * Set a secure attribute on a factory.
     * 
     * @param factory The factory the feature is set for
     * @param name the attribute name
     * @param value the attribute value
     * @throws Exception if there is a problem setting the attribute
     */
    public void setAttribute( T factory, String name, Object value ) throws Exception
    {
        if (settings.secureAttributeSettings != null)
        {
            SecureAttribute v = settings.secureAttributeSettings
                .getSameNameButOtherValue( new SecureAttribute( name, value ) );

            if (v != null)
            {
                logger.warn( "For factory, " + factoryImplementationClass.getName() +
                    ". Security attribute, " + name + ", is to be changed from, " +
                    v.getValue() + ", to, " + value );
            }

            settings.setAttribute.set( factory, name, value );
        }
        else
        {
            throw new UnsupportedOperationException(
                "Factory, " + factoryImplementationClass.getName() + " does not support setAttribute" );
        }
    }

    /**
     * The parameter shadows the settings field.
     */
    private <V> void setValues( T factory, Collection<? extends SecureSetting<V>> settings, ValuesFuction<T, V> setter )
    {
        // flatten the list and forward to be handled by the mapper set
        settings.forEach( v -> setter.setSafe( factory, v.getKey(), v.getValue() ) );
    }

    /**
     * Secure a previously instantiated factory. If the factory is of the implementation class the supported security values
     * are set on it, otherwise only the default security values are set.
     * 
     * @return The secured factory
     */
    public T secureFactory( T factory )
    {
        // Supported values were probed only against the implementation class, so a factory of any
        // other class gets only the defaults.
        boolean onlyDefault = !factory.getClass().equals( factoryImplementationClass );

        if (settings.secureFeaturesSetttings != null)
        {
            if (onlyDefault)
            {
                setValues( factory, settings.secureFeaturesSetttings.getDefaultValues(), settings.setFeature );
            }
            else
            {
                setValues( factory, settings.secureFeaturesSetttings.getSupportedValues(), settings.setFeature );
            }
        }

        if (settings.secureAttributeSettings != null)
        {
            if (onlyDefault)
            {
                setValues( factory, settings.secureAttributeSettings.getDefaultValues(), settings.setAttribute );
            }
            else
            {
                setValues( factory, settings.secureAttributeSettings.getSupportedValues(), settings.setAttribute );
            }
        }

        return factory;
    }

    /**
     * Return a new secure factory object of the implementation class.<br>
     * Security values are set on the instantiated factory.
     *
     * @return The secured factory.
     */
    public T newInstance()
    {
        // Each call creates a new factory of the probed class through that class's own loader.
        T factory = factoryInfo.instantiatorWithArgs.apply( factoryImplementationClass.getName(),
            factoryImplementationClass.getClassLoader() );
        return secureFactory( factory );
    }

    /**
     * Return a secure factory object of the type defined by the factory class name. Default security values are set on the
     * instantiated factory.
     *
     * @param factoryClassName The factory class name to instantiate
     * @param classLoader A ClassLoader to use to load and instantiate factory object
     * @return The secure factory
     */
    public P newInstance( String factoryClassName, ClassLoader classLoader )
    {
        // Throws NullPointerException on a null name. In the first branch the class loader is
        // ignored, and the proxy builds its implementation through newInstance(). Any other name
        // is instantiated, given default values, and wrapped.
        if (factoryClassName.equals( factoryImplementationClass.getName() ) ||
            factoryClassName.equals( proxyInfo.className ))
        {
            return proxyInfo.defaultInstantiator.get();
        }
        else
        {
            T factory = factoryInfo.instantiatorWithArgs.apply( factoryClassName, classLoader );
            return proxyInfo.instantiatorWithArgs.apply( secureFactory( factory ) );
        }
    }

    /**
     * Create the runtime's default factory, with the factory system property cleared while doing so, so that the proxy
     * class itself is not returned.
     */
    protected T findFactory()
    {
        // clearProperty returns the previous value. With the property still set, the standard
        // lookup could return the proxy class and recurse.
        String factoryWrapperClassName = System.clearProperty( factoryInfo.className );

        // Also warns when the property was not set at all.
        if (!proxyInfo.className.equals( factoryWrapperClassName ))
        {
            logger.warn( "Factory Implementation for, " + factoryInfo.className + " is not the secure examplecorp implementation, " +
                proxyInfo.className );
        }

        // The finally block restores the property even when instantiation throws; a property that
        // was unset stays cleared.
        try
        {
            return factoryInfo.defaultInstantiator.get();
        }
        finally
        {
            // leaves the System property the same as when found
            if (factoryWrapperClassName != null)
            {
                System.setProperty( factoryInfo.className, factoryWrapperClassName );
            }
        }
    }
    /**
     * @param factoryImplClassName the factory's class name
     *
     * @return an instance of the named factory implementation class.
     */
    protected T findFactory( String factoryImplClassName )
    {
        // For the JAXP newInstance(String, ClassLoader) methods, a null loader means the context
        // class loader is used.
        return factoryInfo.instantiatorWithArgs.apply( factoryImplClassName, null );
    }
}
