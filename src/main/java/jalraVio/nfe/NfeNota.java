package jalraVio.nfe;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Random;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import xmljava.XMLAttribute;
import xmljava.XMLDocument;
import xmljava.XMLElement;
import xmljava.XMLNameSpace;
import xmljava.XMLSec;

public class NfeNota extends NfeSefaz {
	private XMLDocument xml;
	private NfeGrupo nfeGrupo = new NfeGrupo(null, null);

	public String indSinc;

	public String fusoHorario;
	public String datahoraRecebimentoLote;
	public String numeroRecibo;
	public String tempoMedioLote;

	public String codigoStatus;
	public String motivoStatus;

	public String respostaCompleta;

	public String dataHoraRecebimentoProtocolo;
	public String numeroProtocolo;
	public String digestProtocolo;

	public String codigoStatusProtocolo;
	public String motivoStatusProtocolo;
	public String codigoMensagem;
	public String mensagem;
	
	public XMLDocument getXml() {
		return xml;
	}
	
	public void setXml(XMLDocument xml) {
		this.xml = xml;
	}
	
	public NfeGrupo criarGrupo(String tag) {
		return new NfeGrupo(nfeGrupo, tag);
	}
	
	public boolean atribuirCampo(String path, String valor) {
		return nfeGrupo.atribuirCampo(path, valor);
	}
	
	public String obterCampo(String path) {
		return nfeGrupo.obterCampo(path);
	}
	
	/**
	 * Builds the 44-digit access key: cUF at 0-1, year and month of emission at 2-5, emitter
	 * document at 6-19, mod at 20-21, serie at 22-24, nNF at 25-33, tpEmis at 34, the random cNF
	 * at 35-42 and the check digit at 43. Any field that is missing stays as zeros. Call it before
	 * assinar, because it writes cDV, cNF and Id into nfeGrupo, which gerarXML reads.
	 */
	public String gerarChaveAcesso() {
		String chave = "";
		for (int i = 0; i < 44; i++)
			chave += '0';

		String cUF = obterCampo("ide/cUF");
		String dhEmi = obterCampo("ide/dEmi");
		String CNPJ = obterCampo("emit/CNPJ");
		String CPF = obterCampo("emit/CPF");
		String mod = obterCampo("ide/mod");
		String serie = obterCampo("ide/serie");
		String nNF = obterCampo("ide/nNF");
		String tpEmis = obterCampo("ide/tpEmis");
		char[] cNF = new char[8];

		if (dhEmi == null)
			dhEmi = obterCampo("ide/dhEmi");

		if (cUF != null)
			chave = preencherChave(chave.toCharArray(), 0, cUF.toCharArray(), 0, 2);

		// dhEmi is read as "AAAA-MM-...". Characters 2-3 give the year and 5-6 the month, so
		// "2023-07-01" yields "2307". The length check also keeps srcPos inside the string.
		if (dhEmi != null && dhEmi.length() >= 10) {
			chave = preencherChave(chave.toCharArray(), 2, dhEmi.toCharArray(), 2, 2);
			chave = preencherChave(chave.toCharArray(), 4, dhEmi.toCharArray(), 5, 2);
		}

		if (CNPJ != null)
			chave = preencherChave(chave.toCharArray(), 6, CNPJ.toCharArray(), 0, 14);
		else
		if (CPF != null)
			chave = preencherChave(chave.toCharArray(), 9, CPF.toCharArray(), 0, 11);

		if (mod != null)
			chave = preencherChave(chave.toCharArray(), 20, mod.toCharArray(), 0, 2);

		if (serie != null)
			chave = preencherChave(chave.toCharArray(), 22, serie.toCharArray(), 0, 3);

		if (nNF != null)
			chave = preencherChave(chave.toCharArray(), 25, nNF.toCharArray(), 0, 9);

		if (tpEmis != null)
			chave = preencherChave(chave.toCharArray(), 34, tpEmis.toCharArray(), 0, 1);

		// cNF is random, so each call gives a different key and check digit for the same note.
		for (int i = 0; i < 8; i++)
			cNF[i] = (char)('0' + new Random().nextInt(10));

		chave = preencherChave(chave.toCharArray(), 35, cNF, 0, 8);
		// definir o DV
		char[] chv = chave.toCharArray();
		chv[43] = modulo11(chave.toCharArray(), 43);
		chave = new String(chv);

		atribuirCampo("ide/cDV", "" + chave.charAt(43));
		atribuirCampo("ide/cNF", new String(cNF));
		atribuirCampo("Id", "NFe" + chave);
		return chave;		
	}
	
