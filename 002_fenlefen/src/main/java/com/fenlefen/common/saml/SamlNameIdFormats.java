/*
 * Converts between short internal NameID format names, such as "EmailAddress", and the URNs each
 * SAML version uses, in both directions. A static block fills three forward maps, from name to
 * URN, then inverts each one into a private reverse map. Several names share the unspecified URN,
 * so after inversion the block pins that URN back to "Unspecified". Lookups choose a table by
 * version code (10 or 101, 11, 20). Any unknown name or URN is returned unchanged instead of
 * raising an error.
 */
package com.fenlefen.common.saml;

import com.fenlefen.common.FenlefenException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The purpose of this class is to capture the various representations that
 * SAML 1.0, 1.1 and 2.0 have for NameID Formats and to provide a single
 * object to lookup format values.
 *
 */
public class SamlNameIdFormats
{
   //Name Identifier Formats for SAML 1.0, 1.1 and 2.0
   public static HashMap nameIdFormats_1_0 = new HashMap();
   /**
    * Each forward map is keyed by internal name, with the version's URN as the value.
    */
   public static HashMap nameIdFormats_1_1 = new HashMap();
   public static HashMap nameIdFormats_2_0 = new HashMap();

   //Stores the mapping between SAML and internal representations
   private static HashMap samlToInternalFormats_1_0 = new HashMap();
   /**
    * Each reverse map is keyed by URN and built only from the matching forward map.
    */
   private static HashMap samlToInternalFormats_1_1 = new HashMap();
   private static HashMap samlToInternalFormats_2_0 = new HashMap();

