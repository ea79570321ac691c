package com.fenlefen.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class wraps JAXB marshal/unmarshal operations that require parsing of the original
 * message. Because the original message is parsed using
 * a SAX parser to unmarshal JAXB objects, we must be careful to disallow
 * external entity references as this leaves us open to XXE/XEE attacks.
 *
 * @param <T> the type of object to unmarshalled by this instance.
 */
public class JAXBUnmarshaller<T> {

  private final Class<T> clazz;

  private final SAXParserFactory parserFactory;

  public JAXBUnmarshaller(Class<T> clazz) throws SAXException, ParserConfigurationException {
    this.clazz = clazz;
    parserFactory = initParserFactory();
  }

  /**
   * Every parser created from this factory inherits these settings. setFeature throws for an
   * unrecognised feature, so construction fails rather than continuing with partial settings.
   */
  private SAXParserFactory initParserFactory() throws SAXException, ParserConfigurationException {
    SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    // JAXB matches elements by namespace, so a parser that is not namespace-aware would leave
    // namespaced content unbound.
    parserFactory.setNamespaceAware(true); // never forget this!
    parserFactory.setValidating(false);
    parserFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
    parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
    // External entities and external DTDs are off, so a document cannot pull in local files or
    // remote URLs.
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return parserFactory;
  }

  /**
   * Expose the SAXParserFactory used by this unmarshaller. N.B: Be careful to not use
   * this accessor to fiddle with XML security features and cause a XXE/XEE vulnerability.
   *
   * @return the internal SAXParserFactory instance used by this unmarshaller.
   */
  public SAXParserFactory getParserFactory() throws SAXException, ParserConfigurationException {
    return parserFactory;
  }

  public T unmarshall(byte[] bytes)
      throws SAXException, ParserConfigurationException, JAXBException {
    return unmarshall(new ByteArrayInputStream(bytes));
  }

  public T unmarshall(InputStream ins)
      throws SAXException, ParserConfigurationException, JAXBException {
    return unmarshall(new InputSource(ins));
  }

  public T unmarshall(InputSource src)
      throws SAXException, ParserConfigurationException, JAXBException {
    return unmarshall(src, parserFactory);
  }

  public T unmarshall(InputSource src, SAXParserFactory parserFactory)
      throws JAXBException, SAXException, ParserConfigurationException {
    // A new SAXParser is built per call because parsers are not shared across threads. A
    // caller-supplied factory replaces the settings above.
    return unmarshall(new SAXSource(parserFactory.newSAXParser().getXMLReader(), src));
  }

  public T unmarshall(Source src)
      throws JAXBException {
    // clazz.cast throws ClassCastException when the root element maps to a different type.
    return clazz.cast(
        JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(src));
  }

  /**
   * The document was already parsed by the caller, so the parser settings above do not apply here.
   */
  public T unmarshall(Document body)
      throws JAXBException {
    return clazz.cast(
        JAXBContext.newInstance(clazz).createUnmarshaller().unmarshal(body));
  }

}
