package certification;

/**
 * The steps of a certificate's life at a certification authority. Each step returns the
 * authority's answer, or throws with the message to show.
 */
public interface Certification {
	boolean precisaRequisitar();
	void setHomologacao(boolean homologacao);
	String requisitar() throws Exception;
	/**
	 * Requests the certificate and returns it in PEM text.
	 */
	String instalar() throws Exception;
	String transferir() throws Exception;
	String renovar() throws Exception;
	String obter() throws Exception;
	String finalizar() throws Exception;
	String revogar() throws Exception;
	String getCodMensagem();
}
