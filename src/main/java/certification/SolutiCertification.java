/*
 * Drives certificate issuance against a remote registration web service in three phases:
 * validating the user, submitting the CSR wrapped in PEM, then polling for the issued certificate.
 * Each request is a form body carrying the user, a nonce and an HMAC, while sending, nonce
 * creation and HMAC signing are left to subclasses. The endpoint URLs are static and shared by all
 * instances, so setHomologacao switches every instance at once and should run before instalar. The
 * other operations return fixed values or throw an exception whose message is meant for the user.
 */
package certification;

import waba.io.json.JSONObject;

public abstract class SolutiCertification implements Certification {
	protected static final String STATUS_NAO_INICIADO = "0";
	protected static final String STATUS_CHAVES_GERADAS = "1";
	protected static final String STATUS_CERTIFICADO_EMITIDO = "2";
	protected static final String STATUS_ERRO_AO_EMITIR = "9";
	protected static final String STATUS_RECUPERA_CERTIFICADO = "8";
	protected static final String STATUS_SUCESSO = "sucesso";
	protected static final String URL = "https://arsoluti.acsoluti.com.br";
	protected static final String URL_HOM = "https://arsolutihom.acsoluti.com.br";
	/**
	 * These three endpoints are non-final statics so setHomologacao can repoint them; they start
	 * on the production host.
	 */
	protected static String URL_VALIDAR = URL + "/webservice/valida-dados-emissao";
	protected static String URL_EMITIR = URL + "/webservice/emitir-certificado";
	protected static String URL_RECUPERAR = URL + "/webservice/recuperar-certificado";
	/**
	 * Serves both as the 30-second wait between polls in instalar and as the connection and read
	 * timeout used by the subclass post.
	 */
	protected static final int TIMEOUT = 30000;
	protected String usuario;
	protected String senha;
	private String csr;
	/**
	 * Defaults sent in the CSR submission message when the long constructor gets null or empty
	 * values.
	 */
	private String token = "Token";
	private String computador = "Computador";
	private String sistemaOperacional = "OS";
	protected String versao = "Z1.0.0";
	private String interfaceNome = "eth0";
	private String ip = "192.168.0.1";
	private String mac = "a1:0a:10:e0:b0:20";
	
	public SolutiCertification(String usuario, String senha, String csr) {
		this.usuario = usuario;
		this.senha = senha;
		this.csr = csr;
	}
	
	/**
	 * Each optional argument replaces its field default only when non-null and non-empty; usuario,
	 * senha and csr are stored as given.
	 */
	public SolutiCertification(String usuario, String senha, String csr, String token, String computador, String sistemaOperacional, String versao, String interfaceNome, String ip, String mac) {
		this.usuario = usuario;
		this.senha = senha;
		this.csr = csr;
	    if (token != null && token.length() > 0)
	    	this.token = token;
	    if (computador != null && computador.length() > 0)
	    	this.computador = computador;
	    if (sistemaOperacional != null && sistemaOperacional.length() > 0)
	    	this.sistemaOperacional = sistemaOperacional;
	    if (versao != null && versao.length() > 0)
	    	this.versao = versao;
	    if (interfaceNome != null && interfaceNome.length() > 0)
	    	this.interfaceNome = interfaceNome;
	    if (ip != null && ip.length() > 0)
	    	this.ip = ip;
		if (mac != null && mac.length() > 0)
	    	this.mac = mac;
	}
	
	@Override
	public boolean precisaRequisitar() {
		return false;
	}
	
	@Override
	public void setHomologacao(boolean homologacao) {
		if (homologacao) {
			URL_VALIDAR = URL_HOM + "/webservice/valida-dados-emissao";
			URL_EMITIR = URL_HOM + "/webservice/emitir-certificado";
			URL_RECUPERAR = URL_HOM + "/webservice/recuperar-certificado";
		}
		else {
			URL_VALIDAR = URL + "/webservice/valida-dados-emissao";
			URL_EMITIR = URL + "/webservice/emitir-certificado";
			URL_RECUPERAR = URL + "/webservice/recuperar-certificado";		
		}
	}

