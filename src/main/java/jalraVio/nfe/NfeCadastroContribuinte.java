/*
 * Queries a contributor's registration over SOAP and copies the reply into public string fields.
 * consultar first clears every output field, then calls consulta, which opens the connection
 * through the inherited connect, builds a ConsCad request for the inherited uf and the given
 * document, sends it and extracts retConsCad from the SOAP body. consultar then reads infCons,
 * infCad and ender in turn and stops at the first missing level, so every field below that level
 * stays null. The status code is both stored and returned.
 */
package jalraVio.nfe;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import xmljava.XMLAttribute;
import xmljava.XMLDocument;
import xmljava.XMLElement;
import xmljava.XMLNameSpace;

public class NfeCadastroContribuinte extends NfeSefaz
{
	public static final char TIPO_PESSOA_FISICA = 'F';
	public static final char TIPO_PESSOA_JURIDICA = 'J';
	
	public String wsURI;
	
	// Saida
	public String codigoStatus;
	public String motivoStatus;
	public String inscrEstadual;
	public String cnpjCPF;
	public String UF;
	public String codigoSituacao;
	public String indCredNFe;
	public String indCredCTe;
	public String nome;
	public String nomeFantasia;
	public String regimeApuracao;
	public String CNAE;
	public String dtInicioAtividade;
	public String dtUltimaSituacao;
	public String logradouro;
	public String numero;
	public String complemento;
	public String bairro;
	public String codigoMunicipio;
	public String municipio;
	public String CEP;
	
	public String consultar(String documento,KeyManagerFactory kmf,TrustManagerFactory tmf) throws Exception
	{
		// Clearing first means a failed or partial reply never leaves values from an earlier call
		// on the same object.
		codigoStatus = null;
		motivoStatus = null;
		inscrEstadual = null;
		cnpjCPF = null;
		UF = null;
		codigoSituacao = null;
		indCredNFe = null;
		indCredCTe = null;
		nome = null;
		nomeFantasia = null;
		regimeApuracao = null;
		CNAE = null;
		dtInicioAtividade = null;
		dtUltimaSituacao = null;
		logradouro = null;
		numero = null;
		complemento = null;
		bairro = null;
		codigoMunicipio = null;
		municipio = null;
		CEP = null;
		
		// A null documento throws inside consulta, which calls length() on it; a missing response
		// or envelope yields null here, and the method returns a null status.
		XMLElement retConsCad = consulta(documento,kmf,tmf);
		XMLElement infCons = retConsCad==null ? null : retConsCad.getFirstChild("infCons");
		if(infCons==null)
			return codigoStatus;

		XMLElement cStat = infCons.getFirstChild("cStat");
		if(cStat!=null)
			codigoStatus = cStat.getText();
		
		XMLElement xMotivo = infCons.getFirstChild("xMotivo");
		if(xMotivo!=null)
			motivoStatus = xMotivo.getText();
		
		XMLElement infCad = infCons.getFirstChild("infCad");
		// Without infCad the method returns here, and at most codigoStatus and motivoStatus have
		// been set.
		if(infCad==null)
			return codigoStatus;
		
		XMLElement IE = infCad.getFirstChild("IE");
		if(IE!=null)
			inscrEstadual = IE.getText();
		
		// Mirrors the request: an 11-character documento was sent as CPF, so that tag is read
		// back; any other length, such as 14, reads CNPJ.
		XMLElement CNPJ = infCad.getFirstChild(documento.length()==11 ? "CPF" : "CNPJ");
		if(CNPJ!=null)
			cnpjCPF = CNPJ.getText();
		
		// Locals named like fields (UF, indCredNFe, indCredCTe, CNAE, CEP) shadow them, so those
		// assignments must go through this.
		XMLElement UF = infCad.getFirstChild("UF");
		if(UF!=null)
			this.UF = UF.getText();
		
		XMLElement cSit = infCad.getFirstChild("cSit");
		if(cSit!=null)
			codigoSituacao = cSit.getText();
		
		XMLElement indCredNFe = infCad.getFirstChild("indCredNFe");
		if(indCredNFe!=null)
			this.indCredNFe = indCredNFe.getText();
		
		XMLElement indCredCTe = infCad.getFirstChild("indCredCTe");
		if(indCredCTe!=null)
			this.indCredCTe = indCredCTe.getText();
		
		XMLElement xNome = infCad.getFirstChild("xNome");
		if(xNome!=null)
			nome = xNome.getText();
		
		XMLElement xFant = infCad.getFirstChild("xFant");
		if(xFant!=null)
			nomeFantasia = xFant.getText();
		
		XMLElement xRegApur = infCad.getFirstChild("xRegApur");
		if(xRegApur!=null)
			regimeApuracao = xRegApur.getText();
		
		XMLElement CNAE = infCad.getFirstChild("CNAE");
		if(CNAE!=null)
			this.CNAE = CNAE.getText();
		
		XMLElement dIniAtiv = infCad.getFirstChild("dIniAtiv");
		if(dIniAtiv!=null)
			dtInicioAtividade = dIniAtiv.getText();
		
		XMLElement dUltSit = infCad.getFirstChild("dUltSit");
		if(dUltSit!=null)
			dtUltimaSituacao = dUltSit.getText();
		
		XMLElement ender = infCad.getFirstChild("ender");
		// Without ender the address fields stay null, but the registration data already read is
		// kept.
		if(ender==null)
			return codigoStatus;
		
		XMLElement xLgr = ender.getFirstChild("xLgr");
		if(xLgr!=null)
			logradouro = xLgr.getText();
		
		XMLElement nro = ender.getFirstChild("nro");
		if(nro!=null)
			numero = nro.getText();
		
		XMLElement xCpl = ender.getFirstChild("xCpl");
		if(xCpl!=null)
			complemento = xCpl.getText();
		
		XMLElement xBairro = ender.getFirstChild("xBairro");
		if(xBairro!=null)
			bairro = xBairro.getText();
		
		XMLElement cMun = ender.getFirstChild("cMun");
		if(cMun!=null)
			codigoMunicipio = cMun.getText();
		
		XMLElement xMun = ender.getFirstChild("xMun");
		if(xMun!=null)
			municipio = xMun.getText();
		
		XMLElement CEP = ender.getFirstChild("CEP");
		if(CEP!=null)
			this.CEP = CEP.getText();		
		
		return codigoStatus;
	}