   /**
    * Runs once when the class loads, so every table is complete before any static method can be
    * called.
    */
   static
   {
      //Initialize the Name ID Formats for SAML 1.0
      nameIdFormats_1_0.put( "EmailAddress", "urn:oasis:names:tc:SAML:1.0:assertion#emailAddress" );
      nameIdFormats_1_0.put( "X509DName", "urn:oasis:names:tc:SAML:1.0:assertion#X509SubjectName" );
      nameIdFormats_1_0.put( "WindowsDomainName", "urn:oasis:names:tc:SAML:1.0:assertion#windowsDomainQualifiedName" );
      // In the 1.0 table, six names share the same 1.1 unspecified URN, which makes the reverse
      // mapping for that URN ambiguous.
      nameIdFormats_1_0.put( "Unspecified", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_0.put( "Username", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_0.put( "Kerberos", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_0.put( "Entity", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_0.put( "Persistent", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_0.put( "Transient", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );

      //Initialize the Name ID Formats for SAML 1.1
      nameIdFormats_1_1.put( "Username", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_1.put( "Unspecified", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_1.put( "EmailAddress", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress" );
      nameIdFormats_1_1.put( "X509DName", "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName" );
      nameIdFormats_1_1.put( "WindowsDomainName", "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName" );
      nameIdFormats_1_1.put( "Kerberos", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_1.put( "Entity", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_1.put( "Persistent", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_1_1.put( "Transient", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );

      //Initialize the Name ID Formats for SAML 2.0
      nameIdFormats_2_0.put( "Unspecified", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_2_0.put( "Username", "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified" );
      nameIdFormats_2_0.put( "EmailAddress", "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress" );
      nameIdFormats_2_0.put( "X509DName", "urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName" );
      nameIdFormats_2_0.put( "WindowsDomainName", "urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName" );
      nameIdFormats_2_0.put( "Kerberos", "urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos" );
      nameIdFormats_2_0.put( "Entity", "urn:oasis:names:tc:SAML:2.0:nameid-format:entity" );
      nameIdFormats_2_0.put( "Persistent", "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent" );
      nameIdFormats_2_0.put( "Transient", "urn:oasis:names:tc:SAML:2.0:nameid-format:transient" );

      //Initialize the mapping between SAML and internal representations
      Iterator it = nameIdFormats_1_0.entrySet().iterator();
      Object entryKey, entryValue;
      while( it.hasNext() )
      {
         Map.Entry entry = (Map.Entry)it.next();
         entryKey = entry.getKey();
         entryValue = entry.getValue();
         // Because the names share URNs, later puts overwrite earlier ones. HashMap iteration
         // order is not defined, so which name survives for a shared URN is arbitrary.
         samlToInternalFormats_1_0.put( entryValue, entryKey );
      } //while

      it = nameIdFormats_1_1.entrySet().iterator();
      while( it.hasNext() )
      {
         Map.Entry entry = (Map.Entry)it.next();
         entryKey = entry.getKey();
         entryValue = entry.getValue();
         samlToInternalFormats_1_1.put( entryValue, entryKey );
      } //while

      it = nameIdFormats_2_0.entrySet().iterator();
      while( it.hasNext() )
      {
         Map.Entry entry = (Map.Entry)it.next();
         entryKey = entry.getKey();
         entryValue = entry.getValue();
         samlToInternalFormats_2_0.put( entryValue, entryKey );
      } //while

      // Fixes the ambiguity from the inversion: a reverse lookup of the unspecified URN always
      // gives "Unspecified", never, for example, "Kerberos". The other names that share that URN
      // cannot be recovered.
      samlToInternalFormats_1_0.put( nameIdFormats_1_0.get( "Unspecified" ), "Unspecified" );
      samlToInternalFormats_1_1.put( nameIdFormats_1_1.get( "Unspecified" ), "Unspecified" );
      samlToInternalFormats_2_0.put( nameIdFormats_2_0.get( "Unspecified" ), "Unspecified" );

   } //static

   /**
    * Example: getFormat("Persistent", 20) gives the SAML 2.0 persistent URN, while
    * getFormat("Persistent", 11) gives the unspecified URN.
    */
   public static String getFormat( String format, int version ) throws FenlefenException
   {
      HashMap map = getNameIdFormats( version );
      return getFormat( format, map );
   } //getFormat

   /**
    * The checks run in this order: a null map throws; a null or empty format gives the unspecified
    * URN; an unknown name is returned as given, so a caller can pass a full URN straight through.
    */
   public static String getFormat( String format, HashMap versionNameIdFormats ) throws FenlefenException
   {
      if( versionNameIdFormats==null )
      {
         String errMsg = "SAML: Unsupported SAML verison, could not get the format";
         throw new FenlefenException(errMsg);
      }
      if( format==null || format.equals("") )
         return (String) versionNameIdFormats.get( "Unspecified" );

      String samlNameIdFormat = (String) versionNameIdFormats.get( format );

      if( samlNameIdFormat==null || samlNameIdFormat.equals("") )
         return format;
      else
         return samlNameIdFormat;
   } //getFormat

   /**
    * The reverse of getFormat. A null or empty URN gives "Unspecified", and an unrecognised URN is
    * returned unchanged. Example: the 2.0 transient URN with version 20 gives "Transient".
    */
   public static String getInternalFormat( String samlFormat, int version ) throws FenlefenException
   {
      HashMap map = getSamlToInternalFormats( version );
      if( map==null )
      {
         String errMsg = "SAML: Unsupported SAML verison, could not get the format";
         throw new FenlefenException(errMsg);
      }
      if( samlFormat==null || samlFormat.equals("") )
         return "Unspecified";

      String internalFormat = (String) map.get( samlFormat );

      if( internalFormat==null || internalFormat.equals("") )
         return samlFormat;
      else
         return internalFormat;
   } //getInternalFormat

   /**
    * Version codes 10 and 101 share the 1.0 table, 11 selects 1.1 and 20 selects 2.0. Any other
    * code gives null, which both getFormat and getInternalFormat turn into an exception.
    */
   public static HashMap getNameIdFormats( int version )
   {
      HashMap map = null;
      switch( version )
      {
         case 10:  //nothing just go through
         case 101: map = nameIdFormats_1_0;
                   break;
         case 11:  map = nameIdFormats_1_1;
                   break;
         case 20:  map = nameIdFormats_2_0;
                   break;
      }
      return map;
   } //getNameIdFormats

   /**
    * Uses the same version codes as getNameIdFormats but returns the reverse maps.
    */
   public static HashMap getSamlToInternalFormats( int version )
   {
      HashMap map = null;
      switch( version )
      {
         case 10:  //nothing just go through
         case 101: map = samlToInternalFormats_1_0;
                   break;
         case 11:  map = samlToInternalFormats_1_1;
                   break;
         case 20:  map = samlToInternalFormats_2_0;
                   break;
      }
      return map;
   } //getSamlToInternalFormats

   /**
    * Compares against the X509 URN of all three versions, whatever version produced the value.
    * Null gives false.
    */
   public static boolean isX509IdentifierFormat( String nameIdFormat )
   {
      if( nameIdFormat==null )
         return false;

      if( nameIdFormat.equals( nameIdFormats_1_0.get( "X509DName" ) ) ||
          nameIdFormat.equals( nameIdFormats_1_1.get( "X509DName" ) ) ||
          nameIdFormat.equals( nameIdFormats_2_0.get( "X509DName" ) ) )
         return true;
      else
         return false;
   } // isX509IdentifierFormat
} //SamlNameIdFormats
