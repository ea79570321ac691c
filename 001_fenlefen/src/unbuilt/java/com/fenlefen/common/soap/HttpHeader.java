package com.fenlefen.common.soap;

import com.fenlefen.common.Constants;
import com.fenlefen.trace.Trace;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/** Maintains and parses a HTTP header. */
public class HttpHeader extends CaseInsensitiveHashtable implements Constants
{
  protected String uri        = null;
  protected String encodedUri = null;
  protected String verb       = "POST";

  private Locale locale = null;

  private int skip = 0;

  /** Builds a HttpHeader from a HTTP string starting in pos 0. */
  public HttpHeader (String input)
  {
    try
    {
      // Decoded as US-ASCII; skip keeps the position where the header data ended.
      skip = parseHeaders (input.getBytes (US_ASCII), 0);
    }
    catch (UnsupportedEncodingException uee)
    {
    }
  }

  /** Builds a HttpHeader from raw HTTP data starting at the given position. */
  public HttpHeader (byte[] raw, int start)
  {
    skip = parseHeaders (raw, start);
  }

  /** The end position of the header data. */
  public int getHeaderEnd ()
  {
    return skip;
  }

  /** A new empty HTTP header. */
  public HttpHeader ()
  {
    super ();
  }

  /** Makes a new headers record, cloning the one passed in. */
  public HttpHeader (HttpHeader copy)
  {
    super (copy);
    uri  = copy.uri;
    verb = copy.verb;
  }

 /** Builds a HttpHeaders from a Hashtable.*/
  public HttpHeader (Hashtable<?, ?> copy)
  {
    super (copy);
  }


  /** Locale related to the message. */
  public void setLocale (Locale locale)
  {
    this.locale = locale;
  }

  /** Locale related to the message. */
  public Locale getLocale ()
  {
    // Worked out once and cached. Only the first Accept-Language entry counts: "en-US,fr" gives
    // en/US, "de" gives de with no country, and "*" gives no locale, so English is used.
    if (locale == null)
    {
      String languages = getField ("Accept-Language");
      if (languages != null)
      {
        StringTokenizer tokens = new StringTokenizer (languages, ",");
        if (tokens.hasMoreTokens ())
        {
          String token   = tokens.nextToken ();
          int    dash    = token.indexOf ('-');
          String lang    = token.substring (0, Math.min (2, token.length ()));
          String country = "";

          if (dash > 0)
            country = token.substring (dash + 1, Math.min (dash + 3, token.length ()));

          if (lang.length () == 2)
            locale = new Locale (lang, country);
        }
      }
    }

    if (locale == null)
      locale = Locale.ENGLISH;

    return (locale);
  }
  

  /** Parses out white space. */
  private static int skipLWS (byte[] raw, int offset)
  {
	  // A CRLF right after the colon is passed over, so a value starting on the next, indented
	  // line is still read.
	  if (raw [offset] == CR && raw [offset + 1] == LF)
	      offset += 2;
	  while ((raw [offset] == SoapBase.SP) || (raw [offset] == SoapBase.HT))
	      ++offset;
	  
	  return (offset);
  }
  
  /**
   * Prefix of a response status line such as "HTTP/1.1 200 OK".
   */
  private static final byte [ ] httpMatch = {'H','T','T','P','/','1'};
  /** Extracts the headers from a raw HTTP message. */
  private int parseHeaders (byte[] raw, int start)
  {
    int    offset    = start;
    byte   c;
    String name;
    StringBuffer value;
    
    try
    {
      int httpOffset = 0;
      // HTTP responses begin with a status line, skip it if present on the first line
      while ((c = raw [offset]) != LF)
      {
        if(c == httpMatch[httpOffset])
        {
          httpOffset++;
          if(httpOffset == httpMatch.length)
          {
            //found the status line
            // skip the remainder of the line, find the LF
            while (raw [offset] != LF)
            {
                offset++;
            }
            start = ++offset;
            break;
          }
        }
        else
        {
          // After k matched bytes and a mismatch, stepping back k plus the increment below resumes
          // the scan one byte past where the partial match began.
          offset -= httpOffset;
          httpOffset = 0;
        }
        offset++;
      }
            
      // header fields
      while (true)
      {
        // Each field starts where the previous one ended.
        offset = start;
        if (offset >= raw.length)
          return (start);

        // An empty line or a zero byte ends the fields; running off the end returns start
        // directly.
        if ((c = raw [offset]) == CR || c == LF || c == 0)
          break;

        // eat name, up to ':'
        while (raw [offset] != COLON)
        {
          ++offset;
        }

        // The name keeps any surrounding spaces until setField trims it.
        name = new String (raw, start, offset - start, US_ASCII);
        value = new StringBuffer ();
        ++offset; // Skip colon
        while (true)
        {
          // start of the value data
          offset = skipLWS (raw, offset);
          start = offset;

          // value
          while (offset <  raw.length && raw [offset] != CR && raw [offset] != LF)
          {
            ++offset;
          }

          value.append (new String (raw, start, offset - start, US_ASCII));
          
          // header field terminator
          if (offset < raw.length - 1)
          {
            ++offset;
            c = raw [offset];
          }
          // A CR followed by LF consumes both, so CRLF and a bare LF each end a line.
          if (offset < raw.length - 1 && (c == LF || c == CR))
          {
            ++offset;
            c = raw [offset];
          }

          // A line starting with space or tab continues the value; the pieces are joined by one
          // space, e.g. "a\r\n b" gives "a b".
          if (offset == raw.length || (c != SoapBase.SP && c != SoapBase.HT))
            break;

          // folded value continues on the next line
          value.append (" ");
        }
        
        setField (name.trim (), value.toString ());
        start = offset;
      }
      
      // The returned position is the first body byte: for "...\r\n\r\n<x" it is the index of '<'.
      start = offset + 1;

      // CRLF onto the content...
      if (c == CR && raw [start] == 10)
        ++start;
    }
    catch (UnsupportedEncodingException uee)
    {
    }
    catch (ArrayIndexOutOfBoundsException aiobe)
    {
      // A header cut off mid-field keeps the fields set so far; the error is traced, not thrown.
      Trace.error(aiobe);
    }

    return (start);
  }

