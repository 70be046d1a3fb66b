package waba.crypto;

import waba.io.InputStream;

/**
 This class verifies and unpacks a X509.v3 Certificate.<br>
 <p>A X509.v3 Certificate is described using the following parameters:
 <pre>
 Version: Vers<br>
 Serial number: nserie
 Signature: info[0]
 Issuer: info[1]
 Validity: info[2]
 Subject: info[3]
 Subject PublicKey info: info[4] Issuer Unique Identifier: info[5]
 Subject Unique Identifier: info[6]
 Extensions: extens[0..n]
 Subject Alt Names (extension): sAN[0..m]
  </pre>
 */

public class X509Certificate
{
   /** OID: Distinguished Name Attributes  - Common Name Identifier. */
   public static final String OID_ID_AT_COMMON_NAME           = "2.5.4.3";
   /** OID: Distinguished Name Attributes  - Organizational Unit Name Identifier. */
   public static final String OID_ID_AT_ORGANIZATION_UNIT     = "2.5.4.11";
   /** OID: Distinguished Name Attributes  - Organizational Name Identifier. */
   public static final String OID_ID_AT_ORGANIZATION          = "2.5.4.10";
   /** OID: Distinguished Name Attributes  - Country Name Identifier. */
   public static final String OID_ID_AT_COUNTRY               = "2.5.4.6";
   /** OID: Distinguished Name Attributes  - Locality Name Identifier. */
   public static final String OID_ID_AT_LOCALITY              = "2.5.4.7";
   /** OID: Distinguished Name Attributes  - State or Province Name Identifier. */
   public static final String OID_ID_AT_STATE_PROVINCE        = "2.5.4.8";
   /** OID: Distinguished Name Attributes  - Street Address Identifier. */
   public static final String OID_ID_AT_STREET_ADDRESS        = "2.5.4.9";
   
   // Section indexes passed to getRecordsByOID
   private static final int SECTION_SIGNATURE = 0;
   /**
    * Indexes 0 to 6 follow info[0..6] in the class header. 7 selects the extensions and 8 the
    * subject alternative names. The native lookup receives these numbers unchanged, so renumbering
    * changes which part is searched.
    */
   private static final int SECTION_ISSUER = 1;
   private static final int SECTION_VALIDITY = 2;
   private static final int SECTION_SUBJECT = 3;
   private static final int SECTION_SUBJECT_PUBLIC_KEY_INFO = 4;
   private static final int SECTION_ISSUER_UNIQUE_IDENTIFIER = 5;
   private static final int SECTION_SUBJECT_UNIQUE_IDENTIFIER = 6;
   private static final int SECTION_EXTENSIONS = 7;
   private static final int SECTION_SUBJECT_ALT_NAME = 8;
   
   /**
    * Returned when the data to be loaded
    * is not a valid X509.v3 or an error occurred upon processing.
    */
   public static final int X509_INVALID_FORMAT = 1;
   /**
    * Returned when the certificate length is invalid.
    */
   public static final int X509_INVALID_LENGTH = 2;
   /**
    * Returned when the certificate contains invalid key information.
    */
   public static final int X509_INVALID_KEY = 3;
   /** No error */
   public static final int X509_OK = 0;
   
   private int handle;
   /**
    * No Java code here assigns errorIndex. getErrorIndex() returns it as is.
    */
   private int errorIndex;
   
   /**
    Loads the contents of the certificate from a stream.
    @param is the InputStream to use
    @return 0 on success;<br>
    X509_INVALID_FORMAT on invalid ASN.1 encoding of the certificate,
    structure or algorithms not supported by this class.<br>
    X509_INVALID_LENGTH on invalid total certificate DER length less
    than bytes.length.
    @see #getErrorIndex
    */
   public int loadFromStream(InputStream is)
   {
      // The stream is read until no more bytes come, and only the bytes read go on to loadFromBytes.
      byte[] bytes = is.readAll();
      return loadFromBytes(bytes, 0, bytes.length);
   }
   
