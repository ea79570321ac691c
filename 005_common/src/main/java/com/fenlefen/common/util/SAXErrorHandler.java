package com.fenlefen.common.util;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Stores the last reported SAX parse exception and its level in the err member variable.
 * The throwException method will not always throw an exception.
 */
public class SAXErrorHandler implements ErrorHandler
{
   /*
    * The error level when the warning method was called 
    */
   public static final int WARNING=0;
   
   /*
    * The error level when the error method was called 
    */
   public static final int ERROR=1;
   
   /**
    * The error level when the fatalError method was called.
    */
   public static final int FATAL=2;
   
   /*
    * The stored exception
    */
   private SAXParseException err=null;
   
   
   /**
    * A value that triggers exception throwing. The value must be less than or equal to errorOccurrenceLevel 
    */
   private final int configuredLevel;
   
   /*
    * The error level of the last reported exception.
    */
   private int errorOccurrenceLevel=-1;

   /**
    * Constructor
    */
   public SAXErrorHandler(int setLevel) 
   {
	  configuredLevel=setLevel;
   }

   /**
    * Sets err to null. 
    */
   public void clear()
   {
      // Only the exception is dropped; errorOccurrenceLevel keeps the level of the last report.
      err=null;
   }
      
   /**
    * If the value of configuredLevel <= errorOccurrenceLevel and err is not null, then err is set to null
    * and an exception is thrown 
    * @throws SAXParseException
    */
   public void throwException() throws SAXParseException
   {
      // Throws only when the last reported level is at or above configuredLevel. Before any report
      // the level is -1, so a configured level of WARNING or higher never throws.
      if (configuredLevel>errorOccurrenceLevel) return;
      
      if (err == null) return;
      SAXParseException e = err;
      err = null;
      throw e;
   }
   
   /**
    * If the dtdExists variable is true, the value of errorOccurrenceLevel >= 1 and err is not null , then  
    * the value of err is set to null and an exception is thrown 
    * @throws SAXParseException
    */
   public void throwException(boolean dtdExists) throws SAXParseException
   {
      // This overload ignores configuredLevel: warnings never throw, while errors and fatal errors
      // throw only when dtdExists is true.
      if (!dtdExists || errorOccurrenceLevel<ERROR) return;
      
      if (err == null) return;
      SAXParseException e = err;
      err = null;
      throw e;
   }
   
   /**
    * If the value of err is not null, the value of err is set to null and err is returned, else null is returned
    * @return
    */
   public SAXParseException getException()
   {
	  SAXParseException e = err;
	  err = null;
      return e;
   }
   
   public void warning(SAXParseException e)
   {
	  // Each callback overwrites both the exception and the level, so only the last report is
	  // kept, and a later warning lowers the level even after an error.
	  errorOccurrenceLevel=WARNING;
      err = e;
   }
   
   public void error(SAXParseException e)
   {
	  errorOccurrenceLevel=ERROR;
      err = e;
   }
   
   public void fatalError(SAXParseException e)
   {
	  errorOccurrenceLevel=FATAL;
      err = e;
   }   
}
