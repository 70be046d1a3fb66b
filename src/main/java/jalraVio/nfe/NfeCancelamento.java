/*
 * Builds, signs and sends an NF-e cancellation event, then copies the reply into public fields.
 * The constructor assembles the evento document in xml, assinar signs its infEvento, and cancelar
 * clears the outputs and calls cancela. cancela wraps that same root element in an envEvento
 * batch, adds a header and posts it. Nothing checks that assinar ran before cancelar, so keeping
 * that order is up to the caller. cancelar returns the batch-level status and stores the event's
 * own status separately.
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

public class NfeCancelamento extends NfeSefaz
{
	public String codigoStatus;
	public String motivoStatus;
	public String dataHoraRecebimentoProtocolo;
	public String numeroProtocolo;
	public String codigoStatusProtocolo;
	public String motivoStatusProtocolo;
	
	/**
	 * Holds the event document from construction onward; assinar passes it to XMLSec.sign, and
	 * cancela sends its root.
	 */
	private XMLDocument xml;
	
	public NfeCancelamento(String chave,String cdIbge,String ambiente,String cnpj,String dhEvento,String protocoloAutorizacao)
	{
		XMLElement evento = new XMLElement("evento");
		evento.appendNamespace(new XMLNameSpace(null,"http://www.portalfiscal.inf.br/nfe"));
		evento.appendAttribute(new XMLAttribute("versao","1.00"));
		
		XMLElement infEvento = new XMLElement("infEvento");
		// The Id is the text ID110111 followed by the access key and 01, and nSeqEvento is fixed
		// at 1, so each instance builds a single event for that key.
		infEvento.appendAttribute(new XMLAttribute("Id","ID110111"+chave+"01"));
		{
			// The cdIbge argument goes only into cOrgao and is not stored on the object.
			infEvento.appendChild(new XMLElement("cOrgao",cdIbge));
			infEvento.appendChild(new XMLElement("tpAmb",ambiente));
			infEvento.appendChild(new XMLElement("CNPJ",cnpj));
			infEvento.appendChild(new XMLElement("chNFe",chave));
			infEvento.appendChild(new XMLElement("dhEvento",dhEvento));
			infEvento.appendChild(new XMLElement("tpEvento","110111"));
			infEvento.appendChild(new XMLElement("nSeqEvento","1"));
			infEvento.appendChild(new XMLElement("verEvento","1.00"));
			
			XMLElement detEvento = new XMLElement("detEvento");
			detEvento.appendAttribute(new XMLAttribute("versao","1.00"));
			{
				detEvento.appendChild(new XMLElement("descEvento","Cancelamento"));
				detEvento.appendChild(new XMLElement("nProt",protocoloAutorizacao));
				detEvento.appendChild(new XMLElement("xJust","Cancelamento como Evento"));
			}
			infEvento.appendChild(detEvento);
		}
		evento.appendChild(infEvento);
		
		this.xml = new XMLDocument(evento,"1.00","utf-8");
	}
	
	public boolean assinar(PrivateKey key,X509Certificate cert) throws Exception
	{
		// Throws if no infEvento is found and otherwise returns true, so failures surface only as
		// exceptions.
		XMLElement[] elementsToSign = this.xml.getRootElement().selectElements("infEvento");
		if(elementsToSign.length==0)
			throw new Exception("Signed Element Not Found");
		
		XMLSec.sign(xml,elementsToSign,key,cert);
		
		return true;
	}
	
	public String cancelar(KeyManagerFactory kmf,TrustManagerFactory tmf) throws Exception
	{
		codigoStatus = null;
		motivoStatus = null;
		dataHoraRecebimentoProtocolo = null;
		numeroProtocolo = null;
		codigoStatusProtocolo = null;
		motivoStatusProtocolo = null;
		
		// The outputs were cleared first, so a missing wrapper leaves nulls rather than values
		// from an earlier call.
		XMLElement nfeResultMsg = cancela(kmf,tmf);
		XMLElement retEnvEvento = nfeResultMsg==null ? null : nfeResultMsg.getFirstChild("retEnvEvento");
		if(retEnvEvento==null)
			return codigoStatus;
		
		XMLElement cStat = retEnvEvento.getFirstChild("cStat");
		if(cStat!=null)
			codigoStatus = cStat.getText();

		XMLElement xMotivo = retEnvEvento.getFirstChildWithPath("xMotivo");
		if(xMotivo!=null)
			motivoStatus = xMotivo.getText();
		
		// The batch-level status is already stored at this point; the event's own result sits
		// deeper, in retEvento/infEvento.
		XMLElement retEvento = retEnvEvento.getFirstChild("retEvento");
		if(retEvento==null)
			return codigoStatus;
		
		XMLElement infEvento = retEvento.getFirstChild("infEvento");
		if(infEvento==null)
			return codigoStatus;
		
		XMLElement dhRegEvento = infEvento.getFirstChild("dhRegEvento");
		if(dhRegEvento!=null)
			dataHoraRecebimentoProtocolo = dhRegEvento.getText();
		
		XMLElement nProt = infEvento.getFirstChild("nProt");
		if(nProt!=null)
			numeroProtocolo = nProt.getText();

		// This cStat and xMotivo belong to the event and go to the Protocolo fields, while the
		// method still returns the batch-level codigoStatus.
		XMLElement cStatProtocolo = infEvento.getFirstChild("cStat");
		if(cStatProtocolo!=null)
			codigoStatusProtocolo = cStatProtocolo.getText();

		XMLElement xMotivoProtocolo = infEvento.getFirstChild("xMotivo");
		if(xMotivoProtocolo!=null)
			motivoStatusProtocolo = xMotivoProtocolo.getText();
		
		return codigoStatus;
	}
	
	private XMLElement cancela(KeyManagerFactory kmf,TrustManagerFactory tmf) throws Exception
	{
		XMLDocument response;
		XMLElement nfeCabecMsg;
		XMLElement nfeDadosMsg;
		XMLElement envEvento;

		//Abertura da Conexao
		this.connect(kmf,tmf);
		
		//Construcao da Requisicao
		String idLote = this.readClock();
		
		nfeCabecMsg = new XMLElement("nfeCabecMsg");
		nfeCabecMsg.appendNamespace(new XMLNameSpace(null,"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4"));
		// cUF comes from the inherited cdIbge field, not from the constructor argument of the same
		// name.
		nfeCabecMsg.appendChild(new XMLElement("cUF",this.cdIbge));
		nfeCabecMsg.appendChild(new XMLElement("versaoDados","1.00"));

		envEvento = new XMLElement("envEvento");
		envEvento.appendNamespace(new XMLNameSpace(null,"http://www.portalfiscal.inf.br/nfe"));
		envEvento.appendAttribute(new XMLAttribute("versao","1.00"));
		envEvento.appendChild(new XMLElement("idLote",idLote));
		// The constructor's event root is embedded as it is, so any signature added by assinar
		// travels with it.
		envEvento.appendChild(this.xml.getRootElement());

		nfeDadosMsg = new XMLElement("nfeDadosMsg");
		nfeDadosMsg.appendNamespace(new XMLNameSpace(null,"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4"));
		nfeDadosMsg.appendChild(envEvento);		
		
		//Envio da Requisicao
		this.sendRequest(SOAP_1_2_PROTOCOL,"http://www.portalfiscal.inf.br/nfe/wsdl/NFeRecepcaoEvento4/nfeRecepcaoEvento",nfeCabecMsg,nfeDadosMsg);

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
		if(body==null)
			body = response.getRootElement().getFirstChild("S:Body");
		
		return body==null ? null : body.getFirstChild("nfeResultMsg");
	}
	
}
