package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

/** Common utilities for the SOAP packages. */
public class SoapBase
{
  public final static int SOAP_VERSION_1_1 = 11;
  public final static int SOAP_VERSION_1_2 = 12;
  
  public static final String SOAP_V11_DISPLAY_NAME = "SOAP 1.1";
  public static final String SOAP_V12_DISPLAY_NAME = "SOAP 1.2";
  /**
   * Only 11 and 12 are accepted by setSOAPVersion; new instances start at 1.1.
   */
  private int soapVersion = SOAP_VERSION_1_1;
    
  public final static String NAMESPACE = "http://schemas.xmlsoap.org/soap/envelope/";
  public final static String NAMESPACE12 = "http://www.w3.org/2003/05/soap-envelope";
  public final static String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";

  /** Exception text for access to null content stream. */
  static final String CONTENT_UNAVAILABLE = "Content is unavailable for serialising.";

  private static final byte UNKNOWN  = 0;
  private static final byte ASCII    = 1;
  // ISO 8859-1 is not distinguishable from ASCII
  private static final byte UTF_8    = 3;
  private static final byte UTF_16BE = 5;
  private static final byte UTF_16LE = 6;
  private static final byte UCS_4    = 7;
  private static final byte UCS_4BE  = 8;
  private static final byte UCS_4LE  = 9;
  private static final byte EBCDIC   = 10;

  public static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";

  /**
   * The byte constants above index this array, so its order must not change.
   */
  private final static String[] ENCODINGS =
  {
    "UNKNOWN",
    "US-ASCII",
    "ISO-8859-1",
    "UTF-8",
    "UTF-16",
    "UTF-16BE",
    "UTF-16LE",
    "UCS-4",
    "UCS-4BE",
    "UCS-4LE",
    "EBCDIC"
  };

  public final static String US_ASCII = ENCODINGS [1];
  public final static String UTF8    = ENCODINGS [3];

  /**
   * Charset names are upper-cased by findEncoding before this lookup, so "utf-8" matches, while a
   * name such as "UTF8" does not and sends getEncoding to guessing.
   */
  private static final Set<String> ENCODING_NAMES = new HashSet<String> ();

  static
  {
    for (int i = 0; i < ENCODINGS.length; ++i)
      ENCODING_NAMES.add (ENCODINGS [i]);
  }

  /**
   * A table byte of this value matches any input byte. Each row below holds four bytes to compare
   * with the first four input bytes and, at index 4, the encoding constant; rows are tried top
   * down and the first match wins.
   */
  private static final byte WILD = 1;