	/**
	 * Copies at most tam characters, right-aligned within the tam-wide slot, so serie "1" becomes
	 * "001". A longer source keeps only its first tam characters. srcPos must not exceed
	 * origem.length, or the negative length makes arraycopy throw.
	 */
	private String preencherChave(char[] chave, int destPos, char[] origem, int srcPos, int tam) {
		int tam1 = origem.length - srcPos;
		if (tam1 > tam)
			tam1 = tam;
		// alinha o valor à direita, mantendo os zeros à esquerda
		System.arraycopy(origem, srcPos, chave, destPos + (tam - tam1), tam1);
		return new String(chave);
	}
	
	/**
	 * Mod-11 check digit over the first tam characters, which must all be digits. Weights run 2..9
	 * from the rightmost digit and then wrap back to 2. For example, "12" gives 2*2 + 1*3 = 7, and
	 * 11 - 7 = 4. A result of 10 or 11 becomes 0.
	 */
	private char modulo11(char[] chave, int tam) {
		int result = 0;
		int peso = 2;
		int soma = 0;
		for (int i = tam - 1; i >= 0; i--) {
			int col = chave[i] - '0';
			// obter o proximo peso
			peso += 1;
			soma += col * (peso - 1);
			if (peso > 9)
				peso = 2;
		}
		result = 11 - (soma % 11);
		if (result >= 10)
			result = 0;
		return (char)('0' + result);
	}
	
	/**
	 * Assina a mensagem usando o certificado do emitente
	 * 
	 * @param privateKey Chave privada do emitente
	 * @param certificate Certificado do emitente
	 * @param omitirSupl Não adiciona o grupo infNFeSupl
	 * @return Se assinou ou não a mensagem
	 * @throws Exception Qualquer exceção ocorrida durante a operação
	 */
	public boolean assinar(PrivateKey privateKey, X509Certificate certificate, boolean omitirSupl) throws Exception {
		// a variável nfeGrupo ja tem toda a nota carregada nela
		xml = gerarXML(omitirSupl);
		// get signed element
		XMLElement root = xml.getRootElement();
		XMLElement[] select = root.selectElements("infNFe");
		if (select.length == 0)
			throw new Exception("Signed Element Not Found");
		// assinar o xml aqui
		XMLSec.sign(xml, select, privateKey, certificate);
		// obter o campo digest
		root = root.getFirstChildWithPath("Signature/SignedInfo/Reference/DigestValue");
		digestProtocolo = (root != null ? root.getText() : null);
		return true;
	}
	
	/**
	 * Gerar a estrutura de xml a partir da classe
	 * 
	 * @param omitirSupl Não adiciona o grupo infNFeSupl
	 * @return Estrutura XML gerada
	 */
	private XMLDocument gerarXML(boolean omitirSupl) throws Exception {
		XMLElement root = new XMLElement("NFe");
		root.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe"));
		root.appendChild(grupo2Element(nfeGrupo, new XMLElement("infNFe")));
		// informações suplementares
		if (!omitirSupl)
			root.appendChild(new XMLElement("infNFeSupl"));
		return new XMLDocument(root, "1.0", "utf-8");
	}
	
