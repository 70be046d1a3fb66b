package waba.crypto;

/**
 * A class of encryption and signature algorithms.
 * @see waba.crypto.SignEngineFile
 */

public interface SignProvider
{
   /** Encoding: Base64 */
   int SP_ENCODING_BASE64 = 1;
   /** Encoding: binary */
   int SP_ENCODING_BINARY = 0;

   /**
    Gets the block length of the encrypt / decrypt functions.
   */
   public int getBlockLength();
      
   /**
    * Sign the given data
    */
   public byte[] sign(byte[] bytes, int start, int len);
   /**
    * Encrypt the given data
    */
   public byte[] encrypt(byte[] bytes, int start, int len);   
   /**
    * Gets the certificate components
    */
   public byte[] getCertificateContent(int part);
   /**
    * Gets the private key components that compose the private key.
    * The first 4 bytes returned are the length of the first component, inmediatly followed
    * by the bytes and then 4 length bytes follows, etc, until there are 0 bytes on input.
    */
   public byte[] getPrivateKeyComponents();
}
