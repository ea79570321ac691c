/*
 * Wraps a TransformerFactory obtained through FactoryProxyHelper, with default settings that turn
 * on FEATURE_SECURE_PROCESSING and give empty values to the external DTD and stylesheet access
 * attributes. Most methods pass straight to the wrapped factory. setFeature and setAttribute
 * instead go through the shared helper with the wrapped factory as target. The SAX-specific
 * methods work only when the wrapped factory reported SAXTransformerFactory.FEATURE at
 * construction. One static helper is built lazily and shared by both constructors and the static
 * newInstance.
 */
package com.fenlefen.common.xml.secure;

import java.util.Arrays;

import javax.xml.XMLConstants;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

public final class SecureTransformerFactory extends SAXTransformerFactory implements FactoryProxy<TransformerFactory> {

  /**
   * Passed as the first argument to FactoryProxyHelper, next to the factory and proxy info.
   */
  private static final String IMPL_CLASS_NAME_PROPERTY = "com.fenlefen.common.xml.secure.SecureTransformerFactory.Impl";
  
  private static final String IMPL_SECURE_FEATURES_NAME_PROPERTY = "com.fenlefen.common.xml.secure.SecureTransformerFactory.SecureFeatures";
  
  private static final String IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY = "com.fenlefen.common.xml.secure.SecureTransformerFactory.SecureAttributes";
  
