package com.fenlefen.common.xml.secure;

import java.util.Arrays;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a DocumentBuilderFactory wrapped around an implementation document builder factory, which is initialised
 * with secure defaults.
 * The secure defaults set as features are:
 * <ul>
 * <li>http://xml.org/sax/features/external-general-entities with the default value of false</li>
 * <li>http://xml.org/sax/features/external-parameter-entities with the default value of false</li>
 * <li>http://apache.org/xml/features/disallow-doctype-decl with the default value of true</li>
 * <li>http://apache.org/xml/features/nonvalidating/load-external-dtd with the default value of false
 * </ul>
 * The features can be changed using the following System property: <code><strong>
 * com.fenlefen.common.xml.secure.SecureDocumentBuilderFactory.SecureFeatures
 * </strong></code><br>
 * A secure feature value is a boolean value but in practice may be limited by the type of the instantiated factory
 * implementation.
 * <br>
 * <strong>Implementation Note: Details about the implementation of the secure factory</strong>
 * <br>
 * The System property "<code><strong>javax.xml.parsers.DocumentBuilderFactory</strong></code>" is set to this class name,
 * so that this class is returned by the standard factory lookup. All calls are mapped to the implementation factory using
 * the {@link FactoryProxyHelper} class, which is created once.
 */
public final class SecureDocumentBuilderFactory extends DocumentBuilderFactory
    implements FactoryProxy<DocumentBuilderFactory>
{
    /**
     * Assigned in the static block, because it has to be created while the factory property is
     * cleared.
     */
    private static final Logger logger;
    private static final String IMPL_CLASS_NAME_PROPERTY = "com.fenlefen.common.xml.secure.SecureDocumentBuilderFactory.Impl";

    private static final String IMPL_SECURE_FEATURES_NAME_PROPERTY =
        "com.fenlefen.common.xml.secure.SecureDocumentBuilderFactory.SecureFeatures";
    private static final String IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY =
        "com.fenlefen.common.xml.secure.SecureDocumentBuilderFactory.SecureAttributes";

    /**
     * Create the logger while the factory system property is cleared, then register this class as the factory.
     */
    static
    {
        // the logger may itself create a DocumentBuilderFactory, which must not be this class
        System.clearProperty( DocumentBuilderFactory.class.getName() );
        // The finally block registers this class even if logger creation throws. From then on,
        // DocumentBuilderFactory.newInstance() finds this class through the system property.
        try
        {
            logger = LoggerFactory.getLogger( SecureDocumentBuilderFactory.class );
        }
        finally
        {
            // set the factory property to use this class as the entry point
            System.setProperty( DocumentBuilderFactory.class.getName(), SecureDocumentBuilderFactory.class.getName() );
        }
    }

    /**
     * Defaults are applied to every factory the helper secures, including factories of classes
     * other than the probed implementation.
     */
    private static final SecureFeature[] DEFAULTSECUREFEATURES = new SecureFeature[]
        { new SecureFeature( "http://xml.org/sax/features/external-general-entities", false),
            new SecureFeature( "http://xml.org/sax/features/external-parameter-entities", false),
            new SecureFeature( "http://apache.org/xml/features/disallow-doctype-decl", true),
            new SecureFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        };

    // If no defaults specified for the attributes, specify an empty array
    private static final SecureAttribute[] DEFAULTSECUREATTRIBUTES = new SecureAttribute[0];

    /**
     * Adds XInclude and entity expansion, both off, to every secured factory, after the configured
     * settings.
     */
    static class DocumentBuilderFactoryHelper
        extends FactoryProxyHelper<DocumentBuilderFactory, SecureDocumentBuilderFactory>
    {

        public DocumentBuilderFactoryHelper( SecureFeaturesSettings secureFeaturesSetttings,
            SecureAttributeSettings secureAttributeSettings )
        {
            super( IMPL_CLASS_NAME_PROPERTY,
                new FactoryInfo<DocumentBuilderFactory>( DocumentBuilderFactory.class, DocumentBuilderFactory::newInstance,
                    DocumentBuilderFactory::newInstance ),
                new ProxyInfo<DocumentBuilderFactory, SecureDocumentBuilderFactory>( SecureDocumentBuilderFactory.class,
                    SecureDocumentBuilderFactory::new, factory -> new SecureDocumentBuilderFactory( factory ) ),
                new Setttings<DocumentBuilderFactory>( secureFeaturesSetttings, DocumentBuilderFactory::setFeature,
                    secureAttributeSettings, DocumentBuilderFactory::setAttribute ) );
        }

        @Override
        public DocumentBuilderFactory secureFactory( DocumentBuilderFactory factory )
        {
            // The two values below are always set last. Neither system property controls them.
            super.secureFactory( factory );

            try
            {
                // Implementations built against older JAXP versions throw
                // UnsupportedOperationException. The factory is still returned.
                factory.setXIncludeAware( false );
            }
            catch(UnsupportedOperationException e)
            {
                logger.warn( "Factory, " + factory.getClass().getName() + ", does not support XIncludeAware" );
            }

            try
            {
                factory.setExpandEntityReferences( false );
            }
            catch(UnsupportedOperationException e)
            {
                logger.warn( "Factory, " + factory.getClass().getName() + ", does not support ExpandEntityReferences" );
            }

            return factory;
        }
    }

    /**
     * Lazily create the single shared helper for the secure document builder factory.
     */
    private static synchronized FactoryProxyHelper<DocumentBuilderFactory, SecureDocumentBuilderFactory> lazyGetHelper()
    {
        // Synchronized, so one helper is shared by all threads. Building it calls the runtime
        // default factory with the property cleared, so it does not re-enter this class.
        if (helper == null)
        {
            SecureFeaturesSettings secureFeaturesSetttings =
                new SecureFeaturesSettings( IMPL_SECURE_FEATURES_NAME_PROPERTY, Arrays.asList( DEFAULTSECUREFEATURES ) );
            SecureAttributeSettings secureAttributeSettings =
                new SecureAttributeSettings( IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY, Arrays.asList( DEFAULTSECUREATTRIBUTES ) );

            helper = new DocumentBuilderFactoryHelper( secureFeaturesSetttings, secureAttributeSettings );
        }

        return helper;
    }

    /**
     * Null until the first call of lazyGetHelper.
     */
    private static FactoryProxyHelper<DocumentBuilderFactory, SecureDocumentBuilderFactory> helper;
    /**
     * Set once by a constructor; every method below delegates to it.
     */
    private DocumentBuilderFactory implementation;

    /**
     * Hides the static DocumentBuilderFactory method. It returns either a proxy or a wrapped
     * factory secured with defaults.
     */
    public static DocumentBuilderFactory newInstance( final String factoryClassName, final ClassLoader classLoader )
    {
        return lazyGetHelper().newInstance( factoryClassName, classLoader );
    }

    /**
     * Create a Secure factory initialising it with default security features.
     */
    public SecureDocumentBuilderFactory()
    {
        // Each proxy gets its own new, secured implementation.
        implementation = lazyGetHelper().newInstance();
    }

    /**
     * Wrap an already secured implementation factory.
     */
    private SecureDocumentBuilderFactory( DocumentBuilderFactory implementation )
    {
        this.implementation = implementation;
    }

    @Override
    public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
    {
        return implementation.newDocumentBuilder();
    }

    @Override
    public void setAttribute( String name, Object value ) throws IllegalArgumentException
    {
        try
        {
            // Routed through the helper so changes away from secure values are logged.
            // IllegalArgumentException passes unchanged; other checked exceptions are wrapped
            // because the signature allows only unchecked ones.
            lazyGetHelper().setAttribute( implementation, name, value );
        }
        catch(Exception e)
        {
            if (e instanceof IllegalArgumentException)
            {
                throw (IllegalArgumentException)e;
            }
            throw new RuntimeException( e );
        }
    }

    @Override
    public Object getAttribute( String name ) throws IllegalArgumentException
    {
        // Read straight from the implementation, bypassing the helper.
        return implementation.getAttribute( name );
    }

    @Override
    public void setFeature( String name, boolean value ) throws ParserConfigurationException
    {
        try
        {
            // ParserConfigurationException passes unchanged; any other checked exception is
            // wrapped.
            lazyGetHelper().setFeature( implementation, name, value );
        }
        catch(Exception e)
        {
            if (e instanceof ParserConfigurationException)
            {
                throw (ParserConfigurationException)e;
            }
            throw new RuntimeException( e );
        }
    }

    @Override
    public boolean getFeature( String name ) throws ParserConfigurationException
    {
        return implementation.getFeature( name );
    }

    @Override
    public void setValidating( boolean validating )
    {
        implementation.setValidating( validating );
    }

    @Override
    public void setIgnoringElementContentWhitespace( boolean whitespace )
    {
        implementation.setIgnoringElementContentWhitespace( whitespace );
    }

    @Override
    public void setExpandEntityReferences( boolean expandEntityRef )
    {
        // Bypasses the helper, so no change from the secured value is logged.
        implementation.setExpandEntityReferences( expandEntityRef );
    }

    @Override
    public void setIgnoringComments( boolean ignoreComments )
    {
        implementation.setIgnoringComments( ignoreComments );
    }

    @Override
    public void setCoalescing( boolean coalescing )
    {
        implementation.setCoalescing( coalescing );
    }

    @Override
    public boolean isNamespaceAware()
    {
        return implementation.isNamespaceAware();
    }

    @Override
    public void setNamespaceAware( boolean awareness )
    {
        implementation.setNamespaceAware( awareness );
    }

    @Override
    public boolean isValidating()
    {
        return implementation.isValidating();
    }

    @Override
    public boolean isIgnoringElementContentWhitespace()
    {
        return implementation.isIgnoringElementContentWhitespace();
    }

    @Override
    public boolean isExpandEntityReferences()
    {
        return implementation.isExpandEntityReferences();
    }

    @Override
    public boolean isIgnoringComments()
    {
        return implementation.isIgnoringComments();
    }

    @Override
    public boolean isCoalescing()
    {
        return implementation.isCoalescing();
    }

    @Override
    public Schema getSchema()
    {
        return implementation.getSchema();
    }

    @Override
    public void setSchema( Schema schema )
    {
        implementation.setSchema( schema );
    }

    @Override
    public void setXIncludeAware( boolean state )
    {
        // Bypasses the helper, so no change from the secured value is logged.
        implementation.setXIncludeAware( state );
    }

    @Override
    public boolean isXIncludeAware()
    {
        return implementation.isXIncludeAware();
    }

    @Override
    public DocumentBuilderFactory getImplementation()
    {
        // Changes made directly on the returned factory bypass the helper's logging.
        return implementation;
    }
}
