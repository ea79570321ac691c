package com.fenlefen.common.soap;

import com.fenlefen.common.FenlefenException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

public class SoapBase {
     public static final int SOAP_VERSION_1_1 = 11;
     public static final int SOAP_VERSION_1_2 = 12;
     public static final String SOAP_V11_DISPLAY_NAME = "SOAP 1.1";
     public static final String SOAP_V12_DISPLAY_NAME = "SOAP 1.2";
     private int soapVersion = SOAP_VERSION_1_1;
     public static final String NAMESPACE="http://schemas.xmlsoap.org/soap/envelope/";
     public static final String NAMESPACE12 = "http://www.w3.org/2003/05/soap-envelope";
     public static final String WSDL_NAMESPACE = "http://schemas.xmlsoap.org/wsdl/soap/";
     final static String CONTENT_UNAVAILABLE = "Content is unavailable for serialising.";
    
    // --------------------------------------------------------------------
    //
    // The following section gathers some common functionallity that may be 
    // common to informing how we treat and handle messages.
    //
    // --------------------------------------------------------------------

    private static final byte UNKNOWN = 0;
    private static final byte ASCII = 1;
    private static final byte UTF_8 = 3;
    private static final byte UTF_16BE = 5;
    private static final byte UTF_16LE = 6;
    private static final byte UCS_4 = 7;
    private static final byte UCS_4BE = 8;
    private static final byte UCS_4LE = 9;
    private static final byte EBCDIC = 10;
	   
	   public static final String TRANSFER_ENCODING = "Content-Transfer-Encoding";

	   /**
	    * The byte constants above index into this array, so the order must stay in step with them.
	    * ISO-8859-1 and UTF-16 have no constant and are only accepted as header values.
	    */
	   private static final String ENCODINGS[] = {
	       "UNKNOWN",	   
	       "US-ASCII", // Name used in Java
	       "ISO-8859-1",
	       "UTF-8", // Name used in Java
	       "UTF-16",
	       "UTF-16BE", // Name used in Java
	       "UTF-16LE", // Name used in Java
	       "UCS-4",
	       "UCS-4BE", // Name used in Java
	       "UCS-4LE", // Name used in Java
	       "EBCDIC"
	   };
	   
	   public static final String US_ASCII = ENCODINGS[ASCII];
	   
	   public static final String UTF8 = ENCODINGS[UTF_8];

	   /**
	    * Lookups are case-sensitive. findEncoding upper-cases its result, so a header "utf-8"
	    * becomes "UTF-8" and matches.
	    */
	   private static final Set<String> ENCODING_NAMES = new HashSet<String>();

	   static {
	       for (int i=0; i<ENCODINGS.length; i++) {
	           ENCODING_NAMES.add(ENCODINGS[i]);
	       }
	   }
	   
	   /**
	    * WILD shares the value 1 with ASCII, so a mapping row cannot ask for a literal 0x01 byte.
	    */
	   private static final byte WILD = 1;
	   /**
	    * Rows are tried in order and the first match wins. The last column is an index into
	    * ENCODINGS. FF FE 00 00 fails the UTF_16LE row because its two wildcards are both zero, so
	    * it reaches the UCS_4LE row further down.
	    */
	   private static final byte mapping[][] = {
	       {(byte)0xEF, (byte)0xBB, (byte)0xBF, WILD, UTF_8},
	       {(byte)'<',(byte)'?',(byte)'x',(byte)'m', UTF_8},
	       {(byte)0xFF, (byte)0xFE, WILD, WILD, UTF_16LE},
	       {(byte)'<', (byte)0x00, (byte)'?', (byte)0x00, UTF_16LE},
	       {(byte)0xFE, (byte)0xFF, WILD, WILD, UTF_16BE},
	       {(byte)0x00, (byte)'<', (byte)0x00, (byte)'?', UTF_16BE},
	       {(byte)0x00, (byte)0x00, (byte)0xFE, (byte)0xFF, UCS_4BE},
	       {(byte)0xFF, (byte)0xFE, (byte)0x00, (byte)0x00, UCS_4LE},
	       {(byte)0x00,(byte)0x00,(byte)0xFF,(byte)0xFE, UCS_4},
	       {(byte)0xFE,(byte)0xFF,(byte)0x00,(byte)0x00, UCS_4},
	       {(byte)0x00,(byte)0x00,(byte)0x00,(byte)'<', UCS_4},
	       {(byte)'<',(byte)0x00,(byte)0x00,(byte)0x00, UCS_4},
	       {(byte)0x00,(byte)0x00,(byte)'<',(byte)0x00, UCS_4},
	       {(byte)0x00,(byte)'<',(byte)0x00,(byte)0x00, UCS_4},
	       {(byte)'L',(byte)'o',(byte)0xA7,(byte)0x94, EBCDIC}
	   };


	   protected SoapBase() { }
	   