	@Override
    public String requisitar() throws Exception {
		return null;
	}
	
	@Override
    public String instalar() throws Exception {
		String mensagem, nonce, solicitacao, hmac, corpo, response;
		JSONObject resposta;
		// Validation request: the HMAC is computed over the raw JSON message before the
		// "mensagem=" prefix is added.
		mensagem = "{\"mensagem\":\"" + usuario + "\"}";
		nonce = getNonce();
		solicitacao = "solicitacao=" + usuario + "&";
		hmac = "hmac=" + getHMAC(mensagem, nonce, null, 0) + "&";
		mensagem = "mensagem=" + mensagem + "&";
		nonce = "nonce1=" + nonce;
		corpo = solicitacao + hmac + mensagem + nonce;
		resposta = post(URL_VALIDAR, corpo);
		// Returns mensagem.emissao.status, or throws with the server's mensagem.erro.mensagem
		// text; only the not-started or error status starts a new emission, while other statuses
		// go straight to polling.
		response = getResponse(resposta, new String[] {"mensagem", "emissao", "status"}, new String[] {"mensagem", "erro", "mensagem"});
		if (STATUS_NAO_INICIADO.equals(response) || STATUS_ERRO_AO_EMITIR.equals(response)) {
			mensagem = "{\"session\":\"_Sinerg_HMAC_Session_Request_\"}";
			nonce = getNonce();
			solicitacao = "solicitacao=" + usuario + "&";
			hmac = "hmac=" + getHMAC(mensagem, nonce, null, 0) + "&";
			mensagem = "mensagem=" + mensagem + "&";
			corpo = solicitacao + hmac + mensagem + "nonce1=" + nonce;
			// This first emission post only fetches nonce2; post keeps the session cookie from it
			// so the next post to URL_EMITIR joins the same session.
			resposta = post(URL_EMITIR, corpo);
			String nonce2 = getResponse(resposta, new String[] {"nonce2"}, new String[] {"mensagem", "erro", "mensagem"});
			// Quebra o CSR em linhas de 64 caracteres
			String csrFormatado = "";
			// Example: a 130-character CSR becomes 64 chars, \n, 64 chars, \n, 2 chars. Only the
			// last chunk lacks the trailing \n. The "\\n" is a JSON escape, not a real
			// newline.
			for (int k = 0; k < csr.length(); k = k + 64)
				csrFormatado += (k + 64 >= csr.length() ? csr.substring(k, csr.length()) : csr.substring(k, k + 64) + "\\n");
			// The CSR sits between PEM markers inside the JSON string, with JSON "\n" escapes
			// between its lines.
			mensagem = "{\"tipo\":\"PEM\",\"csr\":\"-----BEGIN CERTIFICATE REQUEST-----\\n" + csrFormatado + "\\n-----END CERTIFICATE REQUEST-----\",\"token\":\"" + token + "\",\"computador\":\"" + computador + "\",\"sistema_operacional\":\"" + sistemaOperacional + "\",\"versao\":\"" + versao + "\",\"interfaces\":[{\"nome\":\"" + interfaceNome + "\",\"ip\":\"" + ip + "\",\"mac\":\"" + mac + "\"}]}";
			solicitacao = "solicitacao=" + usuario + "&";
			// The second signature mixes in the raw nonce, nonce2 and op 1, and this field goes
			// last, so it has no trailing "&".
			hmac = "hmac=" + getHMAC(mensagem, nonce, nonce2, 1);
			// Only "+" is percent-encoded, after signing, so form decoding on the server does not
			// turn it into a space and break the HMAC match.
			mensagem = "mensagem=" + mensagem.replace("+", "%2B") + "&";
			corpo = solicitacao + mensagem + hmac;
			resposta = post(URL_EMITIR, corpo);
			getResponse(resposta, new String[] {"mensagem", "obs"}, new String[] {"mensagem", "erro", "mensagem"});
			// The submission reply is only checked for an error; the status is then forced to
			// keys-generated so the polling loop runs.
			response = STATUS_CHAVES_GERADAS;
		}
		int cont = 0;
		// Each pass waits 30 seconds before asking for the certificate.
		while (STATUS_CHAVES_GERADAS.equals(response) || STATUS_CERTIFICADO_EMITIDO.equals(response) || STATUS_RECUPERA_CERTIFICADO.equals(response)) {
			Thread.sleep(TIMEOUT);
			mensagem = "{\"mensagem\":\"" + usuario + "\"}";
			nonce = getNonce();
			solicitacao = "solicitacao=" + usuario + "&";
			hmac = "hmac=" + getHMAC(mensagem, nonce, null, 0) + "&";
			mensagem = "mensagem=" + mensagem + "&";
			nonce = "nonce1=" + nonce;
			corpo = solicitacao + hmac + mensagem + nonce;
			resposta = post(URL_RECUPERAR, corpo);
			String status = getResponse(resposta, new String[] {"mensagem", "status"}, new String[] {"mensagem", "mensagem"});
			// A status other than "sucesso" ends issuance at once.
			if (!STATUS_SUCESSO.equals(status))
				throw new Exception("Erro ao emitir certificado, entre em contato com sua Autoridade de Registro.");
			try {
				// Returns mensagem.data as the certificate; when it is absent the lookup throws,
				// and the attempt is counted instead of failing.
				return getResponse(resposta, new String[] {"mensagem", "data"}, new String[] {"mensagem", "mensagem"});
			}
			catch (Exception e) {
				cont++;
				// Gives up after 14 missed retrievals, about 14 × 30 s = 7 minutes of waiting.
				if (cont >= 14) {
					throw new Exception("Falha ao obter certificado, tente novamente mais tarde.");						
				}
				response = STATUS_RECUPERA_CERTIFICADO;
			}
		}
		// Reached only when validation returned a status outside 0, 9, 1, 2 and 8.
		throw new Exception("Erro ao emitir certificado, entre em contato com sua Autoridade de Registro.");
	}

