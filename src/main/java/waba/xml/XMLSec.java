package waba.xml;

import waba.crypto.SignEngineFile;
import xmljava.XMLDocument;
import xmljava.XMLElement;

/**
 * Only native entry points and status codes are declared here; signing and checking are done by
 * the runtime.
 */
public class XMLSec
{
   /**
    * Status codes returned by checkSignature. OK is 0, and each other value names the check that
    * failed.
    */
   public static final int OK = 0;
   public static final int SIGNATURE_NOT_FOUND = 1;
   public static final int SIGNEDINFO_NOT_FOUND = 2;
   public static final int SIGNED_ELEMENT_NOT_FOUND = 3;
   /**
    * Codes 4 to 8 concern the Reference element and its digest.
    */
   public static final int REFERENCE_NOT_FOUND = 4;
   public static final int REFERENCE_DIGEST_NOT_FOUND = 5;
   public static final int REFERENCE_DIGEST_EMPTY = 6;
   public static final int REFERENCE_DIGEST_INVALID = 7;
   public static final int REFERENCE_DIFFERS = 8;
   /**
    * Codes 9 to 11 concern the embedded certificate.
    */
   public static final int CERTIFICATE_NOT_FOUND = 9;
   public static final int CERTIFICATE_EMPTY = 10;
   public static final int CERTIFICATE_INVALID = 11;
   /**
    * Codes 12 to 16 concern SignatureValue and the signed hash.
    */
   public static final int SIGNATUREVALUE_NOT_FOUND = 12;
   public static final int SIGNATUREVALUE_EMPTY = 13;
   public static final int SIGNATUREVALUE_INVALID_LENGTH = 14;
   public static final int SIGNEDHASH_INVALID = 15;
   public static final int SIGNEDHASH_DIFFERS = 16;

   /**
    * Performs a XML Digital-Signature.
    *
    * @param parent The document to be signed.
    * @param signatureValue An <code>XMLElement[]</code> array of elements.
    * @param engine The subclass of SignEngineFile to use when processing
    *        the signature.
    */
   public native static void sign(XMLDocument parent, XMLElement[] signatureValue, SignEngineFile engine);

   /**
    * Verifies a XML Digital-Signature signed with <code>sign</code>.
    *
    * @param parent The document that contains the signature.
    * @param reference The element to check.
    * @return One of the values: {@link #OK},
    *         {@link #SIGNATURE_NOT_FOUND},
    *         {@link #SIGNEDINFO_NOT_FOUND},
    *         {@link #SIGNED_ELEMENT_NOT_FOUND},
    *         {@link #REFERENCE_NOT_FOUND},
    *         {@link #REFERENCE_DIGEST_NOT_FOUND},
    *         {@link #REFERENCE_DIGEST_EMPTY},
    *         {@link #REFERENCE_DIGEST_INVALID},
    *         {@link #REFERENCE_DIFFERS},
    *         {@link #CERTIFICATE_NOT_FOUND},
    *         {@link #CERTIFICATE_EMPTY},
    *         {@link #CERTIFICATE_INVALID},
    *         {@link #SIGNATUREVALUE_NOT_FOUND},
    *         {@link #SIGNATUREVALUE_EMPTY},
    *         {@link #SIGNATUREVALUE_INVALID_LENGTH},
    *         {@link #SIGNEDHASH_INVALID} or
    *         {@link #SIGNEDHASH_DIFFERS}.
    */
   public native static int checkSignature(XMLDocument parent, XMLElement reference);

   /**
    * Gets the binary certificate contained in the given element.
    */
   public native static byte[] getCertificate(XMLElement certificate);
}