	   /**
	    * Unlike the no-argument constructor, which keeps SOAP 1.1, this one validates the version
	    * and may throw.
	    */
	   protected SoapBase(int soapVersion) throws FenlefenException {
		   setSOAPVersion(soapVersion);
	   }

	   /**
	    * Get information on the character encoding of the passed bytes. 
	    * 
	    * If a valid Content-Type header with character set is found within the 
	    * HTTP headers then this information is used, otherwise we attempt to 
	    * take an educated guess.
	    * 
	    * @param headers Headers of the Content
	    * @param body The content for which we wish to determine the encoding.
	    * @param off The offset in the body content where validation should start
	    * @param len The number of bytes to include in the validation
	    * @return The character set encoding of the given content
	    */
	   public static String getEncoding(HttpHeader headers, byte[] body, int off, int len)
	   throws UnsupportedEncodingException
	   {
	       // The Encoding is defaulted to UTF-8 if we can't extract one.
	       if (len > 256) {
	           // Only the first 256 bytes are decoded, so the XML declaration must end within
	           // them.
	           len = 256;
	       }
	       
	       String headerEnc = null; // Encoding taken from a Content-Type header
	       String docEnc = null; // Encoding taken from the XML document standalone is null if 
	       // document not valid.
	       String guessEnc = null; // Guessed encoding based on easy inspection

	       // Attempt to determine the character set from the HTTP headers
	       boolean valid = false;
	       if (headers!=null) {
	           String type = headers.getContentType();
	           if (type!=null) {
	               headerEnc = SoapBase.findEncoding(type,"charset");
	               if (headerEnc!=null) {
	                   valid = true;
	               }
	           }
	       }

	       // If we don't have a valid encoding from the headers then lets
	       // try and just take a best guess based on checked for patterns.
	       if (!valid || !ENCODING_NAMES.contains(headerEnc)) {
	           // A header charset missing from ENCODING_NAMES is discarded in favour of the byte
	           // sniff, even when the sniff finds nothing.
	           byte enc = SoapBase.guessEncoding(body,off,len);
	           if (enc!=UNKNOWN) {
	               guessEnc = ENCODINGS[enc];                  
	           }
	           headerEnc = guessEnc;
	       }

	       // The fall back if we can't find anything is just to pick a default
	       boolean useDefault = false;
	       if (headerEnc == null) {
	           headerEnc = ENCODINGS[UTF_8];
	           useDefault = true;
	       }

	       // As well as the encoding taken from the HTTP header we have the
	       // option of reading the XML declaration for an encoding.  If we
	       // encounter an encoding here then this is the one to use.
	       try {
	           // The prefix is decoded with the chosen encoding so that the declaration can be
	           // read in the same character set.
	           String xml = new String(body,off,len,headerEnc);
	           docEnc = SoapBase.guessEncoding(xml,headerEnc);
	       } catch(UnsupportedEncodingException ux) {
	           // The encoding is invalid or unknown in this platform.
	           // We must set this to null because in the following
	           // code this should be null if we are defaulting 
	       	   // to the default encoding
	           docEnc = null;
	       }

	       // If we haven't been able to make an encoding determination the 
	       // assume that will be using the detected header encoding. 
	       if (docEnc == null) {
		   docEnc = headerEnc;
	       }

	       // Only a plain UTF-8 default gives way to the XML declaration. A header or guessed
	       // encoding that disagrees with the declaration throws instead.
	       if ((docEnc!=null) && !docEnc.equalsIgnoreCase(headerEnc)) {
	    	   // If the header encoding is the default utf-8 then the
	    	   // doc encoding is assumed 
	    	   if(useDefault)
	    	       return docEnc;
	    	   else
	    	   {
	    		   throw(new UnsupportedEncodingException(
	    			   "The encoding of the message '" + docEnc +
				   "' is not same as the encoding used in header '" +
				   headerEnc + "'"));
	    	   }
	       }
	       
	       return headerEnc;
	   }

	   /**
	    * Only the four bytes from off are compared, so body must hold at least off+4 bytes. With
	    * len below 4 the result is UNKNOWN.
	    */
	   private static byte guessEncoding(byte[] body, int off, int len) {
	       if (len < 4) return UNKNOWN;
	       int min = off;
	       int max = off+4;
	       int lines = mapping.length;
	       for (int j=0; j<lines; j++) {
	           int i = min;
	           boolean maybe = false;
	           boolean valid = true;
	           int l = 0;
	           // A wildcard accepts any byte, but two zero bytes in a row at wildcard positions
	           // reject the row. This keeps a UCS-4 byte order mark from being read as UTF-16.
	           while (i<max && valid == true) {
	               int b = mapping[j][l];
	               if (b==WILD) {
	                   if (body[i]==0) {
	                       if (maybe) {
	                           valid = false;
	                       } else {
	                           maybe = true;
	                       }
	                   } else {
	                       maybe = false;
	                   }
	               } else if (b!=body[i]) {
	                   valid = false;
	               } else {
	                   maybe = false;
	               }
	               i++;
	               l++;
	           }
	           if (valid) {
	               return mapping[j][4];
	           }
	       }
	       return UNKNOWN;
	   }

