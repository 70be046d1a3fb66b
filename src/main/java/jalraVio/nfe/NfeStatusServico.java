/*
 * Asks the web service for its operating status and keeps the returned code, reason and protocol
 * number in public fields. The constructor builds a consStatServ request for the given environment
 * and state code, and assinar can sign it before sending. lerCodigoRetorno clears the fields, then
 * enviarMensagem runs connect, sendRequest with SOAP 1.2 and recvResponse from NfeSefaz and hands
 * back the nfeResultMsg element to be read.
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

public class NfeStatusServico extends NfeSefaz {

	/**
	 * Text placed in the xServ element of the request.
	 */
	private String xServe = "STATUS";

	private XMLDocument xml;
	public String numeroProtocolo;
	public String codigoStatus;
	public String motivoStatus;
	public String dataHoraRecebimentoProtocolo;

	/**
	 * tpAmb and strcUF go into the request as given, without any checks.
	 */
	public NfeStatusServico(String tpAmb, String strcUF) {
		// Monta a consulta de status do servico
		XMLElement consStatServ = new XMLElement("consStatServ");
		consStatServ.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe"));
		consStatServ.appendAttribute(new XMLAttribute("versao", "4.00"));
		consStatServ.appendChild(new XMLElement("tpAmb", tpAmb));
		consStatServ.appendChild(new XMLElement("cUF", strcUF));
		consStatServ.appendChild(new XMLElement("xServ", xServe));
		xml = new XMLDocument(consStatServ, "1.00", "utf-8");
	}

	/**
	 * Signs the elements that selectElements finds under the root, passing key and cert to
	 * XMLSec.sign, and throws if none match; it returns true whenever it returns.
	 */
	public boolean assinar(PrivateKey key, X509Certificate cert) throws Exception {
		XMLElement[] xmlElems;
		// Assina a consulta
		xmlElems = xml.getRootElement().selectElements("consStatServ");
		if (xmlElems.length == 0) {
			throw new Exception("Signed Element Not Found");
		}
		XMLSec.sign(xml, xmlElems, key, cert);
		return true;
	}

	public String lerCodigoRetorno(KeyManagerFactory kmf, TrustManagerFactory tmf) throws Exception {
		XMLElement xmlProt;
		XMLElement xmlElem;
		// Cleared first so values from an earlier call do not remain when this reply lacks them or
		// has no status element.
		codigoStatus = null;
		motivoStatus = null;
		dataHoraRecebimentoProtocolo = null;
		numeroProtocolo = null;
		// Envia a consulta
		xmlProt = enviarMensagem(kmf, tmf);
		// A null return means there was no usable reply; the fields then stay null.
		if (xmlProt == null || xmlProt.getFirstChild("retConsStatServ") == null) {
			return codigoStatus;
		}
		// Obtem o codigo de status
		xmlElem = xmlProt.getFirstChild("retConsStatServ").getFirstChildWithPath("cStat");
		if (xmlElem != null) {
			codigoStatus = xmlElem.getText();
		}
		// Obtem a motivoStatus
		xmlElem = xmlProt.getFirstChild("retConsStatServ").getFirstChildWithPath("xMotivo");
		if (xmlElem != null) {
			motivoStatus = xmlElem.getText();
		}
		// Obtem o numero do protocolo
		xmlElem = xmlProt.getFirstChild("retConsStatServ").getFirstChildWithPath("nProt");
		if (xmlElem != null) {
			numeroProtocolo = xmlElem.getText();
		}
		return codigoStatus;
	}

	/**
	 * Runs the full exchange on the inherited connection and returns the nfeResultMsg element of
	 * the reply's SOAP Body, or null when the reply has no Body or no such element.
	 */
	private XMLElement enviarMensagem(KeyManagerFactory kmf, TrustManagerFactory tmf) throws Exception {
		XMLElement result = null;
		connect(kmf, tmf);
		// Envia a requisicao SOAP 1.2
		XMLElement xdatamsg = new XMLElement("nfeDadosMsg");
		xdatamsg.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4"));
		xdatamsg.appendChild(xml.getRootElement());
		sendRequest(SOAP_1_2_PROTOCOL, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeStatusServico4/nfeStatusServicoNF", xdatamsg);
		// Le a resposta e localiza o corpo SOAP, qualquer que seja o prefixo
		XMLDocument dom = recvResponse();
		if (dom != null) {
			XMLElement soapEnvelope = dom.getRootElement();
			// The Body is looked up under several common prefixes in turn, since the reply may use
			// any of them; if none matches, the result is null.
			XMLElement soapBody = soapEnvelope.getFirstChild("soap:Body");
			if (soapBody == null) {
				soapBody = soapEnvelope.getFirstChild("soap12:Body");
			}
			if (soapBody == null) {
				soapBody = soapEnvelope.getFirstChild("env:Body");
			}
			if (soapBody == null) {
				soapBody = soapEnvelope.getFirstChild("soapenv:Body");
			}
			if (soapBody == null) {
				soapBody = soapEnvelope.getFirstChild("S:Body");
			}
			result = (soapBody != null ? soapBody.getFirstChild("nfeResultMsg") : null);
		}
		return result;
	}

}
