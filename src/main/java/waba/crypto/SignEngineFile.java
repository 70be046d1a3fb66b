package waba.crypto;

/**
 * A class to perform signing and encryption operations using a
 * 'private key' and its X509 certificate.
 * @see waba.crypto.SignProvider
 */
public class SignEngineFile implements SignProvider
{
   private native void nativeCreate(PKCS1Key key, X509Certificate cert);

   /**
    * Creates a SignEngine to perform sign-encrypt operations using the
    * given private key and X509 certificate.
    * @param key the PKCS1Key
    * @param cert the X509 Certificate
    */
   public SignEngineFile(PKCS1Key key, X509Certificate cert)
   {
      // The fields keep references to the same key and certificate instances that nativeCreate
      // receives, for as long as this engine lives.
      this.key = key;
      this.cert = cert;
      nativeCreate(key, cert);
   }

   /**
    * Set once by the constructor. No method shown here reassigns them.
    */
   private PKCS1Key key;
   private X509Certificate cert;

   /**
    * Creates a SignEngine to perform sign-encrypt operations using the
    * private key and X509 certificate of the given keystore.
    * @param store the PKCS12 keystore
    */
   public SignEngineFile(KeyStore store)
   {
      // Takes both parts from the keystore. A null store throws on getKey() before any native
      // setup happens.
      this(store.getKey(), store.getCertificate());
   }
   private int handle;

   /**
    * Clears this object contents.
    */
   public native void burn();

   /**
    * Gets the block length of the SignEngine.
    * @see waba.crypto.SignProvider#getBlockLength
    */
   @Override
   public native int getBlockLength();

   /**
    * Encrypts input data.
    * @param data the data to encrypt
    * @param start the first index of the data
    * @param len the length of the data to encrypt
    * @return encrypted data
    */
   @Override
   public native byte[] encrypt(byte[] data, int start, int len);

   /**
    * Signs the input data.
    * @param data the data to sign
    * @param start the first index of the data
    * @param len the length of the data to sign
    * @return signed data
    */
   @Override
   public native byte[] sign(byte[] data, int start, int len);

   /**
    * Returns the X509 certificate content.<br>
    * <p> Please note that the returned X509 certificate is not checked for validity.
    */
   @Override
   public native byte[] getCertificateContent(int part);

   /**
    * Gets the private key components that compose the private key.
    * The first 4 bytes returned are the length of the first component, inmediatly followed
    * by the bytes and then 4 length bytes follows, etc, until there are 0 bytes on input.
    */
   @Override
   public native byte[] getPrivateKeyComponents();
   
}