	   /**
	    * Reads the encoding from the first line only, so text with no '\n' gives null. If the
	    * declared name is a prefix of the read encoding, the read name is kept. For example,
	    * "UTF-16" declared and "UTF-16LE" used gives "UTF-16LE".
	    */
	   public static String guessEncoding(String xml, String encoding) {
	       // We attempt to separate out the fist line that should be the
	       // standard XML header line.
	       int line = xml.indexOf('\n');
	       if (line < 0) { return null; }
	       String s = xml.substring(0,line);

	       // We check with a simple generic check that this looks somewhat
	       // like and XML header.
	       if (s.indexOf("<?xml")==-1) {
	           return null;
	       }

	       // We now try and find the encoding, if we can't give up.
	       String e = SoapBase.findEncoding(s,"encoding");
	       if (e == null) {
	           return null;
	       }

	       // We check to that he reported encoding corresponds exactly to the one used
	       // to read this segment of data.  If they are different we must defere to the
	       // declared one in the XML document.
	       if (encoding.startsWith(e)) 
	           return encoding;
	       else
	    	   return e;
	   }

	   /**
	    * Returns the upper-cased value after the first occurrence of key, with quotes and trailing
	    * semicolons stripped. For example, text/xml; charset="utf-8" gives UTF-8, and
	    * encoding="UTF-8"?> gives UTF-8.
	    */
	   public static String findEncoding(String header, String key) {
	       // We search for the encoding location in the head
	       int s = header.indexOf(key);
	       if (s<0) {
	           return null;
	       }

	       // We attempt to get some bounds for where the encoding declaration should lie.	      
	       int e = header.indexOf(' ', s);
	       // The value is bounded by the first space after key, so "charset = x" leaves no '=' and
	       // gives null.
	       if (e < 0) {
	           e = header.length();
	       }

	       // We copy the bounded string value ensuring there are no trailing spaces
	       String mime = header.substring(s+key.length(), e);
	       s = mime.indexOf('=');
	       if (s<0) {
	           return null;
	       }
	       mime = mime.substring(s+1);

	       // We follow the illusive rules around what is a valid setting of the
	       // encoding parameter,
	       //   "'-._+a-zA-Z0-9"
	       // which easily and quickly get fairly complex. But that's what's been
	       // specified.
	       e = mime.indexOf('?');
	       // A '?' ends the value, which cuts off the "?>" of an XML declaration.
	       if (e<0) {
	           e = mime.indexOf(' '); 
	       }
	       if (e<0) {
	           e = mime.length();
	       }

	       // We have a substring that is correctly formed so lets now ensure we
	       // represent this in uppsercase
	       mime = mime.substring(0,e).toUpperCase().trim();

	       // We now trim the allowed characters from the beggining and end of
	       // the string (characters can appear in any order).
	       s = 0;
	       // The value must not be empty here. "charset=" makes charAt throw
	       // StringIndexOutOfBoundsException.
	       while(mime.charAt(s)=='\'') { s++; }
	       while(mime.charAt(s)=='"') { s++; }
	       e = mime.length();
	       while(mime.charAt(e-1)==';') { e--; }
	       while(mime.charAt(e-1)=='\'') { e--; }
	       while(mime.charAt(e-1)=='"') { e--; }
	       if ((s>0) || (e<mime.length())) {
	           mime = mime.substring(s,e).trim();
	       }
	       return mime;
	   }

	/**
	 * Reads until end of stream and holds everything in memory. The stream is left open for the
	 * caller to close.
	 */
	protected byte[] readInputStream(InputStream body) throws IOException {
		ByteArrayOutputStream bold = new ByteArrayOutputStream();
		int len = 4096; // arbitrary number of bytes
		byte buf[] = new byte[len];
		int ret;
		while ((ret = body.read(buf)) > -1) {
		    bold.write(buf,0,ret);
		}
		return bold.toByteArray();
	}

	public static final byte CR = 13;
	public static final byte LF = 10;
	public static final byte COLON = 58;
	public static final byte HT = 9;
	public static final byte SP = 32;

	public int getSOAPVersion() {
		return soapVersion;
	}

	/**
	 * Only 11 and 12 are accepted. Any other value throws and leaves the current version
	 * unchanged.
	 */
	public void setSOAPVersion(int soapVersion) throws FenlefenException {
	  if (soapVersion != SOAP_VERSION_1_1 && soapVersion != SOAP_VERSION_1_2) {
		throw new FenlefenException("Unknown SOAP version '" + soapVersion + "'");
	  }
       this.soapVersion = soapVersion;
	}
    
        public boolean isSOAP11() {
	  return soapVersion == SOAP_VERSION_1_1;
	}
    
        public boolean isSOAP12() {
	  return soapVersion == SOAP_VERSION_1_2;
	}

}
