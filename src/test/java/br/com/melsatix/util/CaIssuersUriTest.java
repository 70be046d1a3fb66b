package br.com.melsatix.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Installing a certificate (MelsatixActivity, SolutiActivity) downloads its issuer from the
 * caIssuers URI that Util.getCAIssuersURI digs out of the Authority Information Access extension
 * with Asn1Parser.
 */
@RunWith(RobolectricTestRunner.class)
public class CaIssuersUriTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsTheCaIssuersUriAfterAnOcspEntry() throws Exception {
        // Long enough that the extension's DER lengths take the long form, as real ones do.
        X509Certificate cert = certificate("AIA=ocsp:uri:http://ocsp.repositorio.ac.example/ocsp/ac-teste-multipla-v5,"
                + "caIssuers:uri:http://repositorio.ac.example/certificados/ac-teste-multipla-v5.p7b");

        assertEquals("http://repositorio.ac.example/certificados/ac-teste-multipla-v5.p7b", Util.getCAIssuersURI(cert));
    }

    /** A self-signed certificate carrying the given extension, made by the JDK's keytool. */
    private X509Certificate certificate(String ext) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        File store = new File(tmp.getRoot(), "cert.p12");
        File der = new File(tmp.getRoot(), "cert.der");
        run(keytool, "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "a", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=EMPRESA TESTE:12345678000195", "-ext", ext);
        run(keytool, "-exportcert", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
                "-alias", "a", "-file", der.getPath());
        try (InputStream in = new FileInputStream(der)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }
}
