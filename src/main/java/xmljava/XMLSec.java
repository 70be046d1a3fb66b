/*
 * Creates and checks RSA-SHA1 signatures embedded in an XMLDocument. sign adds a Signature element
 * under the root, with one Reference per element holding the SHA-1 of that element's serialized
 * form. It then signs the serialized SignedInfo. checkSignature locates each referenced element,
 * recomputes and compares its digest, and then verifies SignatureValue with the key from the
 * embedded certificate. Both directions serialize through getStringBytes, so the bytes hashed on
 * signing and on checking are built the same way.
 */
package xmljava;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public class XMLSec {

    private static final int SHA1_OUTPUT_LENGTH = 20;

    protected static final char[] hexArray = "0123456789abcdef".toCharArray();

    public static byte[] getCertificate(XMLElement sig) throws Exception {
        XMLElement certTag = sig.getFirstChildWithPath("KeyInfo/X509Data/X509Certificate");
        return Base64.decode(certTag.getText());
    }

    private static X509Certificate getCertificateCert(XMLElement sig) throws Exception {
        byte[] certBytes = getCertificate(sig);
        ByteArrayInputStream bais = new ByteArrayInputStream(certBytes);
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) fact.generateCertificate(bais);
        bais.close();
        RSAPublicKey rsaPublicKey = (RSAPublicKey) cert.getPublicKey();
        if (cert == null || rsaPublicKey.getModulus() == null || rsaPublicKey.getPublicExponent() == null)
            throw new Exception("Invalid Certificate");
        return cert;
    }

    public static void sign(XMLDocument doc, XMLElement[] signElements, PrivateKey key, X509Certificate cert) throws Exception {
        XMLElement sig = new XMLElement("Signature");
        sig.appendNamespace(new XMLNameSpace(null, "http://www.w3.org/2000/09/xmldsig#"));
        // Attaching sig before SignedInfo is serialized puts the root and sig on its parent chain,
        // so getStringBytes picks up their namespaces.
        doc.getRootElement().appendChild(sig);
        XMLElement signedInfoTag = new XMLElement("SignedInfo");
        sig.appendChild(signedInfoTag);
        XMLElement cannonizeTag = new XMLElement("CanonicalizationMethod");
        cannonizeTag.appendAttribute(new XMLAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));
        signedInfoTag.appendChild(cannonizeTag);
        XMLElement signatureTag = new XMLElement("SignatureMethod");
        signatureTag.appendAttribute(new XMLAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
        signedInfoTag.appendChild(signatureTag);
        for (int i = 0; i < signElements.length; i++) {
            XMLElement elem = signElements[i];
            XMLElement referenceTag = new XMLElement("Reference");
            signedInfoTag.appendChild(referenceTag);
            XMLAttribute ref = elem.getAttributeWithName("Id");
            if (ref == null)
                ref = elem.getAttributeWithName("id");
            // An element without Id or id, or with an empty value, gets URI "". checkSignature
            // then finds that element by its hash.
            String uri = "";
            if (ref != null) {
                uri = ref.getValue();
                if (uri == null)
                    uri = "";
                if (!uri.equals(""))
                    uri = "#" + uri;
            }
            referenceTag.appendAttribute(new XMLAttribute("URI", uri));
            XMLElement transformsTag = new XMLElement("Transforms");
            referenceTag.appendChild(transformsTag);
            XMLElement transformTag = new XMLElement("Transform");
            transformTag.appendAttribute(new XMLAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature"));
            transformsTag.appendChild(transformTag);
            transformTag = new XMLElement("Transform");
            transformTag.appendAttribute(new XMLAttribute("Algorithm", "http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));
            transformsTag.appendChild(transformTag);
            XMLElement digestTag = new XMLElement("DigestMethod");
            digestTag.appendAttribute(new XMLAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1"));
            referenceTag.appendChild(digestTag);
            String digestValue = Base64.encode(calcElementHash(elem));
            referenceTag.appendChild(new XMLElement("DigestValue", digestValue));
        }
        Signature sigObj = Signature.getInstance("SHA1withRSA");
        sigObj.initSign(key);
        // Runs after every Reference is added, so the signature covers the complete SignedInfo.
        sigObj.update(getStringBytes(signedInfoTag));
        String sigValue = Base64.encode(sigObj.sign());
        sig.appendChild(new XMLElement("SignatureValue", sigValue));
        String certString = Base64.encode(cert.getEncoded());
        XMLElement tagKeyinfo = new XMLElement("KeyInfo");
        sig.appendChild(tagKeyinfo);
        XMLElement tagX509Data = new XMLElement("X509Data");
        tagKeyinfo.appendChild(tagX509Data);
        tagX509Data.appendChild(new XMLElement("X509Certificate", certString));
    }

    public static boolean checkSignature(XMLDocument doc, XMLElement sigElement) throws Exception {
        String digest;
        String refUri;
        byte[] digestBytes;
        String referenceDigest;
        XMLElement signedInfo = sigElement.getFirstChild("SignedInfo");
        if (signedInfo == null)
            throw new Exception("SignedInfo Not Found");
        XMLElement signedRef = signedInfo.getFirstChild("Reference");
        if (signedRef == null)
            throw new Exception("Reference Not Found");
        // Every Reference must pass; the first missing element or digest mismatch throws.
        for(; signedRef != null; signedRef = signedInfo.getNextSibling(signedRef, "Reference")){
            referenceDigest = getReferenceAttributes(signedRef);
            XMLAttribute attr = signedRef.getAttributeWithName("URI");
            String id = null;
            if (attr != null) {
                refUri = attr.getValue();
                if (refUri != null && !refUri.equals(""))
                    id = refUri.substring(1, refUri.length());
            }
            XMLElement signedElement = null;
            if(id != null)
                signedElement = doc.getRootElement().selectElementWithId(id);
            else{
                // Scans only the root's direct tag children for one whose digest equals the stored
                // one.
                for(XMLListNode elements = doc.getRootElement().getChildren(); signedElement == null && elements != null; elements = elements.getNext())
                    if(((XMLElement) elements.getItem()).getType() == XMLListNode.ELEMENT_TYPE_TAG
                            && bytesToHex(calcElementHash((XMLElement) elements.getItem())).equals(referenceDigest)){
                        signedElement = (XMLElement) elements.getItem();
                    }
            }
            if(signedElement == null)
                throw new Exception("Signed Element Not Found");
            digestBytes = calcElementHash(signedElement);
            digest = bytesToHex(digestBytes);
            if(!digest.equals(referenceDigest))
                throw new Exception("Reference Differs");
        }
        return getSignatureAttributes(sigElement);
    }

    private static String getReferenceAttributes(XMLElement element) throws Exception {
        XMLElement digest = element.getFirstChild("DigestValue");
        if (digest == null)
            throw new Exception("Reference Digest Not Found");
        String sValue = digest.getText();
        if (sValue == null)
            throw new Exception("Empty Reference Digest");
        byte[] hash = Base64.decode(sValue);
        // A SHA-1 digest is 20 bytes, so a decoded value of any other length is rejected.
        if (hash.length != SHA1_OUTPUT_LENGTH)
            throw new Exception("Invalid Reference Digest");
        return bytesToHex(hash);
    }

    /**
     * The clone has no parent, so the inherited namespaces come from the original element's chain.
     * They are set on the clone, leaving the tree unchanged.
     */
    private static byte[] getStringBytes(XMLElement element) throws Exception {
        XMLElement eclone = element.clone();
        eclone.setNamespaces(  XMLElement.XMLEnumNamespaces(null, element)  );
        return eclone.serialize();
    }

    private static byte[] calcElementHash(XMLElement element) throws Exception{
        MessageDigest md = MessageDigest.getInstance("SHA1");
        md.update(getStringBytes(element));
        return md.digest();
    }

    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ){
            // The & 0xFF masking stops sign extension: byte 0xAB becomes 171, giving 'a' from
            // 171>>>4 = 10 and 'b' from 171&15 = 11.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static boolean getSignatureAttributes(XMLElement sigElement) throws Exception {
        X509Certificate cert = getCertificateCert(sigElement);
        XMLElement signedInfoTag = sigElement.getFirstChild("SignedInfo");
        if(signedInfoTag == null)
            throw new Exception("SignedInfo Not Found");
        XMLElement signatureTag = sigElement.getFirstChild("SignatureValue");
        if(signatureTag == null)
            throw new Exception("SignatureValue Not Found");
        byte[] signatureValue = Base64.decode(signatureTag.getText());
        Signature sigObj = Signature.getInstance("SHA1withRSA");
        sigObj.initVerify(cert);
        // Verification needs the same bytes sign produced, which the shared serialization keeps
        // while the tree is unchanged.
        sigObj.update(getStringBytes(signedInfoTag));
        if (sigObj.verify(signatureValue))
            return true;
        else
            return false;
    }
}
