/*
 * Builds an inutNFe request with xServ INUTILIZAR for the note-number range numeroInicial to
 * numeroFinal of one series. It signs the request's infInut element and sends it as a SOAP 1.2
 * request to the NFeInutilizacao4 service. The constructor creates the document that assinar signs
 * and inutiliza wraps in nfeDadosMsg, so it must run before either. inutilizar clears the four
 * result fields, sends the request and copies cStat, xMotivo, dhRecbto and nProt from the reply's
 * infInut.
 */
package jalraVio.nfe;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import xmljava.XMLAttribute;
import xmljava.XMLDocument;
import xmljava.XMLElement;
import xmljava.XMLNameSpace;
import xmljava.XMLSec;

public class NfeInutilizacao extends NfeSefaz {
	private XMLDocument xml;
	/**
	 * Sent as the xServ value and never reassigned in this class.
	 */
	private String xServe = "INUTILIZAR";
	public String codigoStatus;
	public String motivoStatus;
	public String dataHoraRecebimentoProtocolo;
	public String numeroProtocolo;
	
	public NfeInutilizacao(
		String ambiente,
		String cuf,
		String ano,
		String cnpj,
		String modelo,
		Integer serie,
		Integer numeroInicial,
		Integer numeroFinal,
		String justificativa
	) {
		XMLElement inutNFe = new XMLElement("inutNFe");
		inutNFe.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe"));
		inutNFe.appendAttribute(new XMLAttribute("versao", "4.00"));
		
		// The Id joins cuf, ano, cnpj and modelo as given, then serie padded to 3 digits and both
		// numbers padded to 9. For example, cuf 35, ano 24, cnpj written as C, modelo 55, serie 1
		// and numbers 10 to 20 give ID3524C55001000000010000000020.
		String id = new StringBuilder()
			.append(cuf)
			.append(ano)
			.append(cnpj)
			.append(modelo)
			.append(String.format("%03d", serie))
			.append(String.format("%09d", numeroInicial))
			.append(String.format("%09d", numeroFinal))
			.toString()
		;
		XMLElement infInut = new XMLElement("infInut");
		infInut.appendAttribute(new XMLAttribute("Id", "ID" + id));
		infInut.appendChild(new XMLElement("tpAmb", ambiente));
		infInut.appendChild(new XMLElement("xServ", this.xServe));
		infInut.appendChild(new XMLElement("cUF", cuf));
		infInut.appendChild(new XMLElement("ano", ano));
		infInut.appendChild(new XMLElement("CNPJ", cnpj));
		infInut.appendChild(new XMLElement("mod", modelo));
		// Unlike in the Id, serie and both numbers are written here without padding, so serie 1
		// appears as 1 rather than 001.
		infInut.appendChild(new XMLElement("serie", String.valueOf(serie)));
		infInut.appendChild(new XMLElement("nNFIni", String.valueOf(numeroInicial)));
		infInut.appendChild(new XMLElement("nNFFin", String.valueOf(numeroFinal)));
		infInut.appendChild(new XMLElement("xJust", justificativa));
		inutNFe.appendChild(infInut);
		
		this.xml = new XMLDocument(inutNFe, "1.00", "utf-8");
	}
	
	public boolean assinar(PrivateKey chavePrivada, X509Certificate certificado) throws Exception {
		// Only infInut is signed, and if it is missing an exception is thrown before XMLSec.sign
		// is called.
		XMLElement[] infInut = this.xml.getRootElement().selectElements("infInut");
		if (infInut.length == 0) {
			throw new Exception("Signed Element Not Found");
		}
		XMLSec.sign(this.xml, infInut, chavePrivada, certificado);
		return true;
	}
	
	public String inutilizar(
		KeyManagerFactory keyManagerFactory,
		TrustManagerFactory trustManagerFactory
	) throws Exception {
		// Cleared first so that a failed or partial reply cannot leave values from an earlier
		// call.
		this.codigoStatus = null;
		this.motivoStatus = null;
		this.dataHoraRecebimentoProtocolo = null;
		this.numeroProtocolo = null;
		
		XMLElement resultado = this.inutiliza(keyManagerFactory, trustManagerFactory);
		XMLElement resposta = resultado != null ? resultado.getFirstChild("retInutNFe") : null;
		if (resposta != null) {
			// Fields are read only from retInutNFe/infInut. If either level is missing, all four
			// fields stay null.
			XMLElement infInut = resposta.getFirstChild("infInut");
			if (infInut != null) {
				XMLElement respostaCodigoStatus = infInut.getFirstChild("cStat");
				if (respostaCodigoStatus != null) {
					this.codigoStatus = respostaCodigoStatus.getText();
				}
				XMLElement respostaMotivoStatus = infInut.getFirstChild("xMotivo");
				if (respostaMotivoStatus != null) {
					this.motivoStatus = respostaMotivoStatus.getText();
				}
				XMLElement respostaDataHoraRecebimento = infInut.getFirstChild("dhRecbto");
				if (respostaDataHoraRecebimento != null) {
					this.dataHoraRecebimentoProtocolo = respostaDataHoraRecebimento.getText();
				}
				XMLElement respostaNumeroProtocolo = infInut.getFirstChild("nProt");
				if (respostaNumeroProtocolo != null) {
					this.numeroProtocolo = respostaNumeroProtocolo.getText();
				}
			}
		}
		// Returns cStat, or null when the reply or any element on its path was absent.
		return this.codigoStatus;
	}
	
	private XMLElement inutiliza(
		KeyManagerFactory keyManagerFactory,
		TrustManagerFactory trustManagerFactory
	) throws Exception {
		this.connect(
			keyManagerFactory,
			trustManagerFactory
		);
		XMLElement nfeDadosMsg = new XMLElement("nfeDadosMsg");
		nfeDadosMsg.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeInutilizacao4"));
		// The current root of this.xml, signed or not, becomes the message content.
		nfeDadosMsg.appendChild(this.xml.getRootElement());
		this.sendRequest(
			SOAP_1_2_PROTOCOL,
			"http://www.portalfiscal.inf.br/nfe/wsdl/NFeInutilizacao4/nfeInutilizacaoNF",
			nfeDadosMsg
		);
		XMLDocument responseXML = this.recvResponse();
		XMLElement nfeResult = null;
		if (responseXML != null)  {
			// The Body is tried under five prefixes in this order, and the first match is used.
			XMLElement body = responseXML.getRootElement().getFirstChild("soap:Body");
			if (body == null) {
				body = responseXML.getRootElement().getFirstChild("soap12:Body");
			}
			if (body == null) {
				body = responseXML.getRootElement().getFirstChild("env:Body");
			}
			if (body == null) {
				body = responseXML.getRootElement().getFirstChild("soapenv:Body");
			}
			if (body == null) {
				body = responseXML.getRootElement().getFirstChild("S:Body");
			}
			// A missing reply document, an unrecognised Body and an absent nfeResultMsg all give
			// null, and inutilizar then leaves every field null.
			nfeResult = body != null ? body.getFirstChild("nfeResultMsg") : null;
		}
		return nfeResult;
	}

} //NfeInutilizacao
