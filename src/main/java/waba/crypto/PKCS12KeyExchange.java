package waba.crypto;

import waba.io.InputStream;
import waba.sys.Vm;

/**
This class allows you to load a PKCS12 keystore from a stream or from bytes.
<p>
If the keystore needs a password, you may either set it with setPassword()
or provide a PKCS12AskForPassword with setAskPassword().
<p>
After loading, the key and certificate are available through getKey(),
getCertificate() and getKeyStore(), or as raw contents through
getKeyBytes() and getCertificateBytes().
 */

public class PKCS12KeyExchange
{
   /**
    * Returned when a fatal error is found on the PKCS12 content, such as an
    * invalid signature over the whole set of keys contained on the certificates.
    */
   public static final int PFX_INTEGRITY_FAIL = 1;
   /**
    * Returned when the version of a PKCS12 file is incompatible.
    */
   public static final int PFX_INCOMPATIBLE_VERSION = 2;
   /**
    * Returned when the input has an invalid content.
    */
   public static final int PFX_INVALID_CONTENT = 3;
   /**
    * Returned when the input has an unknown algorithm.
    */
   public static final int PFX_UNKNOWN_ALGORITHM = 4;
   /**
    * Returned when the input needs a password and the password can't be obtained.
    */
   public static final int PFX_NEED_PASSWORD = 5;
   /**
    * Returned when there was an error reading the file.
    */
   public static final int PFX_ERROR_READING_FILE = 6;
   /**
    * Returned when there was an error parsing the x509 section
    */
   public static final int PFX_ERROR_PARSING_X509 = 7;
   /**
    * Returned when the Mac is invalid (the pasword is probably incorrect).
    */
   public static final int PFX_INVALID_MAC = 8;
   /**
    * Returned when there was an error parsing the PKCS1 section
    */
   public static final int PFX_ERROR_PARSING_PKCS1 = 9;
   /**
    * No error
    */
   public static final int PFX_OK = 0;
   
   /**
    * Nothing in this class assigns these two arrays; burn(), getKey() and getCertificate() read
    * their length, so each needs them to be non-null first.
    */
   private byte[] keyBytes;
   private byte[] certBytes;
   private PKCS12AskForPassword askForPassword;
   private String password;
   
   /**
    * Loads the contents of the key exchange from a stream.
    * Returns the same value as loadFromBytes.
    */
   public int loadFromStream(InputStream is)
   {
      // The stream is read until no more bytes come, and only the bytes read go on to loadFromBytes.
      byte[] bytes = is.readAll();
      return loadFromBytes(bytes, 0, bytes.length);
   }
   
   /** Returns the password set, or asks for it if none was set */
   private String getPassword()
   {
      // A password set with setPassword() wins over the callback. The callback is asked again on
      // every call, and null means neither one is set.
      if (password != null)
         return password;
      else if (askForPassword != null)
         return askForPassword.getPassword();
      else
         return null;
   }
   
   /**
    Burn stored key and certificate contents.
    */
   public void burn()
   {
      // Zeroes the arrays in place. Arrays already handed out by getKeyBytes() or
      // getCertificateBytes() are the same objects, so they are cleared too.
      Vm.fillArray(keyBytes, 0,keyBytes.length, (byte)0);
      Vm.fillArray(certBytes,0,certBytes.length,(byte)0);
   }
   
   /**
    Set the ask for password code class.
    */
   public void setAskPassword(PKCS12AskForPassword code)
   {
      askForPassword = code;
   }
   
   /**
    Set password to use when loading
    */
   public void setPassword(String pwd)
   {
      // Passing null makes getPassword() fall back to the PKCS12AskForPassword callback.
      password = pwd;
   }
   
   /**
    Loads the contents of the key exchange from a byte array.
    <p>Note that bytes must be an array of bytes, being the first
    address bytes[start] with count length. See java.lang.System.arraycopy()
    for more information on the start and count parameters.
    @param bytes The byte array
    @param start The position where to start reading bytes
    @param count The number of bytes to read
    @return Zero if OK; or one of the PFX_ error codes, such as:<br><ul>
            <li>PFX_NEED_PASSWORD</li>
            <li>PFX_ERROR_READING_FILE</li>
            <li>PFX_ERROR_PARSING_PKCS1</li>
            <li>PFX_ERROR_PARSING_X509</li>
            </ul>
    */
   
   public native int loadFromBytes(byte[] bytes, int start, int count);
   
   /**
    * Gets a keystore suitable to pass to a secure stream.
    */
   public KeyStore getKeyStore()
   {
      // Both parts must parse, or no keystore is built and null is returned. Each call parses the
      // stored bytes again.
      PKCS1Key k = getKey();
      X509Certificate c = getCertificate();
      if (k != null && c != null)
         return new KeyStore(k, c);
      return null;
   }
   
   /** 
    * Returns the PKCS1Key. Normally called after loadFromBytes.
    */
   
   public PKCS1Key getKey()
   {
      // A fresh key object is built on every call. Any nonzero status from its loadFromBytes
      // becomes null, with the error index lost.
      PKCS1Key key = new PKCS1Key();
      if (key.loadFromBytes(keyBytes, 0,keyBytes.length) != PKCS1Key.PKCS1_OK)
         return null;
      else
         return key;
   }
   
   /** 
    * Returns the X509Certificate. Normally called after loadFromBytes().
    */
   public X509Certificate getCertificate()
   {
      // A fresh certificate object is built on every call. Any nonzero status becomes null, so
      // getErrorIndex() is not reachable from here.
      X509Certificate c = new X509Certificate();
      if (c.loadFromBytes(certBytes, 0,certBytes.length) != X509Certificate.X509_OK)
         return null;
      else
         return c;
   }
   
   /** Returns the key contents (you must call loadFromBytes before calling this function).*/
   public byte[] getKeyBytes(){return keyBytes;}
   /** Returns the certificate contents (you must call loadFromBytes before calling this function).*/
   public byte[] getCertificateBytes(){return certBytes;}   
}