	/**
	 * Converte a classe para uma estrutura adicionando no elemento informado
	 * 
	 * @param nfeGrupo Classe interna da nota
	 * @param root Elemento pai
	 * @return Parâmetro root, modificado
	 * @throws Exception Qualquer exceção ocorrida durante a operação
	 */
	public static XMLElement grupo2Element(NfeGrupo nfeGrupo, XMLElement root) throws Exception {
		// Class 128 is a text element at the field's path, 129 is an attribute on root, and
		// anything else is a list of subgroups. Fields with a null value are not emitted at all.
		for (NfeCampo val : nfeGrupo.getCampos()) {
			switch (val.getClasse()) {
				case NfeGrupo.CLASSE_CAMPO:
					NfeCampo.NfeCampoValor cmp = (NfeCampo.NfeCampoValor)val;

					if (cmp.getValor() != null) {
						XMLElement elem = createElementWithPath(root, val.getPath());
						elem.appendChild(new XMLElement(cmp.getValor(), true));
					}
					break;
				case NfeGrupo.CLASSE_ATRIBUTO:
					NfeCampo.NfeCampoValor cmp1 = (NfeCampo.NfeCampoValor)val;

					if (cmp1.getValor() != null)
						root.appendAttribute(new XMLAttribute(val.getPath(), cmp1.getValor()));
					break;
				default:
					NfeCampo.NfeCampoGrupos cmpv = (NfeCampo.NfeCampoGrupos)val;

					for (NfeGrupo grp : cmpv.getGrupos()) {
						XMLElement child = getFirstChildWithPath(root, val.getPath());
						if (child == null)
							child = createElementWithPath(root, val.getPath());
						else {
							XMLElement parent = child.getParent();
							child = new XMLElement(child.getName());
							parent.appendChild(child);
						}

						grupo2Element(grp, child);
					}
					break;
			}
		}

		return root;
	}
	
	/**
	 * Reuses any element already on the path and creates only the missing segments. Two fields
	 * under "ide/..." therefore share one ide element.
	 */
	private static XMLElement createElementWithPath(XMLElement xml, String path) throws Exception {
		XMLElement elem = xml;

		for (String name : splitPath(path)) {
			xml = elem.getFirstChild(name);

			if (xml == null) {
				xml = new XMLElement(name);
				elem.appendChild(xml);
			}

			elem = xml;
		}

		return elem;
	}
	
	/**
	 * Returns null as soon as one segment is missing.
	 */
	private static XMLElement getFirstChildWithPath(XMLElement xml, String path) throws Exception {
		for (String name : splitPath(path)) {
			if (xml == null)
				break;

			xml = xml.getFirstChild(name);
		}

		return xml;
	}
	
	/**
	 * "ide/cUF" gives ["ide", "cUF"]. An empty path gives [""], and "a//b" or a trailing slash
	 * produce empty segments.
	 */
	private static ArrayList<String> splitPath(String path) {
		ArrayList<String> list = new ArrayList<String>();
		int index = 0;
		int lastIndex = 0; 

		do {
			if ((index == path.length() || path.charAt(index) == '/')) {
				list.add(path.substring(lastIndex, index));
				lastIndex = index + 1;
			}
			index++;
		} while (index <= path.length());

		return list;
	}
	
	/**
	 * Salva o XML em um outputStream
	 * 
	 * @param outputStream OutputStream para receber o serializador
	 * @throws Exception Qualquer exceção ocorrida durante a operação
	 */
	public void salvar(OutputStream outputStream) throws Exception {
		outputStream.write(xml.serialize());
	}
	
