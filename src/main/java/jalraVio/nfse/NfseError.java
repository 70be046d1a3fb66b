package jalraVio.nfse;

/**
 * Error body of the NFS-e service, read by Gson.
 */
public class NfseError {
    private String mensagem;

    public String getMensagem() {
        return mensagem;
    }
}