  /** mappings to discover the character encoding used */
  private static final byte[][] mapping =
  {
    // UTF-8 with a Byte Order Mark according to the RFC, 0xFEFF in full
    // no byte order required
    { (byte) 0xef, (byte) 0xbb, (byte) 0xbf, WILD,           UTF_8    },

    // No BOM but something which looks like an unencoded xml or xml decl
    {      (byte) 0x3c, (byte) 0x3f, (byte) 0x78, (byte) 0x6d, UTF_8    },

    // UTF-16LE with a Byte Order Mark according to the RFC, 0xFFFE in full
    // or not only if first byte not 0x0, third byte not 0x0, fourth byte not 0x0
    // little endian byte order required
    { (byte) 0xff, (byte) 0xfe, WILD,           WILD,           UTF_16LE },

    // No BOM but something which looks like an utf-16LE encoded xml or xml decl
    {      (byte) 0x3c, (byte) 0x00, (byte) 0x3f, (byte) 0x00, UTF_16LE },

    // UTF-16BE with a Byte Order Mark according to the RFC, 0xFEFF in full
    // or not only if first byte not 0x0, third byte not 0x0, fourth byte not 0x0
    // big endian byte order required
    { (byte) 0xfe, (byte) 0xff, WILD,           WILD,           UTF_16BE },

    // No BOM but something which looks like an utf-16BE encoded xml or xml decl
    {      (byte) 0x00, (byte) 0x3c, (byte) 0x00, (byte) 0x3f, UTF_16BE },

    // UCS-4BE including a Byte Order Mark according to the RFC, 0xFEFF in full
    // big endian byte order required
    {      (byte) 0x00, (byte) 0x00, (byte) 0xfe, (byte) 0xff, UCS_4BE  },

    // UCS-4LE including a Byte Order Mark according to the RFC, 0xFEFF in full
    // little endian byte order required
    { (byte) 0xff, (byte) 0xfe, (byte) 0x00, (byte) 0x00, UCS_4LE  },

    // UCS-4BE including a Byte Order Mark according to the RFC, 0xFFFE in full
    // 1234 byte order required
    {      (byte) 0x00, (byte) 0x00, (byte) 0xff, (byte) 0xfe, UCS_4    },

    // UCS-4LE including a Byte Order Mark according to the RFC, 0xFFFE in full
    // 4321 byte order required
    { (byte) 0xfe, (byte) 0xff, (byte) 0x00, (byte) 0x00, UCS_4    },

    // No BOM but something which looks like an utf-32BE encoded xml or xml decl
    {      (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x3c, UCS_4    },

    // No BOM but something which looks like an utf-32LE encoded xml or xml decl
    {      (byte) 0x3c, (byte) 0x00, (byte) 0x00, (byte) 0x00, UCS_4    },

    // No BOM but something which looks like an utf-32BE encoded xml or xml decl
    {      (byte) 0x00, (byte) 0x00, (byte) 0x3c, (byte) 0x00, UCS_4    },

    // No BOM but something which looks like an utf-32LE encoded xml or xml decl
    {      (byte) 0x00, (byte) 0x3c, (byte) 0x00, (byte) 0x00, UCS_4    },

    // No BOM but something which looks like an EBCDIC encoded xml decl
    {      (byte) 0x4c, (byte) 0x6f, (byte) 0xa7, (byte) 0x94, EBCDIC   },

  };

  public static final byte CR    = 13;
  public static final byte LF    = 10;
  public static final byte COLON = 58;
  public static final byte HT    = 9;
  public static final byte SP    = 32;

  
  /**
   * Deducts the encoding that should be used reading the data.
   * @param headers http headers
   * @param data data to encode => byte[]
   * @param start where to start
   * @param length length of the data
   * @return a String containing the encoding
   * @exception UnsupportedEncodingException if encoding is not supported.
   */
  public static String getEncoding (final HttpHeader headers, final byte[] data, int start, int length)
    throws UnsupportedEncodingException
  {
    // At most 256 bytes are examined, and never more than the array holds.
    int MIN_DETERMINE_LENGTH_KBYTE = 256;
    if (length > MIN_DETERMINE_LENGTH_KBYTE)
      length = MIN_DETERMINE_LENGTH_KBYTE;

    length = Math.min (length, data.length);

    String encoding     = null;
    String xmlEncoding  = null;
    String inputEncoding = null;

    if (headers != null)
    {
      String content = headers.getContentType ();
      if (content != null)
        encoding = findEncoding (content, "charset");
    }

    boolean useXmlEncodingDeclararion = false;
    // An absent or unlisted charset is guessed from the bytes, and the XML declaration may then
    // override that guess.
    if (encoding == null || !ENCODING_NAMES.contains (encoding))
    {
      // we don't know anything from an encoding
      // => deducts the encoding
      byte type = guessEncoding (data, start, length);
      // Unrecognised leading bytes default to UTF-8.
      inputEncoding = (type == UNKNOWN) ? UTF8 : ENCODINGS [type];  //safe default
      encoding = inputEncoding;
      useXmlEncodingDeclararion = true;
    }

    // check if the xml declaration exists
    try
    {
      // A name the platform cannot decode leaves xmlEncoding null rather than failing here.
      String body = new String (data, start, length, encoding);
      xmlEncoding = guessEncoding (body, encoding);
    }
    catch (UnsupportedEncodingException ue)
    {
      xmlEncoding = null;
    }

    if (xmlEncoding == null)
    {
      // With a header charset and no declaration, the byte guess stands in for the declaration and
      // can contradict the header below.
      if (inputEncoding == null)
      {
        byte   type = guessEncoding (data, start, length);
        // a plain '<' start only tells an ASCII compatible encoding
        if (type != UNKNOWN && (type != UTF_8 || data [start] != (byte) 0x3c))
          inputEncoding = ENCODINGS [type];
      }

      xmlEncoding = inputEncoding;
    }

    // Compared ignoring case. A guessed encoding yields to the body's; a header charset that
    // disagrees throws.
    if ((xmlEncoding!= null) && !xmlEncoding.equalsIgnoreCase (encoding))
    {
      // if the encoding has been used for deducting it through the xml
      // => no exception are thrown
      if (useXmlEncodingDeclararion)
        encoding = xmlEncoding;
      else
        throw new UnsupportedEncodingException ("The encoding of the message '" + xmlEncoding +
                                                          "' is not same as the encoding used in header '" + encoding + "'");
    }

    return (encoding);
  }


  /**
   * detects encoding
   * @param input to read such as byte[]
   * @param start where to start
   * @param length length of the data
   * @return an int indicating the encoding
   */
  private static byte guessEncoding (final byte[] input, int start, int length)
  {
    final int min = 4;
    // Fewer than four bytes cannot be classified.
    if (length < min)
      return (UNKNOWN);

    final int end = start + min;

    boolean match     = true;
    boolean wildSpace = false;

    int len = mapping.length;
    for (int i = 0; i < len; ++i)
    {
      int j = start;
      int k = 0;

      match = true;
      wildSpace = false;
      while (j < end && match)
      {
        int test = mapping [i] [k];

        if (test == WILD)
        {
          // a wildcard matches anything except two consecutive zero bytes
          if (input [j] ==  0)
          {
            // Fails only when the previous byte was also a zero under a wildcard; a zero matched
            // literally resets the flag.
            if (wildSpace)
              match = false;
            wildSpace = true;
          }
          else
            wildSpace = false;
        }
        else if (test != input [j])
        {
          match = false;
          wildSpace = false;
        }
        else
          wildSpace = false;

        j++;
        k++;
      }

      if (match)
        return (mapping [i] [min]);
    }

    return (UNKNOWN);
  }

  /**
   * Determines the encoding used reading the data.
   * @param document http header content type to encode => String
   * @param guessed deducted encoding
   * @return a String containing the encoding
   */
  public static String guessEncoding (String document, String guessed)
  {
    // if no encoding declaration
    int linebreak = document.indexOf ('\n');
    // Only the first line is searched, so a document with no newline gives null even when it
    // starts with a declaration.
    if (linebreak < 0)
      return (null);

    String header = document.substring (0, linebreak);
    if (header.indexOf ("<?xml") == -1)
      return (null);

    String encoding = findEncoding (header, "encoding");
    if (encoding == null)
      return (null);

    // E.g. a declared "UTF-16" with a guessed "UTF-16LE" keeps the guess, which also carries the
    // byte order.
    if (guessed.startsWith (encoding)) // special case, UTF-16 & guessed
      return (guessed);

    return (encoding);
  }

  /**
   * Finds the encoding in a string.
   * @param haystack  string needed to parse => String
   * @param name  variable to find => String
   * @return encoding
   */
  public static String findEncoding (String haystack, String name)
  {
    int encstart = haystack.indexOf (name);
    if (encstart < 0)
      return (null);

    // The value runs to the next space after the name, then starts after '='. text/xml;
    // charset="utf-8" gives UTF-8; for encoding='UTF-8'?> the '?' ends the value first.
    int encend = haystack.indexOf (' ', encstart);
    if (encend < 0)
      encend = haystack.length ();

    String encoding = haystack.substring (encstart + name.length (), encend);

    // the value follows the '='
    int start = encoding.indexOf ('=');
    if (start < 0)
      return (null);
    encoding = encoding.substring (start + 1);

    int stop = encoding.indexOf ('?');
    if (stop < 0) 
      stop = encoding.indexOf(' ');
    if (stop < 0) 
      stop = encoding.length ();
    encoding = encoding.substring (0, stop).toUpperCase ().trim ();

    // Strips leading single then double quotes, then trailing semicolons, single quotes and double
    // quotes.
    for (start = 0; encoding.charAt (start) == '\''; start++)
      ;
    for (; encoding.charAt (start) == '"'; start++)
      ;
    for (stop = encoding.length (); encoding.charAt (stop - 1) == ';'; stop--)
      ;
    for (; encoding.charAt (stop - 1) == '\''; stop--)
      ;
    for (; encoding.charAt (stop - 1) == '"'; stop--)
      ;

    if ((start > 0) || (stop < encoding.length ()))
    {
      encoding = encoding.substring (start, stop).trim ();
    }

    return (encoding);
  }


  protected SoapBase(){}
  
  protected SoapBase(int soapVersion)throws FenlefenException
  {
    setSOAPVersion(soapVersion);
  }

  /** Utility method for reading an EOF tagged input stream. */
  protected  byte[] readInputStream (InputStream input) throws IOException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream ();
    int size = 4096;
    byte[] buffer = new byte [size];

    int read;

    // The whole stream is held in memory, read 4096 bytes at a time until end of stream.
    while ((read = input.read (buffer)) > -1)
    {
      output.write (buffer, 0, read);
    }
    
    return (output.toByteArray ());
  }

  /**
   * Get soap version
   * @return soap version => int
   */
  public int getSOAPVersion()
  {
    return soapVersion;
  }
  
  /**
   * Set soap version
   * @param soapVersion version of SOAP
   * @exception FenlefenException if the version is unknown
   */
  public void setSOAPVersion(int soapVersion)throws FenlefenException
  {
    if (soapVersion != SOAP_VERSION_1_1 && soapVersion != SOAP_VERSION_1_2)
      throw new FenlefenException("Unknown SOAP version '"+soapVersion+"'");
    this.soapVersion = soapVersion;
  }

  /**
   * Tests if SOAP version is 1.1
   * @return true if SOAP Version = 1.1
   */
  public boolean isSOAP11()
  {
    return (soapVersion == SOAP_VERSION_1_1);
  }

  /**
   * Tests if SOAP version is 1.2
   * @return true if SOAP Version = 1.2
   */
  public boolean isSOAP12()
  {
    return (soapVersion == SOAP_VERSION_1_2);
  }
}
