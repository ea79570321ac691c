package com.fenlefen.common.crypto;

import com.fenlefen.trace.Trace;

import java.security.GeneralSecurityException;
import java.util.Arrays;

/**
 * Helper class to encrypt/decrypt data with provided password.
 * <p>
 * This class uses native methods from the jnimisc binary library and requires it to be
 * present for its operation. The decrypt method relies on checking the exception message returned from native code
 * to detect cipher text encrypted with a different master key.
 */
public class PasswordCipher
{
  static
  {
    // The library loads once, when the class is initialized. Every native method below needs it,
    // so without it the class fails to initialize rather than failing on a later call.
    System.loadLibrary("jnimisc");
  }
	
  public static enum Mode {
      NONE(0), // no encryption, data stored plain w/o changing
      SHA1_3DES(1),
      SHA512_AES_PBKDF2(2);
      
      private int id;
      
      private Mode(int i) { id = i; }
      
      public int getId() {
          return id;
      }
  }
	
  private Mode mode = Mode.SHA512_AES_PBKDF2;
  private final char[] password;
  private byte[] domainMK;
  private byte[] domainSalt;
  private byte[] configMK;
  private byte[] configSalt;
	
  /** Value is deprecated, perfered to use the char[] version */
  @Deprecated
  public PasswordCipher(String passwd) throws GeneralSecurityException 
  {
      this ( passwd==null ? new char[0] : passwd.toCharArray() );
  }

  public PasswordCipher(char[] passwd) throws GeneralSecurityException
  {
      this (passwd, Mode.SHA512_AES_PBKDF2);
  }
	
  public PasswordCipher(char[] passwd, Mode mode) throws GeneralSecurityException {
      // A null or empty password forces NONE whatever mode was asked for, so encrypt and decrypt
      // then return their input unchanged.
      if (passwd == null || passwd.length == 0)
          this.mode = Mode.NONE; // no encryption without a password
      else
          this.mode = mode;

      // The array is cloned, so later changes to the caller's array do not reach this cipher and
      // clear() wipes only this copy.
      this.password =  (this.mode == Mode.NONE) ? new char[0] : passwd.clone();
      // Empty key arrays mean "not yet generated"; encrypt checks domainMK.length to decide
      // whether to create one.
      domainMK = new byte[0];
      domainSalt = new byte[0];
      configMK = new byte[0];
      configSalt = new byte[0];
  }
	
  /**
    * Encrypt the data
    * @param data The data to encrypt
    * @return The encrypted data
    * @throws GeneralSecurityException
    */
  public byte[] encrypt(byte[] data) throws GeneralSecurityException
  {
      if (mode == Mode.NONE) 
              return data;
    // Only SHA512_AES_PBKDF2 sets up a domain master key here; SHA1_3DES goes straight to the
    // native encrypt.
    if ((domainMK.length == 0) && (mode == Mode.SHA512_AES_PBKDF2)) {
      // outside an instance, reuse an already derived config master key; otherwise generate a new domain master key
      if (!isInstanceN()) {
        if (configMK.length != 0) {
          // These are copies, so domainMK and configMK are separate arrays and clear() zeroes each
          // one.
          domainMK = Arrays.copyOf(configMK, configMK.length);
          domainSalt = Arrays.copyOf(configSalt, configSalt.length);
        } else {
        	generateDomainMKN();
        }
      } else {
        generateDomainMKN();
      }
    }

    return encryptN(data); // perform the encrypt operation natively
  }
	
  /**
    * Decrypt the data
    * @param data The data to decrypt
    * @return The decrypted data
    * @throws GeneralSecurityException
    */
  public byte[] decrypt(byte[] data) throws GeneralSecurityException
  {
      if (mode == Mode.NONE)
              return data;

      try {
          return decryptN(data); // perform the decrypt operation natively
      } catch (RuntimeException ex) {
          // The fallback depends on this exact native message text. Any other runtime failure is
          // rethrown as a GeneralSecurityException.
          if (ex.getMessage().equals("cipher text was encrypted with key different from current PasswordCipher key")) {
              Trace.debug("Deriving the master key for the cipher text...");
              deriveConfigMKN(data);
              Trace.debug("Master key was successfully derived");
              // Decryption is retried only once after the key is derived; a second failure here
              // leaves as a RuntimeException, not wrapped.
              return decryptN(data);
          } else {
              throw new GeneralSecurityException(ex.getMessage());
          }
      }
  }
  
  /** Sets the mode of operation of this cipher.
   * 
   * @param mode
   */
  public void setMode(Mode mode) {
      this.mode = mode;
  }

  public Mode getMode() {
      return mode;
  }
  
  public int getModeId() {
      return mode.getId();
  }
  
  private native boolean isInstanceN();

  /** Clears all sensitive data stored in this cipher. */
  public void clear() {
        // After clear() the mode is NONE, so later encrypt and decrypt calls pass data through
        // unchanged.
        this.mode = Mode.NONE;

        Arrays.fill(this.password, '\0');
        Arrays.fill(this.domainMK, (byte) 0);
        Arrays.fill(this.domainSalt, (byte) 0);
        Arrays.fill(this.configMK, (byte) 0);
        Arrays.fill(this.configSalt, (byte) 0);
  }
  
  private native byte[] decryptN(byte[] data);
  private native byte[] encryptN(byte[] data);
  private native void generateDomainMKN();
  private native void deriveConfigMKN(byte[] data);
}
