package waba.crypto;

import waba.io.InputStream;
import waba.io.OutputStream;

/**
 * Holds a PKCS#1 key and an X.509 certificate, saved as one DER SEQUENCE.
 */
public class
  KeyStore

{

  // KeyStore return status constants

  public  final  static  int SKF_OK                   = 0x0000;

  public  final  static  int SKF_INTEGRITY_FAIL       = 0x0001;
  public  final  static  int SKF_INCOMPATIBLE_VERSION = 0x0002;

  public  final  static  int SKF_ERROR_READING_FILE         = 0x0006;
  public  final  static  int SKF_ERROR_PARSING_X509         = 0x0007;
  public  final  static  int SKF_ERROR_PARSING_PKCS1        = 0x0009;

  // Indexes for getIndexes() function

  private static final int INDEX_KEY_START  = 0;
  private static final int INDEX_KEY_LENGTH = 1;
  private static final int INDEX_CERT_START = 2;
  private static final int INDEX_CERT_LENGTH= 3;

  private X509Certificate cert;
  private PKCS1Key key;

  // Public constructor
  public
    KeyStore
      ()

  {
  }


  public
    KeyStore
      ( PKCS1Key   keyRef,
        X509Certificate certRef )

  {

    this();
    // Stores the references. Calling burn on this store calls burn on these same objects.
    this.key  = keyRef;
    this.cert = certRef;

  }


  public  int
    loadFromStream
      ( InputStream inStream )

  {

    byte[]     data;
    int[]      indexes;
    int        dataLength;


    // Load into memory the data from the stream, read until no more bytes come
    data = inStream.readAll();
    dataLength = data.length;

    // Get the indexes to the start of the key and
    // the certificate within the data
    if((indexes = getIndexes(data, 0, dataLength)) == null )
    {
      // When no indexes are found, the integrity check supplies the error status.
      return checkIntegrity(data, 0, dataLength);
    }
    else
    {
      // Load the key
      this.key = new PKCS1Key();
      if(this.key.loadFromBytes(data,indexes[INDEX_KEY_START],
                                indexes[INDEX_KEY_LENGTH]) != PKCS1Key.PKCS1_OK)
      {
        return SKF_ERROR_PARSING_PKCS1;
      }

      // Load the certificate
      this.cert = new X509Certificate();
      if(this.cert.loadFromBytes(data,indexes[INDEX_CERT_START],
                                 indexes[INDEX_CERT_LENGTH]) != X509Certificate.X509_OK)
      {
        return SKF_ERROR_PARSING_X509;
      }
    }


    return SKF_OK;

  }


  public  void
    burn
      ()

  {

    if(this.cert!=null) cert.burn();
    if(this.key!=null)  key.burn();

  }


  public PKCS1Key
    getKey()

  {

    return this.key;

  }


  public  X509Certificate
    getCertificate()

  {

    return this.cert;

  }


  public  int
    saveToStream(OutputStream outStream)

  {

    byte[] keyBytes;
    byte[] certBytes;
    int totalLength;
    int certLength;
    int keyLength;

    byte[] lengthBuffer;


    // Returning 0 means nothing was written.
    if( (this.key==null) || (this.cert==null) )  return 0;

    keyBytes  = this.key.getBytes();
    certBytes = this.cert.getBytes();

    if( (keyBytes==null) || (certBytes==null) )  return 0;

    keyLength  = keyBytes.length;
    certLength = certBytes.length;

    // The 11 is the 3 bytes of INTEGER 0 plus two 4-byte OCTET STRING headers.
    totalLength = keyLength + certLength + 11;

    lengthBuffer=new byte[16];
    lengthBuffer[0] = 0x30;
    // Lengths always use the two-byte 0x82 form, so each length must fit in 16 bits.
    lengthBuffer[1] = (byte)0x82;
    lengthBuffer[2] = (byte)(((totalLength >> 8) & 0x000000ff));
    lengthBuffer[3] = (byte)((totalLength & 0x000000ff));
    outStream.write(lengthBuffer, 0, 4);

    // The version field is INTEGER 0.
    lengthBuffer[0] = 0x02;
    lengthBuffer[1] = 0x01;
    lengthBuffer[2] = 0x00;
    outStream.write(lengthBuffer, 0, 3);

    lengthBuffer[0] = 0x04;
    lengthBuffer[1] = (byte)0x82;
    lengthBuffer[2] = (byte)((keyLength >> 8) & 0x000000ff);
    lengthBuffer[3] = (byte)(keyLength & 0x000000ff);
    outStream.write(lengthBuffer, 0, 4);
    outStream.write(keyBytes, 0, keyLength);

    lengthBuffer[0] = 0x04;
    lengthBuffer[1] = (byte)0x82;
    lengthBuffer[2] = (byte)((certLength >> 8) & 0x000000ff);
    lengthBuffer[3] = (byte)(certLength&0x000000ff);
    outStream.write(lengthBuffer, 0, 4);
    outStream.write(certBytes, 0, certLength);

    // Total bytes written, including the 4-byte outer header.
    return totalLength + 4;

  }


  /* ****************************** NATIVE METHODS *************************** */

  
 /**
 * This function checks the integrity of a key store
 * and returns its status.
 *
 * @param buf The buffer that contains the key
 * @param offset The offset to the start of the data.
 * @param len The length of the data.
 *
 * @return KeyStore state
 */
	private native static int checkIntegrity(byte[] buf,int offset,int len);


  /**
   * This function returns the indexes to the buffer where the
   * key starts and the certificate starts.
   *
   *@param buf the buffer that contains the key.
   *@param offset the offset to the start of the data.
   *@param len the length of the buffer.
   *
   *@return
   * null if failed or array where<br>
   * index 0 is the key start<br>
   * index 1 is the key length <br>
   * index 2 is the certificate start <br>
   * index 3 is the certificate length <br>
   */
  private native static  int[]  getIndexes(byte[] buf,int offset,int len);
}