  /** All the names in this header set. */
  public String [ ] getNames ()
  {
    Object[] keys  = keySet ().toArray();
    int      len   = keys.length;
    String[] names = new String [len];
    
    for (int i = 0; i < len; ++i)
      names [i] = (String) keys [i];
      
    return (names);
  }
  
  public static final String CONTENT_LENGTH = "Content-Length";
  public static final String CRLF = "\r\n";
  
  protected static final byte CR    = 13;  // \r
  protected static final byte LF    = 10;  // \n
  protected static final byte COLON = 58;  // :
  
  protected static final String US_ASCII = SoapBase.US_ASCII;

  protected static final String CONTENT_TYPE = "Content-Type";
  protected static final String CONTENT_ID   = "Content-Id";
  protected static final String HOST         = "Host";

  protected String protocol = "HTTP/1.0";


  public void setContentId (String id)
  {
    setField (CONTENT_ID, id);
  }

  /** Retrieves the HTTP Content-Id field. */
  public String getContentId ()
  {
    return (getField (CONTENT_ID));
  }

  /** Sets the HTTP 'Content-Type'. */
  public void setContentType (String type)
  {
    setField (CONTENT_TYPE, type);
  }

  /** Retrieves the HTTP 'Content-Type'. */
  public String getContentType ()
  {
    return (getField (CONTENT_TYPE));
  }

  /** Sets the SOAPAction */
  public void setSOAPAction (String soapAction)
  {
    setField ("SOAPAction", soapAction);
  }

  /** Retrieves the SOAPAction. */
  public String getSOAPAction ()
  {
    return (getField ("SOAPAction"));
  }

  /** Removes the SOAPAction from the header */
  public void removeSoapAction ()
  {
     removeField("SOAPAction");
  }

  /** Retrieves the HTTP 'Content-Length'. */
  public int getContentLength ()
  {
    String len = getField (CONTENT_LENGTH);
    if (len == null)
      return (-1);

    try
    {
      // A missing or non-numeric value gives -1; " 12" also gives -1 because the text is not
      // trimmed.
      return (new Integer (len).intValue ());
    }
    catch (Exception exc)
    {
      return (-1);
    }
  }


  /** Retrieves the HTTP 'Host'. */
  public String getHost ()
  {
    return (getField (HOST));
  }


  /** Sets the HTTP 'Host'. */
  public void setHost (String host)
  {
    setField (HOST, host);
  }


  /** The protocol for the service call (HTTP/x.y). */
  public String getProtocol ()
  {
    return (protocol);
  }


  /** The protocol for the service call (HTTP/x.y). */
  public void setProtocol (String protocol)
  {
    this.protocol = protocol;
  }


  /** The URI of the request. */
  public String getURI ()
  {
    return (uri);
  }


  /** The URI of the request. */
  public void setURI (final String aUri)
  {
    uri = aUri;  
  }
  
  /** The URI of the request. */
  public String getEncodedURI ()
  {
    return (encodedUri);
  }


  /** The URI of the request. */
  public void setEncodedURI (final String aUri)
  {
    encodedUri = aUri;  
  }

  /** The verb of the request. */
  public String getVerb ()
  {
    return (verb);
  }


  /** The verb of the request. */
  public void setVerb (final String verb)
  {
    this.verb = verb;
  }


  /** Renders the header fields into a stream. */
  public void writeTo (final OutputStream output) throws IOException
  {
    try
    {
      // The text of toString() is written as US-ASCII; characters outside it become '?'.
      final byte[] raw = toString ().getBytes (SoapBase.US_ASCII);
      output.write (raw);
    }
    catch (UnsupportedEncodingException ex)
    {
      throw new RuntimeException (ex);
    }
  }
}
