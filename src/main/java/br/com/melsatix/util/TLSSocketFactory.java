package br.com.melsatix.util;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * The app's name for the TLSv1.2-only socket factory of jalraVio.nfse (as the one in
 * certification.SolutiCertificationJ): the default key and trust managers.
 */
public class TLSSocketFactory extends jalraVio.nfse.TLSSocketFactory {

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        super();
    }
}
