/*
 * Turns username/password credentials into an authentication response. createAuthNResponse always
 * keeps the caller's format and the raw username as the "orig" values, and swaps in the mapped
 * name and format only when the credentials carry a mapping. UserCredentials,
 * DigestUserCredentials and AuthNResponse are inner, non-static classes, so each instance needs an
 * enclosing UsernameAuthN, which newUserCredentials supplies.
 */
package com.fenlefen.security.auth;

import com.fenlefen.common.util.WSBlockInfo;
import com.fenlefen.trace.Trace;

import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

public abstract class UsernameAuthN {
   /**
    * For example, username "alice" mapped to "cn=alice" with mappedFormat F gives subjectId
    * "cn=alice" and format F, while origSubjectId stays "alice" and origFormat stays the argument.
    */
   protected AuthNResponse createAuthNResponse(UserCredentials userCred, String origFormat) {
      AuthNResponse response = new AuthNResponse();
      response.origFormat = origFormat;
      response.origSubjectId = userCred.username;

      // Populate structure returning the mapped value, if there was one
      String credFormat = origFormat;
      String credValue = userCred.username;
      if (userCred.hasMapping) {
         Trace.debug("UsernameAuthN.getResponse: Mapped '" + userCred.username + "' to '" + userCred.mapped + "'. Format=" + userCred.mappedFormat);
         credFormat = userCred.mappedFormat;
         credValue = userCred.mapped;
      }

      response.format = credFormat;
      response.subjectId = credValue;

      // The password goes into a separate array from Arrays.copyOf, so clearing either array
      // leaves the other intact; a null password leaves response.password null.
      if (userCred.password != null) {
         response.password = Arrays.copyOf(userCred.password, userCred.password.length);
      }
      // Unlike the password, the block info is shared by reference, not copied.
      response.wsBlockInfo = userCred.wsBlockInfo;

      return response;
   }

   /**
    * The array is kept as passed, not copied, so later changes by the caller show through the
    * credentials.
    */
   public UserCredentials newUserCredentials(String userName, char[] passWord) {
      return new UserCredentials(userName, passWord);
   }

   public class UserCredentials {
      public int Version1 = 1;
      private int versionNumber;
      private String username;
      private char[] password;
      public String passwordType;
      public String realm;
      public String credentialFormat;
      public boolean hasMapping;
      public String mapped;
      public String mappedFormat;
      public DigestUserCredentials digestCredentials;
      public WSBlockInfo wsBlockInfo;

      /**
       * A null, empty or whitespace-only username is invalid.
       */
      public boolean validUsername() {
         return !StringUtils.isBlank(username);
      }

      /**
       * Both a null and a zero-length password count as invalid.
       */
      public boolean validPassword() {
         return password != null && password.length != 0;
      }

      public String getUsername() {
         return username;
      }

      /**
       * Returns the internal array itself, so a caller that clears it also clears the stored
       * password.
       */
      public char[] getPassword() {
         return password;
      }

      public void setPassword(char[] pass) {
         password = pass;
      }

      public String getMappedFormat() {
         return mappedFormat;
      }

      public String getMapped() {
         return mapped;
      }

      public boolean getHasMapping() {
         return hasMapping;
      }

      public void setMappedFormat(String mappedFormat) {
         this.mappedFormat = mappedFormat;
      }

      public void setMapped(String mapped) {
         this.mapped = mapped;
      }

      public void setHasMapping(boolean hasMapping) {
         this.hasMapping = hasMapping;
      }

      UserCredentials(String userName, char[] passWord) {
         this.username = userName;
         this.password = passWord;
      }

      public void setUsername(String userName) {
         this.username = userName;
      }
   }

   public class DigestUserCredentials {
      public String nonce;
      public String nc;
      public String cnonce;
      public String response;
      public String qop;
      public String uri;
      public String created;
      public String passwordDigest;
   }

   public class AuthNResponse {
      public String format;
      public String subjectId;
      public String origFormat;
      public String origSubjectId;
      public char password[];
      public WSBlockInfo wsBlockInfo;
   }
}
