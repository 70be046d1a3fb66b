package jalraVio.nfse;

/**
 * Reply of the NFS-e service, read by Gson: the NFS-e's id and situação. When the service answers
 * with an error, it carries only that error.
 */
public class NfseRetorno {
    private int id;
    private String situacao;
    private NfseError nfseError;

    public int getId() {
        return id;
    }

    public String getSituacao() {
        return situacao;
    }

    public NfseError getNfseError() {
        return nfseError;
    }

    public void setNfseError(NfseError nfseError) {
        this.nfseError = nfseError;
    }
}
