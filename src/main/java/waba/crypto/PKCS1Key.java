package waba.crypto;

import waba.io.InputStream;
import waba.io.OutputStream;

/**
 This class parses and contains the PKCS#1 Private Key information.
 <p>An RSA private key is described with 8 tokens, from t1 to t8: </p>
 <pre>PKCS#1:
 Version: Vers<br>
 Modulus: n = p*q (n>0)<br>
 Public Exponent: e<br>
 Private Exponent: d (d>0)<br>
 Prime1: p<br>
 Prime2: q<br>
 Exponent1: d modulo (p-1)<br>
 Exponent2: d modulo (q-1)<br>
 Coefficient: q^-1 modulo p -- exponentiation modulo p
 or -- (C*q) mod p = 1<br>
 </pre>
 */

public class PKCS1Key
{
   /**
    * Returned when the key is invalidly formatted
    * (an ASN.1 element is missing or the tokens order is not correct) or not RSA private
    * (PKCS#1).<br>
    */
   public static final int PKCS1_INVALID_FORMAT = 1;
   /**
    * Returned when the key version is not supported.<br>
    * (t1 version not supported).
    */
   public static final int PKCS1_INCOMPATIBLE_VERSION = 2;
   /**
    * Returned when the key is too short to be a valid RSA key.
    */
   public static final int PKCS1_INVALID_CONTENT = 3;
   /**
    * Generic OK.
    */
   public static final int PKCS1_OK = 0;
   
   private int handle;
   /**
    * No Java code here assigns errorIndex. getErrorIndex() returns it as is.
    */
   private int errorIndex;
   
   
   /**
    Loads the contents of the private key from a stream.
    See class definition for token information.
    <p>If the returned value is not 0 (PKCS1_OK), then an error occurred.</p>
    @param is the InputStream object to read from.
    @return 0 on success, or PKCS1_INVALID_FORMAT, PKCS1_INVALID_CONTENT,
    PKCS1_INCOMPATIBLE_VERSION on error
    */
   public int loadFromStream(InputStream is)
   {
      // The stream is read until no more bytes come, and only the bytes read go on to loadFromBytes.
      byte[] bytes = is.readAll();
      return loadFromBytes(bytes, 0, bytes.length);
   }
   
   /**
    Loads the contents of the private key from a byte array.
    <p>Note that bytes must be an array of bytes, being the first
    address bytes[start] with count length. See java.lang.System.arraycopy()
    for more information on the start and count parameters.</p>
    <p>See class definition for token information.</p>
    <p>If the returned value is not 0 (PKCS1_OK), then an error occurred.</p>
    @param bytes the byte array
    @param start the position where to start reading bytes
    @param count the number of bytes to read
    @return 0 on success, or PKCS1_INVALID_FORMAT, PKCS1_INVALID_CONTENT,
    PKCS1_INCOMPATIBLE_VERSION on error
    @see java.lang.System#arraycopy
    */
   public native int loadFromBytes(byte[] bytes, int start, int count);
   
   /**
    Gets the error index provided from loadFromStream and loadFromBytes.
    The index provides information about which value was invalid when the error
    was found.
    <p>This is mainly useful for debugging.</p>
    */
   public int getErrorIndex()
   {
      return errorIndex;
   }
   
   /**
    Retrieves this object contents in the PKCS#1 structure as described in the header.
    */
   public native byte[] getBytes();
   
   
   /**
    Burn the buffers of this structure.
    */
   public native void burn();
   
   /**
    Saves the content of the key to the given OutputStream.
    @param os the OutputStream to write
    @return the number of bytes written
    */
   public int saveToStream(OutputStream os)
   {
      // A null from getBytes() writes nothing and reports 0. Otherwise the whole array is written
      // in one call, and its length is returned.
      byte[] bytes = getBytes();
      if (bytes == null)
         return 0;
      else
         os.write(bytes, 0, bytes.length);
      return bytes.length;
   }
}
