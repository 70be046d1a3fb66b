package jalraVio.nfse;

/**
 * Error body of the NFS-e service, read by Gson. No caller reads any of its fields yet.
 */
public class NfseError {
}
