package br.com.melsatix.util;

import java.security.GeneralSecurityException;

/**
 * The app's name for the TLSv1.2-only socket factory of jalraVio.nfse, which SolutiCertificationJ
 * uses too: the default key and trust managers.
 */
public class TLSSocketFactory extends jalraVio.nfse.TLSSocketFactory {

    public TLSSocketFactory() throws GeneralSecurityException {
        super();
    }
}