	/**
	 * Returns the retConsCad element of the reply, or null when there is no response or an
	 * expected wrapper is absent.
	 */
	private XMLElement consulta(String documento,KeyManagerFactory kmf,TrustManagerFactory tmf) throws Exception
	{
		XMLDocument response;
		XMLElement nfeDadosMsg;
		XMLElement consCad,infCons;
		
		//Abertura da Conexao
		this.connect(kmf,tmf);
		
		//Construcao da Requisicao
		consCad = new XMLElement("ConsCad");
		consCad.appendNamespace(new XMLNameSpace(null,"http://www.portalfiscal.inf.br/nfe"));
		consCad.appendAttribute(new XMLAttribute("versao","2.00"));
		
		infCons = new XMLElement("infCons");
		infCons.appendChild(new XMLElement("xServ","CONS-CAD"));
		// UF comes from the inherited uf field, not from the document, so the query targets
		// whatever uf holds at call time.
		infCons.appendChild(new XMLElement("UF",this.uf));
		// 11 digitos indica CPF, caso contrario CNPJ
		if(documento.length()==11)
			infCons.appendChild(new XMLElement("CPF",documento));
		else
			infCons.appendChild(new XMLElement("CNPJ",documento));
		consCad.appendChild(infCons);

		nfeDadosMsg = new XMLElement("nfeDadosMsg");
		nfeDadosMsg.appendNamespace(new XMLNameSpace(null,"http://www.portalfiscal.inf.br/nfe/wsdl/CadConsultaCadastro4"));
		nfeDadosMsg.appendChild(consCad);		
		
		//Envio da Requisicao
		this.sendRequest(SOAP_1_2_PROTOCOL,"http://www.portalfiscal.inf.br/nfe/wsdl/CadConsultaCadastro4/consultaCadastro",nfeDadosMsg);
		
		//Recebimento da Resposta
		response = this.recvResponse();		
		
		if(response==null)
			return null;

		//Resposta
		XMLElement body = response.getRootElement().getFirstChild("soap:Body");
		if(body==null)
			body = response.getRootElement().getFirstChild("soap12:Body");
		if(body==null)
			body = response.getRootElement().getFirstChild("env:Body");
		if(body==null)
			body = response.getRootElement().getFirstChild("soapenv:Body");
		
		XMLElement nfeResultMsg = body==null ? null : body.getFirstChild("nfeResultMsg");
		// If no body was found, or the body lacks nfeResultMsg, S:Body itself stands in for
		// nfeResultMsg, so retConsCad is then looked for directly under S:Body.
		if(nfeResultMsg==null)
			nfeResultMsg = response.getRootElement().getFirstChild("S:Body");
		
		return nfeResultMsg==null ? null : nfeResultMsg.getFirstChild("retConsCad");
	}

}