  /**
   * Default feature list handed to SecureFeaturesSettings together with
   * IMPL_SECURE_FEATURES_NAME_PROPERTY.
   */
  private static final SecureFeature[] DEFAULTSECUREFEATURES = {
      new SecureFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true)
  };
  
  /**
   * Default attribute list handed to SecureAttributeSettings together with
   * IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY.
   */
  private static final SecureAttribute[] DEFAULTSECUREATTRIBUTES = {
      new SecureAttribute(XMLConstants.ACCESS_EXTERNAL_DTD,  ""),
      new SecureAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET,  ""),
  };
  
  private final TransformerFactory implementation;

  /**
   * Set once in each constructor from getFeature, so the SAX methods test this flag instead of
   * asking the wrapped factory on every call.
   */
  private final boolean isSAXTransformerFactory;

  /**
   * Shared by all instances and read or written only inside lazyGetHelper.
   */
  private static FactoryProxyHelper<TransformerFactory, SecureTransformerFactory> helper;

  /**
   * Synchronized so that concurrent first calls build a single helper; every later call returns
   * that same instance.
   */
  private static synchronized FactoryProxyHelper<TransformerFactory, SecureTransformerFactory> lazyGetHelper() {
      if (null == helper) {
          final SecureFeaturesSettings secureFeaturesSetttings = new SecureFeaturesSettings(IMPL_SECURE_FEATURES_NAME_PROPERTY, Arrays.asList(SecureTransformerFactory.DEFAULTSECUREFEATURES));
          final SecureAttributeSettings secureAttributeSettings = new SecureAttributeSettings(IMPL_SECURE_ATTRIBUTES_NAME_PROPERTY, Arrays.asList(SecureTransformerFactory.DEFAULTSECUREATTRIBUTES));
          // The helper receives four things: both TransformerFactory.newInstance overloads as
          // lookups, both constructors of this class as proxy builders, and setFeature and
          // setAttribute as the operations that apply the settings to a wrapped factory.
          helper = new FactoryProxyHelper<>(IMPL_CLASS_NAME_PROPERTY, 
                  new FactoryProxyHelper.FactoryInfo<>(TransformerFactory.class, TransformerFactory::newInstance, TransformerFactory::newInstance),
                  new FactoryProxyHelper.ProxyInfo<>(SecureTransformerFactory.class, SecureTransformerFactory::new, SecureTransformerFactory::new),
                  new FactoryProxyHelper.Setttings<>(secureFeaturesSetttings, TransformerFactory::setFeature, secureAttributeSettings, TransformerFactory::setAttribute));
      }
      return SecureTransformerFactory.helper;
  }

  /**
   * Creates a new secure transformer factory using the specified top level factory and class loader.
   * @param factoryClassName the name of the top level factory to use
   * @param classLoader the class loader to use
   * @return the new instance of the secure transformer factory.
   * @throws TransformerFactoryConfigurationError if not possible to create the specified proxy instance
   */
  public static TransformerFactory newInstance(final String factoryClassName, final ClassLoader classLoader) throws TransformerFactoryConfigurationError {
      // The helper's two-argument newInstance decides how the named factory is located and what is
      // returned.
      return lazyGetHelper().newInstance(factoryClassName, classLoader);
  }

  /**
   * The implementation comes from the helper's no-argument newInstance, and SAX support is probed
   * at once so the flag is fixed for this object's lifetime.
   */
  public SecureTransformerFactory() {
    implementation = lazyGetHelper().newInstance();
    isSAXTransformerFactory = implementation.getFeature(javax.xml.transform.sax.SAXTransformerFactory.FEATURE);
  }

  /**
   * Reached through the SecureTransformerFactory::new reference given to ProxyInfo, wrapping a
   * factory the helper already created.
   */
  private SecureTransformerFactory(TransformerFactory implementation) {
      this.implementation = implementation;
      isSAXTransformerFactory = implementation.getFeature(javax.xml.transform.sax.SAXTransformerFactory.FEATURE);
  }

  public final Transformer newTransformer(Source source) throws TransformerConfigurationException {
    return implementation.newTransformer(source);
  }

  public final Transformer newTransformer() throws TransformerConfigurationException {
    return implementation.newTransformer();
  }

  public final Templates newTemplates(Source source) throws TransformerConfigurationException {
    return implementation.newTemplates(source);
  }

  public final Source getAssociatedStylesheet(Source source, String media, String title, String charset) throws TransformerConfigurationException {
    return implementation.getAssociatedStylesheet(source, media, title, charset);
  }

  public final void setURIResolver(URIResolver resolver) {
    implementation.setURIResolver(resolver);
  }

  public final URIResolver getURIResolver() {
    return implementation.getURIResolver();
  }

  /**
   * TransformerConfigurationException is rethrown unchanged. Any other exception, including
   * unchecked ones such as NullPointerException, reaches the caller wrapped in a RuntimeException.
   */
  public final void setFeature(String name, boolean value) throws TransformerConfigurationException {
      try {
          lazyGetHelper().setFeature(implementation, name, value);
      } catch (Exception x) {
          if (x instanceof TransformerConfigurationException) throw (TransformerConfigurationException) x;
          throw new RuntimeException(x);
      }
  }

  /**
   * Reads the wrapped factory directly, so the result shows whatever the helper's setFeature left
   * in place.
   */
  public final boolean getFeature(String name) {
      return implementation.getFeature(name);
  }

  /**
   * IllegalArgumentException, the exception TransformerFactory.setAttribute declares for
   * unrecognised names, passes through as is. Everything else is wrapped in a RuntimeException.
   */
  public final void setAttribute(String name, Object value) {
      try {
          lazyGetHelper().setAttribute(implementation, name, value);
      } catch (Exception x) {
          if (x instanceof IllegalArgumentException) throw (IllegalArgumentException) x;
          throw new RuntimeException(x);
      }
  }

  
  public final Object getAttribute(String name) {
    return implementation.getAttribute(name);
  }

  public final void setErrorListener(ErrorListener listener) {
      implementation.setErrorListener(listener);
  }

  public final ErrorListener getErrorListener() {
      return implementation.getErrorListener();
  }

  
  /**
   * Callers that use the returned factory directly bypass the helper's handling of setFeature and
   * setAttribute.
   */
  @Override
  public TransformerFactory getImplementation() {
      return implementation;
  }

  /**
   * All six SAX methods follow the same pattern: they cast and delegate when the constructor saw
   * SAX support, and otherwise throw the unchecked UnsupportedOperationException rather than
   * TransformerConfigurationException.
   */
  public TransformerHandler newTransformerHandler(Source src) throws TransformerConfigurationException {
      if (isSAXTransformerFactory) {
          return ((javax.xml.transform.sax.SAXTransformerFactory) implementation).newTransformerHandler(src);
      } else {
          throw new UnsupportedOperationException("Factory is not SAXTransformerFactory");
      }
  }

  public TransformerHandler newTransformerHandler(Templates templates) throws TransformerConfigurationException {
      if (isSAXTransformerFactory) {
          return ((javax.xml.transform.sax.SAXTransformerFactory) implementation).newTransformerHandler(templates);
      } else {
          throw new UnsupportedOperationException("Factory is not SAXTransformerFactory");
      }
  }
 
  public TransformerHandler newTransformerHandler() throws TransformerConfigurationException {
      if (isSAXTransformerFactory) {
          return ((javax.xml.transform.sax.SAXTransformerFactory) implementation).newTransformerHandler();
      } else {
          throw new UnsupportedOperationException("Factory is not SAXTransformerFactory");
      }
  }

  public TemplatesHandler newTemplatesHandler() throws TransformerConfigurationException {
      if (isSAXTransformerFactory) {
          return ((javax.xml.transform.sax.SAXTransformerFactory) implementation).newTemplatesHandler();
      } else {
          throw new UnsupportedOperationException("Factory is not SAXTransformerFactory");
      }
  }

  public XMLFilter newXMLFilter(Source src) throws TransformerConfigurationException {
      if (isSAXTransformerFactory) {
          return ((javax.xml.transform.sax.SAXTransformerFactory) implementation).newXMLFilter(src);
      } else {
          throw new UnsupportedOperationException("Factory is not SAXTransformerFactory");
      }
  }

  /**
   * A Templates from newTemplates can be passed here to build further filters without compiling
   * the stylesheet again.
   */
  public XMLFilter newXMLFilter(Templates templates) throws TransformerConfigurationException {
      if (isSAXTransformerFactory) {
          return ((javax.xml.transform.sax.SAXTransformerFactory) implementation).newXMLFilter(templates);
      } else {
          throw new UnsupportedOperationException("Factory is not SAXTransformerFactory");
      }
  }
}