   /**
    Loads this object contents from the provided byte array.<br>
    Valid errors returned are:<br>
    <code>
    X509_INVALID_FORMAT: DER encoding error in the Certificate,
    X509.v3 major structure error or unknown algorithms
    X509_INVALID_KEY: DER encoding error in the subjectPublicKeyInfo key.
    </code><br>
    @param bytes the byte array
    @param start the position where to start reading bytes
    @param count the number of bytes to read
    @return 0 on success;<br>
    X509_INVALID_FORMAT on invalid ASN.1 encoding of the certificate,
    structure or algorithms not supported by this class.<br>
    X509_INVALID_LENGTH on invalid total certificate DER length less
    than bytes.length.
    @see #getErrorIndex
    */
   public native int loadFromBytes(byte[] bytes, int start, int count);
   
   /**
    * Gets the ASN.1 position where the error occurred.
    * @return the index of the error
    */
   public int getErrorIndex()
   {
      return errorIndex;
   }
   
   /**
    * Returns the version of X509.v3
    */
   public native int getVersion();
   
   /**
    * Gets the certificate bytes
    */
   public native byte[] getBytes();
   
   /**
    * Get the issuer entry for an OID.<br>
    * @param  oid the OID string, or the well known constant (OID_*)
    * @return the entry or null if error or not previously set
    */
   public String[] getIssuer(String oid)
   {
      // A null from the lookup passes straight through as null. An empty record array gives an
      // empty String array.
      byte[][] recs = getRecordsByOID(SECTION_ISSUER, oid);
      if (recs == null)
         return null;
      // One String per record, in lookup order. Each is decoded with the default charset, so
      // non-ASCII UTF8String values depend on that charset.
      String[] strs = new String[recs.length];
      for (int i = 0; i < recs.length; i++)
         strs[i] = new String(recs[i]);
      return strs;
   }
   
   /**
    * Get the subject entry for an OID.<br>
    * @param  oid the OID string, or the well known constant (OID_*)
    * @return the entry or null if error or not previously set
    */
   public String[] getSubject(String oid)
   {
      // Same conversion as getIssuer, over the subject section: null passes through, and each
      // record becomes one String.
      byte[][] recs = getRecordsByOID(SECTION_SUBJECT, oid);
      if (recs == null)
         return null;
      String[] strs = new String[recs.length];
      for (int i = 0; i < recs.length; i++)
         strs[i] = new String(recs[i]);
      return strs;
   }
   
   /**
    * Get the subjectAltName entry for an OID.<br>
    * @param  oid the OID string, or the well known constant (OID_*)
    * @return the entry or null if error or not previously set
    */
   public String[] getSubjectAltName(String oid)
   {
      // Same conversion as getIssuer, over the subject alternative name section.
      byte[][] recs = getRecordsByOID(SECTION_SUBJECT_ALT_NAME, oid);
      if (recs == null)
         return null;
      String[] strs = new String[recs.length];
      for (int i = 0; i < recs.length; i++)
         strs[i] = new String(recs[i]);
      return strs;
   }
   
   
   /**
    * Searches for the given extension given the oid.<br>
    * @param  oid the OID string, or the well known constant (OID_*)
    * @return the extension or null if error or not previously set
    */
   public byte[][] getExtensions(String oid)
   {
      // Unlike the name getters, extension records come back as raw bytes with no String
      // conversion.
      return getRecordsByOID(SECTION_EXTENSIONS, oid);
   }
   
   /**
    * Gets the first validity date
    */
   public native String getStartDate();
   
   /**
    * Gets the last validity date
    */
   public native String getEndDate();
   
   /**
    * Gets the records of the given section for the given oid.
    * @param  section one of the SECTION_ constants.
    * @param  oid the OID string
    * @return the information
    */
   private native byte[][] getRecordsByOID(int section, String oid);
   
   /**
    * Burns any keys or private in this object.
    */
   public native void burn();
}