    @Override
    public String transferir() throws Exception {
		throw new Exception("Para transferência de certificado, entre em contato com sua Autoridade de Registro.");
    }

    @Override
    public String renovar() throws Exception {
		throw new Exception("Para renovação de certificado, entre em contato com sua Autoridade de Registro.");
    }

    @Override
    public String obter() throws Exception {
		throw new Exception("Operação indisponível.");
    }

    @Override
    public String finalizar() throws Exception {
		throw new Exception("Operação indisponível.");
    }

    @Override
    public String revogar() throws Exception {
		throw new Exception("Para revogação de certificado, entre em contato com sua Autoridade de Registro.");
    }

	@Override
	public String getCodMensagem() {
		return "";
	}

	/**
	 * Walks path through nested objects and returns the leaf as text, e.g. {"nonce2"} gives
	 * response.nonce2. If any step throws, it walks errorPath and throws with that text as the
	 * message; if that also fails, it throws a generic communication error.
	 */
	private String getResponse(JSONObject response, String[] path, String[] errorPath) throws Exception {
		try {
			JSONObject json = response;
			for (int i = 0; i < path.length; i++)
				json = json.get(path[i]);
			return json.toString();
		}
		catch (Exception e1) {
			JSONObject json = response;
			try {
				for (int i = 0; i < errorPath.length; i++)
					json = json.get(errorPath[i]);
			}
			catch (Exception e2) {
				throw new Exception("Falha de comunicação, resposta inválida.");
			}
			throw new Exception(json.toString());
		}
	}

	/**
	 * Subclass hooks: post sends the form body and returns the parsed JSON reply, and getNonce and
	 * getHMAC produce each request's signature inputs.
	 */
	protected abstract JSONObject post(String url, String params) throws Exception;
	protected abstract String getNonce();
	protected abstract String getHMAC(String mensagem, String nonce, String nonce2, int op);
}
