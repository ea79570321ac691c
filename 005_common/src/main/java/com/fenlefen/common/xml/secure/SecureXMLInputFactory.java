package com.fenlefen.common.xml.secure;

import java.io.InputStream;
import java.io.Reader;
import java.util.Arrays;

import javax.xml.stream.EventFilter;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.StreamFilter;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLReporter;
import javax.xml.stream.XMLResolver;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.util.XMLEventAllocator;
import javax.xml.transform.Source;

/**
 * An {@linkplain XMLInputFactory} implementation proxy which attempts to set 
 * {@linkplain XMLInputFactory} properties which are intended to mitigate 
 * possible abuse of input factory implementations.
 *
 */
public final class SecureXMLInputFactory extends XMLInputFactory implements FactoryProxy<XMLInputFactory> {

    /**
     * Wraps an XMLInputFactory and forwards every call to it. The property values are routed
     * through the helper.
     */
    private static final String IMPL_CLASS_NAME_PROPERTY = "com.fenlefen.common.xml.secure.SecureXMLInputFactory.Impl";

    private static final String IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY = "com.fenlefen.common.xml.secure.SecureXMLInputFactory.SecureProperties";

    /**
     * Turns off DTD support and external entities by default. They are keyed by the property name
     * above.
     */
    private static final SecureAttribute[] DEFAULTSECUREATTRIBUTES = {
        new SecureAttribute("javax.xml.stream.supportDTD",  false),
        new SecureAttribute("javax.xml.stream.isSupportingExternalEntities", false)
    };
    
    /**
     * Helper which locates the {@linkplain XMLInputFactory} implementation 
     * with the implementation class name temporarily set as a system property. 
     * When the factory returned by the StAX API is not secured 
     * the factory will be wrapped by the specified {@code FactoryProxy} implementation.
     */
    static class XMLInputFactoryHelper extends FactoryProxyHelper<XMLInputFactory, SecureXMLInputFactory> {

        /**
         * StAX has properties but no features, so only attribute settings are passed here.
         */
        public XMLInputFactoryHelper(SecureAttributeSettings secureAttributeSettings) {
            super(IMPL_CLASS_NAME_PROPERTY, 
                    new FactoryInfo<>(XMLInputFactory.class, XMLInputFactory::newFactory, XMLInputFactory::newFactory),
                    new ProxyInfo<>(SecureXMLInputFactory.class, SecureXMLInputFactory::new, impl -> new SecureXMLInputFactory(impl)),
                    new Setttings<>(secureAttributeSettings, XMLInputFactory::setProperty));
        }

        protected XMLInputFactory findFactory(final String factoryImplClassName) {
            //define the factoryId to the class name to ensure that the implementing hierarchy is found and any service providers are
            //searched last 
            final String previousFactoryId = System.setProperty(factoryImplClassName, factoryImplClassName);
            // The previous value is restored in finally, so a failed lookup does not leave the
            // factory id set to the class name. The property is JVM-wide and stays visible until
            // it is restored.
            try {
                return super.findFactory(factoryImplClassName);
            } finally {
                restoreFactoryId(factoryImplClassName, previousFactoryId);
            }
        }

        /**
         * Uses the same temporary factory id as findFactory, here with the configured
         * implementation class name.
         */
        public XMLInputFactory newInstance() {
            //define the factoryId to the class name to ensure that the implementing hierarchy is found and any service providers are
            //searched last 
            final String previousFactoryId = System.setProperty(this.factoryImplementationClass.getName(), this.factoryImplementationClass.getName());
            try {
                return super.newInstance();
            } finally {
                restoreFactoryId(this.factoryImplementationClass.getName(), previousFactoryId);
            }
        }

        /** Puts back the factory id that was set before it was set to the class name, or clears it. */
        private static void restoreFactoryId(String factoryId, String previousFactoryId) {
            // A null previous value means the property was absent. It has to be cleared, because
            // System.setProperty rejects a null value.
            if (previousFactoryId == null) {
                System.clearProperty(factoryId);
            } else {
                System.setProperty(factoryId, previousFactoryId);
            }
        }

        /**
         * No system property is set here, so the caller's factoryId and class loader drive the
         * StAX lookup.
         */
        @Override
        public SecureXMLInputFactory newInstance(String factoryId, ClassLoader classLoader) {
            final XMLInputFactory factory = XMLInputFactory.newFactory(factoryId, classLoader);
            // A factory that is already a SecureXMLInputFactory is returned as it is, which avoids
            // wrapping it twice.
            if (factory instanceof SecureXMLInputFactory) {
                return (SecureXMLInputFactory)factory;
            } else {
                return new SecureXMLInputFactory(secureFactory(factory));
            }
        }
    };
    
    private static FactoryProxyHelper<XMLInputFactory, SecureXMLInputFactory> helper;

    /**
     * Built once, on first use, under the class lock. All instances share this helper and its
     * settings.
     */
    private static synchronized FactoryProxyHelper<XMLInputFactory, SecureXMLInputFactory> lazyGetHelper() {
        if (null == helper) {
            final SecureAttributeSettings secureAttributeSettings = new SecureAttributeSettings(IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY, Arrays.asList(SecureXMLInputFactory.DEFAULTSECUREATTRIBUTES));
            helper = new XMLInputFactoryHelper(secureAttributeSettings);
        }
        return SecureXMLInputFactory.helper;
    }

