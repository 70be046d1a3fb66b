/*
 * Signs the infNFe element of a small NF-e with a fresh RSA key and a self-signed certificate
 * built with BouncyCastle, then serializes the document. The JDK's javax.xml.crypto API validates
 * it twice, on separate parses: once as signed and once with the total changed. Validation takes
 * the public key directly, so it checks the signature and the digests but not the certificate.
 */
package xmljava;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An NFe signed by XMLSec.sign, as NfeNota.assinar signs it, must pass the JDK's XML signature
 * check, and must fail it once its content is changed.
 */
public class XMLSecTest {

    /**
     * The Id on infNFe is what the signature's reference points to, once valida marks it as an ID.
     */
    private static final String NFE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
            + "<infNFe versao=\"4.00\" Id=\"NFe35240112345678000190650010000000011000000010\">"
            + "<ide><cUF>35</cUF><mod>65</mod><serie>1</serie><nNF>1</nNF></ide>"
            + "<emit><CNPJ>12345678000190</CNPJ><xNome>Loja Teste</xNome></emit>"
            + "<det nItem=\"1\"><prod><cProd>1</cProd><xProd>Cafe</xProd><vProd>10.00</vProd></prod></det>"
            + "<total><ICMSTot><vNF>10.00</vNF></ICMSTot></total>"
            + "</infNFe></NFe>";

    @Test
    public void assinaturaConfereNoJdkEAlteracaoFalha() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        KeyPair kp = gen.generateKeyPair();

        XMLDocument doc = new XMLDocument();
        doc.loadFromString(NFE, XMLDocument.XMLLOADOPT_NONE);
        XMLSec.sign(doc, doc.getRootElement().selectElements("infNFe"), kp.getPrivate(), certificado(kp));
        // The serialized bytes are validated, not the in-memory tree, so what XMLSec.sign wrote
        // must survive the round trip.
        byte[] assinado = doc.serialize();

        assertTrue(valida(assinado, kp, false));
        assertFalse(valida(assinado, kp, true));
    }

    private static boolean valida(byte[] xml, KeyPair kp, boolean alterar) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the NS lookups below and for the XML Signature API
        // working on this tree.
        dbf.setNamespaceAware(true);
        Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        Element inf = (Element) d.getElementsByTagNameNS("*", "infNFe").item(0);
        // A DOM parse without a schema does not know that Id is an ID attribute, so without this
        // call the reference to it would not resolve.
        inf.setIdAttribute("Id", true);
        if (alterar)
            d.getElementsByTagNameNS("*", "vNF").item(0).setTextContent("1.00");
        // The key selector hands the generated public key to the validator, whatever KeyInfo
        // carries.
        DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(kp.getPublic()),
                d.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0));
        // NF-e requires RSA-SHA1, which the JDK's secure validation refuses.
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // validate checks the signature value and each reference digest, and returns false when
        // they do not match.
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
    }

    /** A self-signed certificate for the key pair. */
    private static X509Certificate certificado(KeyPair kp) throws Exception {
        X500Name nome = new X500Name("CN=LOJA TESTE:12345678000190");
        AlgorithmIdentifier alg = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        V1TBSCertificateGenerator tbsGen = new V1TBSCertificateGenerator();
        tbsGen.setSerialNumber(new ASN1Integer(BigInteger.ONE));
        tbsGen.setIssuer(nome);
        tbsGen.setSubject(nome);
        tbsGen.setStartDate(new Time(new Date()));
        // 86400000 ms is 24 hours, so the certificate is valid for one day from now.
        tbsGen.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        tbsGen.setSignature(alg);
        tbsGen.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.getPublic().getEncoded()));
        TBSCertificate tbs = tbsGen.generateTBSCertificate();
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(kp.getPrivate());
        s.update(tbs.getEncoded("DER"));
        // Assembles the X.509 Certificate sequence: the TBS part, the algorithm and the signature
        // bits. The same alg was also set inside the TBS part, since the two must agree.
        byte[] der = new DERSequence(new ASN1Encodable[] {tbs, alg, new DERBitString(s.sign())}).getEncoded("DER");
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
