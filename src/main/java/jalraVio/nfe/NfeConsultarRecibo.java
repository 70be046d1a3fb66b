/*
 * Builds a consReciNFe query for a receipt number, optionally signs it, sends it as a SOAP 1.2
 * request to the NFeRetAutorizacao4 service and copies the batch and protocol status from the
 * reply into public fields. The constructor must run first, because it creates the document that
 * assinar signs and enviarConsulta wraps in nfeDadosMsg. consultarRecibo clears every result
 * field, calls enviarConsulta and then reads retConsReciNFe.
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

public class NfeConsultarRecibo extends NfeSefaz {
	private XMLDocument xml;
	/**
	 * The whole SOAP reply as text. enviarConsulta sets it only when a reply document arrives, so
	 * otherwise it stays null.
	 */
	public String respostaCompleta;
	/**
	 * This field and the ones below it are filled from the reply, and each stays null when its
	 * element is absent.
	 */
	public String codigoStatus;
	public String motivoStatus;
	public String dataHoraRecebimentoProtocolo;
	public String numeroProtocolo;
	public String digestProtocolo;
	public String codigoStatusProtocolo;
	public String motivoStatusProtocolo;
	
	public XMLDocument getXml() {
		return this.xml;
	}
	
	public NfeConsultarRecibo(
		String ambiente,
		String numeroRecibo
	) {
		// The root carries only tpAmb and nRec, in that order, and the two arguments go in
		// unchecked.
		XMLElement consReciNFe = new XMLElement("consReciNFe");
		consReciNFe.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe"));
		consReciNFe.appendAttribute(new XMLAttribute("versao", "4.00"));
		consReciNFe.appendChild(new XMLElement("tpAmb", ambiente));
		consReciNFe.appendChild(new XMLElement("nRec", numeroRecibo));
		this.xml = new XMLDocument(consReciNFe, "1.00", "utf-8");
	}
	
	public boolean assinar(PrivateKey chavePrivada, X509Certificate certificado) throws Exception {
		// The search for consReciNFe starts at the root element, and an empty result throws before
		// XMLSec.sign is reached.
		XMLElement[] consReciNFe = this.xml.getRootElement().selectElements("consReciNFe");
		if (consReciNFe.length == 0) {
			throw new Exception("Signed Element Not Found");
		}
		XMLSec.sign(this.xml, consReciNFe, chavePrivada, certificado);
		return true;
	}
	
	public String consultarRecibo(
		KeyManagerFactory keyManagerFactory,
		TrustManagerFactory trustManagerFactory,
		NfeNota nota
	) throws Exception {
		// Each field is cleared first so that values from an earlier call never survive a reply
		// that lacks them.
		this.codigoStatus = null;
		this.motivoStatus = null;
		this.dataHoraRecebimentoProtocolo = null;
		this.numeroProtocolo = null;
		this.digestProtocolo = null;
		this.codigoStatusProtocolo = null;
		this.motivoStatusProtocolo = null;
		this.respostaCompleta = null;
		
		XMLElement resposta = this.enviarConsulta(keyManagerFactory, trustManagerFactory);
		// The data sits one level below nfeResultMsg, in retConsReciNFe, and without that element
		// the method returns null.
		resposta = resposta != null ? resposta.getFirstChild("retConsReciNFe") : null;
		if (resposta != null) {
			// These three are batch-level values, distinct from the cStat and xMotivo read under
			// infProt below.
			XMLElement respostaCodigoStatus = resposta.getFirstChild("cStat");
			if (respostaCodigoStatus != null) {
				this.codigoStatus = respostaCodigoStatus.getText();
			}
			XMLElement respostaMotivoStatus = resposta.getFirstChild("xMotivo");
			if (respostaMotivoStatus != null) {
				this.motivoStatus = respostaMotivoStatus.getText();
			}
			XMLElement respostaDataHoraRecebimentoProtocolo = resposta.getFirstChild("dhRecbto");
			if (respostaDataHoraRecebimentoProtocolo != null) {
				this.dataHoraRecebimentoProtocolo = respostaDataHoraRecebimentoProtocolo.getText();
			}
			XMLElement protNFe = resposta.getFirstChild("protNFe");
			if (protNFe != null) {
				// A protNFe without infProt leaves the four protocol fields null, but the nfeProc
				// below is still built.
				XMLElement infProt = protNFe.getFirstChild("infProt");
				if (infProt != null) {
					XMLElement respostaNumeroProtocolo = infProt.getFirstChild("nProt");
					if (respostaNumeroProtocolo != null) {
						this.numeroProtocolo = respostaNumeroProtocolo.getText();
					}
					XMLElement respostaDigVal = infProt.getFirstChild("digVal");
					if (respostaDigVal != null) {
						this.digestProtocolo = respostaDigVal.getText();
					}
					XMLElement respostaCodigoStatusProtocolo = infProt.getFirstChild("cStat");
					if (respostaCodigoStatusProtocolo != null) {
						this.codigoStatusProtocolo = respostaCodigoStatusProtocolo.getText();
					}
					XMLElement respostaMotivoStatusProtocolo = infProt.getFirstChild("xMotivo");
					if (respostaMotivoStatusProtocolo != null) {
						this.motivoStatusProtocolo = respostaMotivoStatusProtocolo.getText();
					}
				}
				// The note's NFe is taken out of the nfeProc that NfeNota stored with the receipt.
				String notaSerializado = new String(nota.getXml().getRootElement().selectElements("NFe")[0].serialize());
				String protocoloSerializado = new String(protNFe.serialize());
				// Only when protNFe is present, this.xml becomes an nfeProc holding the note and
				// the protocol, in that order, and getXml returns that instead of the query.
				this.xml = new XMLDocument();
				this.xml.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
					"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">" +
					notaSerializado +
					protocoloSerializado +
					"</nfeProc>", XMLDocument.XMLLOADOPT_NONE);
			}
		}
		// Returns the batch-level cStat, or null if the reply, retConsReciNFe or cStat was
		// missing.
		return this.codigoStatus;
	}
	
	private XMLElement enviarConsulta(
		KeyManagerFactory keyManagerFactory,
		TrustManagerFactory trustManagerFactory
	) throws Exception {
		this.connect(
			keyManagerFactory,
			trustManagerFactory
		);
		XMLElement nfeDadosMsg = new XMLElement("nfeDadosMsg");
		nfeDadosMsg.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeRetAutorizacao4"));
		// The current root of this.xml is sent, so whatever the field holds at call time is what
		// the service receives.
		nfeDadosMsg.appendChild(this.xml.getRootElement());
		this.sendRequest(
			SOAP_1_2_PROTOCOL,
			"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRetAutorizacao4/nfeRetAutorizacaoLote",
			nfeDadosMsg
		);
		XMLDocument responseXML = this.recvResponse();
		XMLElement nfeResult = null;
		if (responseXML != null)  {
			// The Body is tried under five prefixes in this order, and the first match wins. A
			// Body under any other prefix gives null.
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
			if (body != null) {
				nfeResult = body.getFirstChild("nfeResultMsg");
			}
			// The reply is kept as text even when no Body or nfeResultMsg was found.
			this.respostaCompleta = new String(responseXML.serialize());
		}
		return nfeResult;
	}
	
} //NfeConsultarRecibo