    /**
     * Creates an {@linkplain XMLInputFactory} through the StAX lookup for the given
     * {@code factoryId} and {@code classLoader}; the result is wrapped in a secure proxy
     * unless it already is one.
     * 
     * @param factoryId the factory id passed to the StAX lookup
     * @param classLoader the class loader passed to the StAX lookup
     * @return a new instance managed by the proxy 
     * @throws FactoryConfigurationError not possible to create the xml input factory instance
     */
    public static javax.xml.stream.XMLInputFactory newFactory(String factoryId, ClassLoader classLoader) throws FactoryConfigurationError {
        return lazyGetHelper().newInstance(factoryId, classLoader);
    }
    
    private XMLInputFactory implementation;

    /**
     * Obtains its wrapped factory from the shared helper.
     */
    public SecureXMLInputFactory() {
        this.implementation = lazyGetHelper().newInstance();
    }
    
    /**
     * Wraps a factory the helper has already created.
     */
    private SecureXMLInputFactory(final XMLInputFactory impl) {
        this.implementation = impl;
    }
    
   
    @Override
    public XMLStreamReader createXMLStreamReader(Reader reader) throws XMLStreamException {
        return implementation.createXMLStreamReader(reader); 
    }

    @Override
    public XMLStreamReader createXMLStreamReader(Source source) throws XMLStreamException {
        return implementation.createXMLStreamReader(source); 
    }

    @Override
    public XMLStreamReader createXMLStreamReader(InputStream stream) throws XMLStreamException {
        return implementation.createXMLStreamReader(stream); 
    }

    @Override
    public XMLStreamReader createXMLStreamReader(InputStream stream, String encoding) throws XMLStreamException {
        return implementation.createXMLStreamReader(stream, encoding); 
    }

    @Override
    public XMLStreamReader createXMLStreamReader(String systemId, InputStream stream) throws XMLStreamException {
        return implementation.createXMLStreamReader(systemId, stream); 
    }

    @Override
    public XMLStreamReader createXMLStreamReader(String systemId, Reader reader) throws XMLStreamException {
        return implementation.createXMLStreamReader(systemId, reader); 
    }

    @Override
    public XMLEventReader createXMLEventReader(Reader reader) throws XMLStreamException {
        return implementation.createXMLEventReader(reader); 
    }

    @Override
    public XMLEventReader createXMLEventReader(String systemId, Reader reader) throws XMLStreamException {
        return implementation.createXMLEventReader(systemId, reader); 
    }

    @Override
    public XMLEventReader createXMLEventReader(XMLStreamReader reader) throws XMLStreamException {
        return implementation.createXMLEventReader(reader); 
    }

    @Override
    public XMLEventReader createXMLEventReader(Source source) throws XMLStreamException {
        return implementation.createXMLEventReader(source); 
    }

    @Override
    public XMLEventReader createXMLEventReader(InputStream stream) throws XMLStreamException {
        return implementation.createXMLEventReader(stream); 
    }

    @Override
    public XMLEventReader createXMLEventReader(InputStream stream, String encoding) throws XMLStreamException {
        return implementation.createXMLEventReader(stream, encoding); 
    }

    @Override
    public XMLEventReader createXMLEventReader(String systemId, InputStream stream) throws XMLStreamException {
        return implementation.createXMLEventReader(systemId, stream); 
    }

    @Override
    public XMLStreamReader createFilteredReader(XMLStreamReader reader, StreamFilter filter) throws XMLStreamException {
        return implementation.createFilteredReader(reader, filter); 
    }

    @Override
    public XMLEventReader createFilteredReader(XMLEventReader reader, EventFilter filter) throws XMLStreamException {
        return implementation.createFilteredReader(reader, filter); 
    }

    @Override
    public XMLResolver getXMLResolver() {
        return implementation.getXMLResolver();
    }

    @Override
    public void setXMLResolver(XMLResolver resolver) {
        implementation.setXMLResolver(resolver);
    }

    @Override
    public XMLReporter getXMLReporter() {
        return implementation.getXMLReporter();
    }

    @Override
    public void setXMLReporter(XMLReporter reporter) {
        implementation.setXMLReporter(reporter);
    }

    /**
     * Property changes go through the helper rather than straight to the wrapped factory, so the
     * helper sees each one.
     */
    @Override
    public void setProperty(String name, Object value) throws IllegalArgumentException {
        try {
            lazyGetHelper().setAttribute(implementation, name, value);
        } catch (Exception x) {
            // IllegalArgumentException is rethrown unchanged because it is how StAX reports an
            // unsupported property. Other exceptions are wrapped in RuntimeException.
            if (x instanceof IllegalArgumentException) throw (IllegalArgumentException) x;
            throw new RuntimeException(x);
        }
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return implementation.getProperty(name);
    }

    @Override
    public boolean isPropertySupported(String name) {
        return implementation.isPropertySupported(name);
    }

    @Override
    public void setEventAllocator(XMLEventAllocator allocator) {
        implementation.setEventAllocator(allocator);
    }

    @Override
    public XMLEventAllocator getEventAllocator() {
        return implementation.getEventAllocator();
    }
    
    @Override
    public XMLInputFactory getImplementation() {
        return implementation;
    }
}
