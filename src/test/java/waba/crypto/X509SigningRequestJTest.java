/*
 * Builds a request from a fresh RSA key pair and decodes its toString output from Base64 into a
 * DER CertificationRequest. The test then checks the subject and the signature algorithm. It also
 * checks that the embedded public key matches the private key and that the signature verifies
 * under that key.
 */
package waba.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.junit.Test;

/**
 * The CSR SolutiActivity sends: RSA-2048, subject CN=login, signed with SHA256withRSA by the
 * request's own key.
 */
public class X509SigningRequestJTest {

    @Test
    public void csrAssinadoPelaPropriaChave() throws Exception {
        X509SigningRequestJ req = new X509SigningRequestJ();
        // 65537 is the public exponent, passed along with the 2048-bit size.
        assertTrue(req.generateKeyPair(2048, 65537));
        req.setCSRInfos("usuario01", null, null, null);

        // The JDK's basic Base64 decoder rejects line breaks, so toString must give unbroken
        // Base64.
        CertificationRequest csr = CertificationRequest.getInstance(java.util.Base64.getDecoder().decode(req.toString()));

        assertEquals("CN=usuario01", csr.getCertificationRequestInfo().getSubject().toString());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, csr.getSignatureAlgorithm().getAlgorithm());
        PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(csr.getCertificationRequestInfo().getSubjectPublicKeyInfo().getEncoded()));
        // Equal moduli tie the key inside the request to the private key that req keeps.
        assertEquals(((RSAPrivateCrtKey) req.getPrivateKey()).getModulus(), ((RSAPublicKey) pub).getModulus());
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(pub);
        // The signature covers the DER encoding of the request info, which includes the subject
        // and the key.
        s.update(csr.getCertificationRequestInfo().getEncoded("DER"));
        assertTrue(s.verify(csr.getSignature().getOctets()));
    }
}
