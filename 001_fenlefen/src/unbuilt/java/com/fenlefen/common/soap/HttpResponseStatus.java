/*
 * Parses an HTTP status line from raw bytes. It reads the protocol up to the first space or tab,
 * skips blanks, builds the code from decimal digits, skips blanks, and takes the description up to
 * CR or LF. It then consumes every following CR and LF, leaving end on the next byte. Both
 * constructors parse at once and the getters return the results. Running off the array, or finding
 * a UTF-16 byte order mark, ends in a FenlefenException. For example, "HTTP/1.1 404 Not
 * Found\r\nHost: x" gives protocol HTTP/1.1, code 404, description "Not Found" and end 24.
 */
package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;
import com.fenlefen.trace.Trace;

import java.io.UnsupportedEncodingException;
import java.util.NoSuchElementException;

/** parsing and holding a HTTP response status. */
public class HttpResponseStatus
{
  static final char ASCII_0 = 0x30;
  static final char ASCII_9 = 0x39;

  private final static String RESPONSE_HEADER_UTF16LE = "Error in HTTP response: Header is encoded in UTF-16 (little-endian).";
  private final static String RESPONSE_HEADER_UTF16BE = "Error in HTTP response: Header is encoded in UTF-16 (big-endian).";


  public HttpResponseStatus (String input) throws FenlefenException
  {
    // getBytes() uses the platform default charset.
    parseStatus (input.getBytes ());
  }


  public HttpResponseStatus (byte[] input) throws FenlefenException
  {
    parseStatus (input);
  }


  /** The end position of the status data. */
  public int getEnd ()
  {
    return (end);
  }


  public int getReturnCode ()
  {
    return (retcode);
  }


  public void setReturnCode (int retcode)
  {
    this.retcode = retcode;
  }


  public String getStatusDesc ()
  {
    return (statusDesc);
  }


  public String getProtocol ()
  {
    return (protocol);
  }


  public void setProtocol (String protocol)
  {
    this.protocol = protocol;
  }


  private String protocol = "HTTP/1.0";
  /**
   * These defaults are assigned before the constructor body runs, so a successful parse overwrites
   * each of them.
   */
  private int    retcode  = 200;        // OK
  private String statusDesc = "";

  private int end = 0;

  /** Extracts the status part from a raw HTTP message. */
  private int parseStatus (byte[] data) throws FenlefenException
  {
    int len   = data.length;
    end             = 0;
    int start = 0;

    try
    {
      // A leading FE FF or FF FE pair is a UTF-16 byte order mark, so the line cannot be read as
      // ASCII and is rejected before any scan.
      if (len > 2)
      {
        if ((data [0] == (byte) 0xff) && (data [1] == (byte) 0xfe))
        {
          throw new FenlefenException (RESPONSE_HEADER_UTF16BE);
        }
        else if ((data [0] == (byte) 0xfe) && (data [1] == (byte) 0xff))
        {
          throw new FenlefenException (RESPONSE_HEADER_UTF16LE);
        }
      }

      // The scans have no bounds checks; data without the expected delimiters runs into the
      // IndexOutOfBoundsException handler.
      while (data [end] != 9
          && data [end] != 32)
      {
        ++end;
      }
      
      setProtocol (new String (data, start, end - start, SoapBase.US_ASCII));
      
      while (data [end] == 32
          || data [end] == 9)
      {
        ++end;
      }
      
      // start of the return code
      start = end;
      
      // If no digit follows, the code stays 0.
      retcode = 0;
      
      while (data [end] >= ASCII_0
          && data [end] <= ASCII_9)
      {
        // For "404": 0*10+4=4, 4*10+0=40, 40*10+4=404.
        retcode = retcode * 10 + data [end] - ASCII_0;  
        ++end;
      }
      
      // status string
      while (data [end] == 32 || data [end] == 9)
      {
        ++end;
      }
      
      start = end;
      
      // The description may be empty when CR or LF follows the code directly.
      while (data [end] != 13
          && data [end] != 10)
      {
        ++end;
      }
            
      statusDesc = new String (data, start, end - start, SoapBase.US_ASCII);
      
      // Any run of CR and LF is consumed, so blank lines right after the status line are skipped
      // too.
      while (data [end] == 13 || data [end] == 10)
      {
        ++end;
      }
    }
    catch (NumberFormatException ex)
    {
      throw new FenlefenException ("Unable to parse HTTP status code");
    }
    catch (IndexOutOfBoundsException ex2)
    {
      String content = "<unknown content>";
      
      try
      {
        // Shows only the bytes before the position where scanning stopped.
        content = new String (data, 0, end, "US-ASCII");
      }
      catch (Exception e)
      {
        
      }
      
      Trace.debug ("failed header (" + content.length () + "): " + content);
      
      throw new FenlefenException ("Malformed HTTP header (premature end of data)");
    }
    catch (NoSuchElementException ex3)
    {
      throw new FenlefenException ("Malformed HTTP header");
    }
    catch (UnsupportedEncodingException ex)
    {
        throw new FenlefenException ("Unable to parse HTTP header: " + ex.getMessage());
    }

    // The constructors ignore this return value; getEnd exposes the same position.
    return (end);
  }
}