	/**
	 * Executa o envio do lote e espera a resposta da SEFAZ. Se o lote for processado de modo síncrono (indSinc = 1)
	 * a resposta também já trará a autorização, preenchendo os campos codigoStatusProtocolo, motivoStatusProtocolo, dataHoraRecebimentoProtocolo,
	 * numeroProtocolo e digestProtocolo. Se o lote for assíncrono, deve-se fazer a função consultarProcessamento.
	 * 
	 * @param keyManagers KeyManagerFactory preenchido a partir do certificado
	 * @param trustManagers TrustManagerFactory preenchido a partir da cadeia de certificados
	 * @return Valor do campo codigoStatus (null se a resposta não trouxer o status)
	 * @throws Exception Qualquer exceção ocorrida durante a operação
	 */
	public String autorizar(KeyManagerFactory keyManagers, TrustManagerFactory trustManagers) throws Exception {
		// codigoMensagem, mensagem, numeroRecibo and datahoraRecebimentoLote are not cleared here
		// and may keep values from an earlier call. The digest taken in assinar is cleared too,
		// and only digVal from the protocol refills it.
		codigoStatus = null;
		motivoStatus = null;
		dataHoraRecebimentoProtocolo = null;
		numeroProtocolo = null;
		digestProtocolo = null;
		codigoStatusProtocolo = null;
		motivoStatusProtocolo = null;
		respostaCompleta = null;
		// autoriza returns null when no result is read. The exception lets callers handle that as a
		// failed transmission.
		XMLElement root = autoriza(keyManagers, trustManagers);
		if (root == null)
			throw new Exception("nfeResultMsg Not Found");
		XMLElement element = root.getFirstChild("retEnviNFe");

		if (element != null) {
			// cStat
			XMLElement child = element.getFirstChild("cStat");
			if (child != null)
				codigoStatus = child.getText();

			child = element.getFirstChild("xMotivo");
			if (child != null)
				motivoStatus = child.getText();

			// Expects cStat in the response and indSinc set, since both are dereferenced. Status
			// 103 with indSinc "0" means the lot was only received, so the receipt (nRec) is kept
			// and the reply is stored beside the note.
			if (codigoStatus.equals("103") && indSinc.equals("0")) {
				// ok, objetivo alcançado, obter o recibo do lote enviado
				child = element.getFirstChild("dhRecbto");
				if (child != null)
					datahoraRecebimentoLote = child.getText();

				XMLElement child2 = element.getFirstChild("infRec");
				if (child2 != null) {
					child = child2.getFirstChild("nRec");
					if (child != null)
						numeroRecibo = child.getText();
				}

				String strNfeProc = new String(xml.getRootElement().serialize());
				String immutableElement = new String(element.serialize());

				xml = new XMLDocument();
				xml.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
					"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" " +
					"versao=\"4.00\">" +
					strNfeProc +
					immutableElement +
					"</nfeProc>", XMLDocument.XMLLOADOPT_NONE);
			} else {
				child = element.getFirstChild("protNFe");
				if (child != null) {
					XMLElement child2 = child.getFirstChild("infProt");
					if (child2 != null) {
						XMLElement subChild = child2.getFirstChild("dhRecbto");
						if (subChild != null)
							dataHoraRecebimentoProtocolo = subChild.getText();

						subChild = child2.getFirstChild("nProt");
						if (subChild != null)
							numeroProtocolo = subChild.getText();

						subChild = child2.getFirstChild("digVal");
						if (subChild != null)
							digestProtocolo = subChild.getText();

						subChild = child2.getFirstChild("cStat");
						if (subChild != null)
							codigoStatusProtocolo = subChild.getText();

						subChild = child2.getFirstChild("xMotivo");
						if (subChild != null)
							motivoStatusProtocolo = subChild.getText();

						subChild = child2.getFirstChild("cMsg");
						if (subChild != null)
							codigoMensagem = subChild.getText();

						subChild = child2.getFirstChild("xMsg");
						if (subChild != null)
							mensagem = subChild.getText();
					}
					// montar o nfeProc com a nota e o protocolo
					String strNfeProc = new String(xml.getRootElement().serialize());
					String immutableElement = new String(child.serialize());

					xml = new XMLDocument();
					xml.loadFromString("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + 
						"<nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" " +
						"versao=\"4.00\">" +
						strNfeProc +
						immutableElement +
						"</nfeProc>", XMLDocument.XMLLOADOPT_NONE);
				}
			}
		}
		return codigoStatus;
	}
	
	private XMLElement autoriza(KeyManagerFactory keyManagers, TrustManagerFactory trustManagers) throws Exception {
		XMLDocument xml;
		XMLElement retEnviNFe = null;

		String strureq, hora;
		// conectar
		connect(keyManagers, trustManagers);
		// identificador do lote a partir do relógio
		hora = readClock();
		// montar a requisição
		XMLElement enviNFe = new XMLElement("enviNFe");
		enviNFe.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe"));
		enviNFe.appendAttribute(new XMLAttribute("versao", "4.00"));
		enviNFe.appendChild(new XMLElement("idLote", hora));
		enviNFe.appendChild(new XMLElement("indSinc", indSinc));
		// adicionar a nota
		enviNFe.appendChild(this.xml.getRootElement());

		XMLElement wrapper = new XMLElement("nfeDadosMsg");
		wrapper.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4"));
		wrapper.appendChild(enviNFe);			

		strureq = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4/nfeAutorizacaoLote";
		// enviar o request e receber a resposta
		sendRequest(SOAP_1_2_PROTOCOL, strureq, wrapper);
		xml = recvResponse();
		if (xml != null) {
			// The SOAP body is tried under each of these prefixes in turn. If none matches,
			// element is null.
			XMLElement element = xml.getRootElement().getFirstChild("soap:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("soap12:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("env:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("soapenv:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("S:Body");

			retEnviNFe = (element != null ? element.getFirstChild("nfeResultMsg") : null);

			respostaCompleta = new String(xml.serialize());
		}
		return retEnviNFe;
	}
	
	/**
	 * Adiciona o QrCode ao XML para ser impresso
	 * 
	 * @param qrcode Conteúdo do QrCode
	 * @param urlchave URL de consulta pela chave de acesso
	 */
	public void adicionarQrCode(String qrcode, String urlchave) {
		// Looks for infNFeSupl directly under the root. After autorizar the root is nfeProc, so
		// this must run between assinar and autorizar. If omitirSupl was set, nothing is added.
		XMLElement elem = xml.getRootElement();
		elem = elem.getFirstChild("infNFeSupl");
		if (elem != null) {
			elem.appendChild(new XMLElement("qrCode", "<![CDATA[" + qrcode + "]]>"));
			elem.appendChild(new XMLElement("urlChave", urlchave));
		}
	}
	
	/**
	 * Reads infRec inside retEnviNFe, which also carries the status fields.
	 * Unlike autorizar, the request carries no indSinc.
	 */
	public String enviar(KeyManagerFactory keyManagers, TrustManagerFactory trustManagers) throws Exception {
		numeroRecibo = null;

		codigoStatus = null;
		motivoStatus = null;

		datahoraRecebimentoLote = null;
		tempoMedioLote = null;
		XMLElement root = envia(keyManagers, trustManagers);
		if (root == null)
			return codigoStatus;
		XMLElement element = root.getFirstChild("retEnviNFe");
		if (element != null)
			element = element.getFirstChild("infRec");
		// obter o recibo e tempo médio se possivel
		if (element != null) {
			XMLElement child = element.getFirstChild("nRec");
			if (child != null)
				numeroRecibo = child.getText();

			child = element.getFirstChild("tMed");
			if (child != null)
				tempoMedioLote = child.getText();
		}
		// obter o status aqui
		element = root.getFirstChild("retEnviNFe");
		if (element != null) {
			XMLElement child = element.getFirstChild("cStat");

			if (child != null)
				codigoStatus = child.getText();

			child = element.getFirstChild("xMotivo");
			if (child != null)
				motivoStatus = child.getText();

			child = element.getFirstChild("dhRecbto");
			if (child != null)
				datahoraRecebimentoLote = child.getText();
		}
		return codigoStatus;
	}
	
	private XMLElement envia(KeyManagerFactory keyManagers, TrustManagerFactory trustManagers) throws Exception {
		XMLElement element = null;

		XMLDocument xml;
		String strureq, hora;
		// conectar
		connect(keyManagers, trustManagers);
		// identificador do lote a partir do relógio
		hora = readClock();
		// montar a requisição
		element = new XMLElement("enviNFe");
		element.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe"));
		element.appendAttribute(new XMLAttribute("versao", "4.00"));
		element.appendChild(new XMLElement("idLote", hora));
		// adicionar a nota
		element.appendChild(this.xml.getRootElement());

		XMLElement wrapper = new XMLElement("nfeDadosMsg");
		wrapper.appendNamespace(new XMLNameSpace(null, "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4"));
		wrapper.appendChild(element);			

		strureq = "http://www.portalfiscal.inf.br/nfe/wsdl/NFeAutorizacao4/nfeAutorizacaoLote";
		// enviar o request e receber a resposta
		sendRequest(SOAP_1_2_PROTOCOL, strureq, wrapper);
		xml = recvResponse();
		if (xml != null) {
			element = xml.getRootElement().getFirstChild("soap:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("soap12:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("env:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("soapenv:Body");
			if (element == null)
				element = xml.getRootElement().getFirstChild("S:Body");

			return (element != null ? element.getFirstChild("nfeResultMsg") : null);
		}

		return null;
	}
	
	/**
	 * Este método não faz nada por enquanto. 
	 * 
	 * @param numeroRecibo Devolvido na função enviar
	 * @return Sempre null
	 * @throws Exception Qualquer problema ocorrido durante a operação
	 */
	public String consultarProcessamento(String numeroRecibo) throws Exception {
		return null;
	}
}
