package jalraVio.nfse;

/**
 * Reply of the NFS-e service, read by Gson. When the service answers with an error, it carries
 * only that error.
 */
public class NfseRetorno {
    private NfseError nfseError;

    public void setNfseError(NfseError nfseError) {
        this.nfseError = nfseError;
    }
}
