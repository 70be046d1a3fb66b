package waba.crypto;

import waba.sys.Vm;

/**
 * This class builds a X509SigningRequest as specified in PKCS#10.
 * The final content returned from getCSR() is not encoded on Base64
 * or PEM format.
 * 
 * An RSA Public Key is described with 2 fields:<br>
 * • Modulus: n = p * q (n>0)<br>
 * • Public Exponent: e<br>
 *
 */
public class X509SigningRequest
{
   /**
    * One slot per subject attribute, in setCSRInfos order: common name, organizational unit,
    * organization, country. A null slot is not wrapped into the subject.
    */
   private ASN1Element[][] infos = new ASN1Element[4][];
   
   /**
    * getCSR() treats a null modulus as "no key pair yet". sign() sizes its padded block from
    * modulus.length.
    */
   protected byte[] modulus;
   protected byte[] publicExponent;
   private PKCS1Key key;
   
   /**
    * Generates a new RSA key pair and stores it.
    * @param modulusBits the size of the modulus
    * @param period Reserved for compatibility
    * @return true if successful
    */
   public native boolean generateKeyPair(int modulusBits, int period);
   
   /**
    Retrieves the CSR key as a byte array.<br>
    The final content returned from getCSR() is not encoded on Base64
    or PEM format.
    @return the CSR, or null if no key pair was generated
    @exception Exception On error
    */
   
   public byte[] getCSR() throws Exception
   {
      // Without a modulus there is no public key to place in the request, so nothing is built.
      if (modulus == null)
         return null;
      ASN1ElementFactory eleF = ASN1ElementFactory.getInstance();
      // Subject
      ASN1Element[] subtlv = new ASN1Element[6];
      // Each set attribute becomes SET { SEQUENCE { OID, value } }. subtlv has 6 slots but infos
      // only 4, so slots 4 and 5 stay null, as does any unset attribute.
      for (int i = 0; i < infos.length; i++)
         if (infos[i] != null)
            subtlv[i] = eleF.createSet(new ASN1Element[]{eleF.createSequence(infos[i])});
      // A one-byte array of zero encodes INTEGER 0, the PKCS#10 request version.
      ASN1Element version = eleF.createInteger(new byte[1]);
      ASN1Element subject = eleF.createSequence(subtlv);
      // The RSA public key is the DER of SEQUENCE { modulus, publicExponent }, wrapped whole in a
      // BIT STRING inside subjectPublicKeyInfo.
      byte[] pKey = eleF.createSequence(new ASN1Element[]{eleF.createInteger(modulus), eleF.createInteger(publicExponent)}).serialize();
      // rsaEncryption
      ASN1Element subjectPublicKeyInfo = eleF.createSequence(new ASN1Element[]{
            eleF.createSequence(new ASN1Element[]{eleF.createObjectIdentifier("1.2.840.113549.1.1.1"), eleF.createNull()}),
            eleF.createBitString(pKey)});
      // The attributes field, built with no content.
      ASN1Element attributes = eleF.createExplicit(null);
      ASN1Element certRequestInfo = eleF.createSequence(new ASN1Element[]{version, subject, subjectPublicKeyInfo, attributes});
      // The signature covers this exact serialization, and the same element is embedded below. It
      // must not change between signing and the final serialize().
      byte[] signature = sign(certRequestInfo.serialize());
      // sha256WithRSAEncryption
      return eleF.createSequence(new ASN1Element[]{
            certRequestInfo,
            eleF.createSequence(new ASN1Element[]{eleF.createObjectIdentifier("1.2.840.113549.1.1.11")}),
            eleF.createBitString(signature)}).serialize();
   }
   
   /**
    * Sign the given to be signed content as specified in PKCS#10.
    * @param tobeSigned the data to sign
    * @return the signature
    */
   public byte[] sign(byte[] tobeSigned) throws Exception
   {
      ASN1ElementFactory eleF = ASN1ElementFactory.getInstance();
      
      // The block is exactly as long as the modulus: a 256-byte modulus gives a 256-byte block
      // starting 00 01.
      byte[] toSign = new byte[modulus.length];
      toSign[0] = 0;
      toSign[1] = 1;
      SHA256 sha256 = new SHA256();
      sha256.update(tobeSigned);
      byte[] sha256Bytes = sha256.digest();
      // DigestInfo with the SHA-256 algorithm identifier
      byte[] digestInfo = eleF.createSequence(new ASN1Element[]{
                      eleF.createSequence(new ASN1Element[]{eleF.createObjectIdentifier("2.16.840.1.101.3.4.2.1"), eleF.createNull()}),
                      eleF.createOctetString(sha256Bytes)
      }).serialize();
      
      // PKCS#1 v1.5 padding: 00 01 FF..FF 00 DigestInfo
      for (int i = 2; i < toSign.length - digestInfo.length - 1; i++)
         toSign[i] = (byte)0xff;
      // Worked example: the SHA-256 DigestInfo is 51 bytes (a 19-byte prefix plus the 32-byte
      // hash). For a 256-byte block, FF fills 2..203, the 00 separator sits at 204, and DigestInfo
      // fills 205..255.
      toSign[toSign.length - digestInfo.length - 1] = 0;
      Vm.copyArray(digestInfo, 0, toSign, toSign.length - digestInfo.length, digestInfo.length);
      // Signs with the stored key. The certificate passed is newly constructed and never loaded.
      SignProvider sEng = new SignEngineFile(key, new X509Certificate());
      return sEng.sign(toSign, 0, toSign.length);
   }
   
   /**
    * Sets the commonName, organizationUnit, organization and country
    * fields on the Subject of the CSR
    * @param commonName the common name
    * @param organizationUnit the organization unit
    * @param organization the organization
    * @param country 2-letter country code
    * @exception Exception if error
    */
   public void setCSRInfos(String commonName, String organizationUnit,
                           String organization, String country) throws Exception
   {
      String[] values = new String[]{commonName, organizationUnit, organization, country};
      String[] oidStrings = new String[]{
         X509Certificate.OID_ID_AT_COMMON_NAME,
         X509Certificate.OID_ID_AT_ORGANIZATION_UNIT,
         X509Certificate.OID_ID_AT_ORGANIZATION,
         X509Certificate.OID_ID_AT_COUNTRY
      };
      ASN1ElementFactory eFtory = ASN1ElementFactory.getInstance();
      // Only the first three use UTF8String. Country is encoded as PrintableString below, hence
      // the bound of 3. A null value leaves whatever that slot already held.
      for (int i = 0; i < 3; i++)
         if (values[i] != null)
            infos[i] = new ASN1Element[]{eFtory.createObjectIdentifier(oidStrings[i]), eFtory.createUTF8String(values[i])};
      if (values[3] != null)
         infos[3] = new ASN1Element[]{eFtory.createObjectIdentifier(oidStrings[3]), eFtory.createPrintableString(values[3])};
   }
   
   /**
    * Gets the private key used on the CSR.
    * @return the PKCS1Key, or null if not set
    * @exception Exception if error.
    */
   public PKCS1Key getPKCS1Key() throws Exception
   {
      return key;
   }
   
   /**
    * Gets the Base64 encoded CSR
    */
   @Override
   public String toString()
   {
      try
      {
         // Any exception while building or signing ends in null rather than propagating.
         return Base64.encode(getCSR());
      }
      catch (Exception e){}
      return null;
   }
}
