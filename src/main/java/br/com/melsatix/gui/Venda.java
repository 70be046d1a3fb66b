/*
 * Issues the fiscal document for a sale and retries notes left in contingency, reporting each
 * outcome through static fields. autorizar starts AutorizarTask on the thread pool. That task
 * waits for ProcessoActivity, runs autorizaSat (CF-e through the SatFactory device) or autoriza
 * (signed NF-e or NFC-e sent with NfeNota), stores the returned RESULT_* code with setStatus and
 * then calls goNext. autorizarContingencias does the same through ContingenciasTask and
 * autorizaContingencias. Everything is static, so the screen reads status, codigo, motivo,
 * resposta, nAutorizacao and the contingency counters after goNext, and each new run overwrites
 * what the previous one left.
 */
package br.com.melsatix.gui;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.widget.Toast;

import br.com.melsatix.R;
import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.db.VendasDB;
import br.com.melsatix.util.Util;

import jalraVio.nfe.CfeGrupo;
import jalraVio.nfe.NfeConsultarRecibo;
import jalraVio.nfe.NfeNota;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import xmljava.Base64;
import xmljava.XMLDocument;
import xmljava.XMLElement;

@SuppressWarnings("ALL")
public class Venda {
	
	/**
	 * Result codes returned by the authorization methods and stored through setStatus; the
	 * authorized paths return RESULT_AUTORIZADA.
	 */
	static final int RESULT_AUTORIZADA = 0;
	/**
	 * Returned by autorizaContingencias whatever happens to the individual notes; the real counts
	 * are in contingAutorizadas and contingTotal.
	 */
	static final int RESULT_CONTING_AUTORIZADA = 1;
	static final int PROCESSING = 2;
	/**
	 * Returned by autoriza when an NFC-e could not be transmitted and was stored in contingency;
	 * the sale is then marked FIM.
	 */
	static final int RESULT_CONTING = 3;
	static final int RESULT_ERRO_CERT = 4;
	static final int RESULT_ERRO_GERA = 5;
	static final int RESULT_ERRO_CTG = 6;
	static final int RESULT_ERRO_XML = 7;
	static final int RESULT_ERRO_DENEG = 8;
	static final int RESULT_ERRO_AMBIENTE_INDISPONIVEL = 9;
	static final int RESULT_ERRO_CONSULTA_RECIBO = 10;
	/**
	 * Set only by AutorizarTask.onPostExecute, when the background work threw and the status is
	 * not already RESULT_AUTORIZADA.
	 */
	static final int RESULT_ERRO_AUTORIZAR = 11;
	
	/**
	 * Reset to 0 at the start of autorizaSat and autoriza, then set to the id returned by
	 * NotasFiscaisDB.gerar; it stays 0 if gerar fails.
	 */
	static int idNotaFiscal;
	/**
	 * Replaced by a new list at the start of every autorizaContingencias run and filled by
	 * addNotaErro, one entry per note that failed; addNotaErro needs it non-null.
	 */
	static ArrayList<ErroAutorizarContingencia> erroListaContingencia;
	/**
	 * In autoriza this is the fully populated note. autorizaSat replaces it with a fresh NfeNota
	 * that only carries the protocol code and motive.
	 */
	public static NfeNota nfe;
	/**
	 * Diagnostic text with stack traces, written by the failure paths. The contingency path
	 * appends network details to it, and AutorizarTask puts any earlier text in front of a new
	 * trace.
	 */
	static public String msgFalhaEmissao;
	
	private static int status;
	private static int contingAutorizadas;
	private static int contingTotal;
	/**
	 * For CF-e this is the cNF text of the returned XML; for NF-e or NFC-e it is the protocol
	 * number. It is set only on the authorized paths.
	 */
	private static String nAutorizacao;
	/**
	 * codigo, motivo and resposta are filled on the denial paths (RESULT_ERRO_DENEG and
	 * RESULT_ERRO_AMBIENTE_INDISPONIVEL) so the caller can show why the note was refused.
	 */
	private static String codigo;
	private static String motivo;
	private static String resposta;
	private static String digest;
	
	public static int getStatus() { return status; }
	public static void setStatus(int s) { status = s; }
	
	static int getContingAutorizadas() { return contingAutorizadas; }
	private static void setContingAutorizadas(int cs) { contingAutorizadas = cs; }
	
	static int getContingTotal() { return contingTotal; }
	private static void setContingTotal(int ct) { contingTotal = ct; }
	
	static String getNAutorizacao() { return nAutorizacao; }
	static String getCodigo() { return codigo; }
	static String getMotivo() { return motivo; }
	static String getResposta() { return resposta; }
	
	/**
	 * Copies each Produto into a VendaItem, converting price, quantity and total to float, and
	 * stores the id the database returns. An exception from adicionarItem stops the loop, and
	 * items already added stay stored. An empty list adds nothing.
	 */
	static void adicionarItens(List<Produto> items, int idVenda) throws Exception {
		for (Produto item: items) {
			VendasDB.VendaItem vi = new VendasDB.VendaItem();
			vi.idProduto = item.idProduto;
			vi.cdProduto = item.cdProduto;
			vi.descricao = item.descricao;
			vi.gtin = item.gtin;
			vi.cfop = item.cfop;
			vi.precoUnitario = item.precoUnitario.toFloat();
			vi.qtde = item.qtd.toFloat();
			vi.valorTotal = item.precoTotal.toFloat();
			vi.idVendaItem = VendasDB.adicionarItem(idVenda, vi);
		}
	}
	
	/**
	 * Returns at once; the result arrives later through getStatus and goNext. When emissaoSat is
	 * true, emissaoNfe is ignored.
	 */
	static void autorizar(int idVenda, Context context, boolean emissaoSat, boolean emissaoNfe) {
		AutorizarTask task = new AutorizarTask(context, idVenda, emissaoSat, emissaoNfe);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Generates the CF-e, sends it to the SAT device, checks the pipe-separated reply, then stores
	 * the key, QR code, emitter data, XML and protocol. Generation failures cancel the sale, a
	 * refused reply cancels it with RESULT_ERRO_DENEG, and reply-parsing failures return
	 * RESULT_ERRO_XML.
	 */
	private static int autorizaSat(int idVenda, Context context) {
		String xml, dEmi, hEmi, assinatura, xNome, xLgr, nro, xCpl, xBairro, cep, qrCode;
		XMLElement eInf, eCNF;
		idNotaFiscal = 0;
		
		SatFactory.SatI sat = SatFactory.getSatInstance(context);

		CfeGrupo cfe;
		XMLElement e = null;
		try {
			// The note row must exist before popularCFe, which reads it by idNotaFiscal to build
			// the CfeGrupo.
			idNotaFiscal = NotasFiscaisDB.gerar(idVenda, "CFE", "1");
			cfe = NotasFiscaisDB.popularCFe(idNotaFiscal, sat.getVersaoDadosEnt());
			e = new XMLElement("CFe");
			// The generated group is wrapped as infCFe under a CFe root; e.toString() is the
			// payload sent to the device and also saved if the device refuses it.
			e.appendChild(NfeNota.grupo2Element(cfe, new XMLElement("infCFe")));
			VendasDB.alterarStatus(idVenda, "NFE");
		} catch (Exception ex) {
			VendasDB.alterarStatus(idVenda, "CAN");
			NotasFiscaisDB.cancelarPelaVenda(idVenda);
			return RESULT_ERRO_GERA;
		}
		
		String codigoAtivacao = ConfiguracoesDB.obter("cod.ativacao");
		String result = sat.enviarDadosVenda(codigoAtivacao, e.toString());
		// The reply fields are read by position: vet[1] and vet[2] for the outcome, vet[3] for the
		// motive, vet[6] for the Base64 XML. A reply with fewer than four fields throws here; this
		// method does not catch that, so AutorizarTask's catch handles it.
		String[] vet = result.split("\\|");
		
		nfe = new NfeNota();
		nfe.codigoStatusProtocolo = vet[2];
		nfe.motivoStatusProtocolo = vet[3];
		
		// Accepted only when vet[1] is "06000" and vet[2] is "0000" or "1005"; any other
		// combination stores the sent XML and status, then cancels the sale.
		if (!("06000".equals(vet[1]) && ("0000".equals(vet[2]) || "1005".equals(vet[2])))) {
			// Erro na autorização do CF-E
			try {
				NotasFiscaisDB.salvarXML(idNotaFiscal, e.toString());
				NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, nfe.codigoStatusProtocolo, nfe.motivoStatusProtocolo);
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
			} catch (Exception ex) {
				toast(context.getString(R.string.problemas_modificar_cfe) + ex.getMessage(), context);
			}
			codigo = nfe.codigoStatusProtocolo;
			motivo = nfe.motivoStatusProtocolo;
			resposta = result;
			return RESULT_ERRO_DENEG;
		}
		
		try {
			// vet[6] holds the authorized XML in Base64; it is decoded and parsed to pull the key,
			// emission data and signature.
			xml = new String(Base64.decode(vet[6]));
			XMLDocument d = new XMLDocument();
			d.loadFromString(xml, XMLDocument.XMLLOADOPT_NONE);
			XMLElement r = d.getRootElement();
			eInf = r.getFirstChild("infCFe");
			// The first three characters of the Id attribute are dropped to get the access key, so
			// an Id "XYZ0123" gives "0123".
			String ch = eInf.getAttributeWithName("Id").getValue().substring(3);
			NotasFiscaisDB.atualizarChaveAcesso(idNotaFiscal, ch);
			
			XMLElement ide = eInf.getFirstChild("ide");
			
			eCNF = ide.getFirstChild("cNF");
			dEmi = ide.getFirstChild("dEmi").getText();
			hEmi = ide.getFirstChild("hEmi").getText();
			
			XMLElement e1 = eInf.getFirstChild("total");
			XMLElement valor = e1.getFirstChild("vCFe");
			
			XMLElement dest = eInf.getFirstChild("dest");
			XMLElement destCNPJ = dest.getFirstChild("CNPJ");
			XMLElement destCPF = dest.getFirstChild("CPF");
			
			assinatura = ide.getFirstChild("assinaturaQRCODE").getText();
			
			// The QR text is key, date and time joined together, total, the recipient CNPJ (else
			// CPF, else empty) and the signature, separated by "|". For example key K, dEmi D,
			// hEmi H, total V, no recipient and signature S give "K|DH|V||S".
			qrCode = ch + "|" + dEmi + hEmi + "|" + valor.getText() + "|" + (destCNPJ != null ? destCNPJ.getText() : destCPF != null ? destCPF.getText() : "") + "|" + assinatura;
			NotasFiscaisDB.salvarQrCode(idNotaFiscal, qrCode);
		} catch (Exception ex) {
			return RESULT_ERRO_XML;
		}
		
		// Updating the emitter record is best effort: it only runs when emit and enderEmit exist,
		// and any exception is ignored so the authorization still finishes.
		try {
			XMLElement emit = eInf.getFirstChild("emit");
			if (emit != null) {
				XMLElement e1 = emit.getFirstChild("xNome");
				xNome = e1 != null ? e1.getText() : null;
				
				XMLElement enderEmit = emit.getFirstChild("enderEmit");
				if (enderEmit != null) {
					e1 = enderEmit.getFirstChild("xLgr");
					xLgr = e1 != null ? e1.getText() : null;
					e1 = enderEmit.getFirstChild("nro");
					nro = e1 != null ? e1.getText() : null;
					e1 = enderEmit.getFirstChild("xCpl");
					xCpl = e1 != null ? e1.getText() : null;
					e1 = enderEmit.getFirstChild("xBairro");
					xBairro = e1 != null ? e1.getText() : null;
					e1 = enderEmit.getFirstChild("CEP");
					cep = e1 != null ? e1.getText() : null;
					// Only the name and address fields taken from the XML are passed; every other
					// parameter is null or zero.
					EmissoresDB.atualizar(
						Util.idEmpresa,
						xNome, null, null, null, null,
						null, null, null, null, null, null, 0F, 0F,
						xLgr, nro, xCpl, cep, xBairro, null, null, null, 0, null, null, null, null
					);
				}
			}
			
		} catch (Exception e1) {}
		
		try {
			NotasFiscaisDB.salvarXML(idNotaFiscal, xml);
			nAutorizacao = eCNF.getText();
			// dEmi is cut as 4+2+2 characters and hEmi as 2+2+2 into an ISO-like timestamp "date T
			// time". A shorter value throws StringIndexOutOfBounds, which returns RESULT_ERRO_XML
			// before the protocol is recorded.
			String ds = dEmi.substring(0, 4) + "-" + dEmi.substring(4, 6) + "-" + dEmi.substring(6, 8);
			String hs = hEmi.substring(0, 2) + ":" + hEmi.substring(2, 4) + ":" + hEmi.substring(4, 6);
			String ts = ds + "T" + hs;
			NotasFiscaisDB.registrarProtocolo(idNotaFiscal, nAutorizacao, ts, nfe.codigoStatusProtocolo, nfe.motivoStatusProtocolo);
			VendasDB.alterarStatus(idVenda, "FIM");
			// The CFE number is advanced only after the protocol is recorded and the sale is
			// marked FIM.
			NotasFiscaisDB.incrementarNumero("CFE");
			return RESULT_AUTORIZADA;
		} catch (Exception ex) {
			return RESULT_ERRO_XML;
		}
	}
	
	/**
	 * Builds and signs an NF-e (emissaoNfe) or NFC-e, transmits it and turns the answer into a
	 * RESULT_* code. If transmission fails, the emitter's UF decides between cancelling the sale,
	 * reporting the environment as unavailable, or storing an NFC-e in contingency. An
	 * asynchronous receipt (103 with indSinc "0") is polled through consultarReciboNfe before the
	 * final "104" check.
	 */
	private static int autoriza(int idVenda, Context context, boolean emissaoNfe) {
		String codigoStatus = "";
		idNotaFiscal = 0;
		Util.Certificado certificado;
		String modelo, webAddr = "";
		
		try {
			// Carrega certificado
			certificado = Util.loadCertificate(context);
		} catch (Exception e) {
			// Erro no certificado digital
			StringWriter sWriter = new StringWriter();
			// The full stack trace goes into msgFalhaEmissao, and the sale is cancelled before any
			// note is generated.
			e.printStackTrace(new PrintWriter(sWriter));
			msgFalhaEmissao = "Stack Trace: " + sWriter.toString() + ". Exception: " + e.toString();
			VendasDB.alterarStatus(idVenda, "CAN");
			NotasFiscaisDB.cancelarPelaVenda(idVenda);
			try {
				sWriter.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return RESULT_ERRO_CERT;
		}
		
		if (emissaoNfe) {
			modelo = "NFE";
		} else {
			modelo = "NFCE";
		}
		
		try {
			// The order matters. The note row is created, populated, the sale is marked NFE, and
			// only then is the XML signed. digest keeps the signature digest for later.
			idNotaFiscal = NotasFiscaisDB.gerar(idVenda, modelo, "1");
			nfe = NotasFiscaisDB.popularNFe(idNotaFiscal, modelo);
			VendasDB.alterarStatus(idVenda, "NFE");
			nfe.assinar(certificado.getPk(), certificado.getCertificate(), emissaoNfe);
			digest = nfe.digestProtocolo;
			// Only NFC-e gets a QR code. webAddr stays empty when no WEB service row exists, and
			// it is reused later for the contingency QR code.
			if (!emissaoNfe) {
				String hashQrCode = NotasFiscaisDB.gerarQrCode(idNotaFiscal);
				Cursor c = NotasFiscaisDB.obterEnderecoServico("WEB");
				if (c.moveToFirst()) {
					webAddr = c.getString(c.getColumnIndex("HOST")) + c.getString(c.getColumnIndex("CAMINHO"));
				}
				if (hashQrCode != null) {
					nfe.adicionarQrCode(hashQrCode, webAddr);
				}
			}
		} catch (Exception e) {
			// Erro ao gerar o XML
			StringWriter sWriter = new StringWriter();
			// Any failure while generating, signing or building the QR code cancels the sale and
			// returns RESULT_ERRO_GERA.
			e.printStackTrace(new PrintWriter(sWriter));
			msgFalhaEmissao = "Stack Trace: " + sWriter.toString() + ". Exception: " + e.toString();
			VendasDB.alterarStatus(idVenda, "CAN");
			NotasFiscaisDB.cancelarPelaVenda(idVenda);
			try {
				sWriter.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			return RESULT_ERRO_GERA;
		}
		
		try {
			// Tenta transimitir o XML
			codigoStatus = nfe.autorizar(certificado.getKmf(), certificado.getTmf());
			// Consultar se conseguiu tranmitir a nfe
			NotasFiscaisDB.registrarTransmissao(idNotaFiscal, nfe.digestProtocolo);
			// A successful transmission also takes the emitter out of contingency mode.
			NotasFiscaisDB.sairDeContingencia();
		} catch (Exception ex) {
			// Não conseguiu transmitir a nfe e falha em SP
			Cursor local = EmissoresDB.obter(Util.idEmpresa);
			// The emitter's UF is read to choose the failure path; "SP" never uses contingency.
			local.moveToFirst();
			String uf = local.getString(local.getColumnIndex("UF"));
			local.close();
			if (uf.equals("SP")) {
				// For SP the failure is recorded with code "00" and the communication message, the
				// sale is cancelled and RESULT_ERRO_DENEG is returned.
				codigo = "00";
				motivo = context.getString(R.string.falha_comunicacao_verifique);
				resposta = context.getString(R.string.falha_comunicacao_verifique);
				try {
					NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, codigo, motivo);
					VendasDB.alterarStatus(idVenda, "CAN");
					NotasFiscaisDB.cancelarPelaVenda(idVenda);
				} catch (Exception e) {
					toast(context.getString(R.string.problemas_modificar_nfe) + e.getMessage(), context);
				}
				return RESULT_ERRO_DENEG;
			} else {
				// Não conseguiu transmitir a nfe e não é SP
				// Coloca em contingência
				try {
					// Outside SP an NF-e is cancelled with the unavailable-environment message. An
					// NFC-e is switched to contingency, re-signed because that change alters the
					// key and related fields, given an offline QR code and finished.
					if (emissaoNfe) {
						// NFE
						NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, "", context.getString(R.string.erro_ambiente_indisponivel));
						VendasDB.alterarStatus(idVenda, "CAN");
						NotasFiscaisDB.cancelarPelaVenda(idVenda);
					} else
					{
						// NFCE
						NotasFiscaisDB.colocarEmContingencia(nfe);
						// Signed again, as the contingency changed the key, tpEmis and dhCont
						nfe.assinar(certificado.getPk(), certificado.getCertificate(), false);
						digest = nfe.digestProtocolo;
						// Gerar QrCode modo offline
						nfe.adicionarQrCode(NotasFiscaisDB.gerarQrCodeContingencia(idNotaFiscal, digest), webAddr);
						VendasDB.alterarStatus(idVenda, "FIM");
					}
					
					// The XML is saved for both models, so even a cancelled NF-e keeps what was
					// signed.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					nfe.salvar(bos);
					NotasFiscaisDB.salvarXML(idNotaFiscal, bos.toString());
					bos.close();
				} catch (Exception ee) {
					// A storage failure here returns RESULT_ERRO_CTG only for NFC-e; for NF-e it
					// is ignored and execution continues to the check below.
					if (!emissaoNfe) {
						return RESULT_ERRO_CTG;
					}
				}
			}
			
			// NF-e ends as RESULT_ERRO_AMBIENTE_INDISPONIVEL. NFC-e advances its number, because
			// the contingency note keeps it, and returns RESULT_CONTING with network details
			// appended to msgFalhaEmissao.
			if (emissaoNfe) {
				motivo = context.getString(R.string.erro_ambiente_indisponivel);
				return RESULT_ERRO_AMBIENTE_INDISPONIVEL;
			} else {
				// NFCE
				NotasFiscaisDB.incrementarNumero(modelo);
				// Retorna que está em contingência
				msgFalhaEmissao += "STATUS REDE: " + Util.isConnected(context) + "\n";
				msgFalhaEmissao += "TIPO DE CONEXÃO: " + Util.getConnectionType(context) + "\n";
				msgFalhaEmissao += ex.getMessage();
				return RESULT_CONTING;
			}
		}
		
		// Em caso de nfe, aqui recebemos um Rec
		if (nfe.codigoStatus.equals("103") && nfe.indSinc.equals("0")) {
			try {
				// Registra o recibo (se foi autorizado, o recibo já chegará concluído)
				NotasFiscaisDB.registrarRecibo(idNotaFiscal, nfe.numeroRecibo, nfe.datahoraRecebimentoLote);
				// Consulta a autorização da NFE
				codigoStatus = consultarReciboNfe(nfe, certificado, nfe.numeroRecibo, modelo);
			} catch (Exception ee) {
				ee.printStackTrace();
				StringWriter sWriter = new StringWriter();
				ee.printStackTrace(new PrintWriter(sWriter));
				msgFalhaEmissao = "Stack Trace: " + sWriter.toString() + ". Exception: " + ee.toString();
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
				try {
					sWriter.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// Any exception while recording or polling the receipt cancels the sale and
				// returns RESULT_ERRO_CONSULTA_RECIBO.
				return RESULT_ERRO_CONSULTA_RECIBO;
			}
		}
		
		// The answer XML is saved first. A remaining "103" only records the receipt, while a
		// present protocol code records the protocol and optional message and marks the sale FIM.
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			nfe.salvar(bos);
			NotasFiscaisDB.salvarXML(idNotaFiscal, bos.toString());
			bos.close();
			
			if (nfe.codigoStatus.equals("103")) {
				// Registra o recibo (se foi autorizado, o recibo já chegará concluído)
				NotasFiscaisDB.registrarRecibo(idNotaFiscal, nfe.numeroRecibo, nfe.datahoraRecebimentoLote);
			} else if (nfe.codigoStatusProtocolo != null) {
				// Se chegou aqui e gerou conteúdo no nfe.codigoStatusProtocolo,
				// é por que já está concluído, prosseguir o processo.
				
				// Registra o protocolo
				NotasFiscaisDB.registrarProtocolo(
					idNotaFiscal, nfe.numeroProtocolo, nfe.dataHoraRecebimentoProtocolo,
					nfe.codigoStatusProtocolo, nfe.motivoStatusProtocolo
				);
				
				// Registra a mensagem
				if (nfe.codigoMensagem != null && nfe.codigoMensagem.equals("200") && nfe.mensagem!= null) {
					NotasFiscaisDB.registrarMensagem(idNotaFiscal, nfe.mensagem);
				}
				VendasDB.alterarStatus(idVenda, "FIM");
			}
		} catch (Exception e) {
			// A failure while saving the answer returns RESULT_ERRO_XML without changing the sale
			// status.
			return RESULT_ERRO_XML;
		}
		
		// "104" is the only batch status treated as processed. A null protocol code or "100"
		// counts as authorized: the protocol number becomes nAutorizacao and the model's numbering
		// advances.
		if (codigoStatus.equals("104")) {
			if (nfe.codigoStatusProtocolo == null || nfe.codigoStatusProtocolo.equals("100")) {
				nAutorizacao = nfe.numeroProtocolo;
				NotasFiscaisDB.incrementarNumero(modelo);
				return RESULT_AUTORIZADA;
			}
			// Não autorizada
			try {
				NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, nfe.codigoStatusProtocolo, nfe.motivoStatusProtocolo);
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
			} catch (Exception e) {
				toast(context.getString(R.string.problemas_modificar_nfe) + e.getMessage(), context);
			}
			codigo = nfe.codigoStatusProtocolo;
			motivo = nfe.motivoStatusProtocolo;
			resposta = nfe.respostaCompleta;
			// Reaching this point means codigoStatusProtocolo is non-null, because the null case
			// returned above. For the listed codes the numbering is advanced even though the note
			// was refused.
			if (nfe.codigoStatusProtocolo.equals("204") || nfe.codigoStatusProtocolo.equals("344") || nfe.codigoStatusProtocolo.equals("485") || nfe.codigoStatusProtocolo.equals("539") || nfe.codigoStatusProtocolo.equals("680") || nfe.codigoStatusProtocolo.equals("681") || nfe.codigoStatusProtocolo.equals("682")) {
				/*
				(204) Duplicidade de NF-e [nRec:'número do recibo'].
				(344) Duplicidade de NF-e, com diferença na Chave de Acesso [chNFe:'chave de acesso da NFe autorizada'] [nRec:'número do recibo'].
				(485) Rejeição: O município de ocorrência do fato gerador do ICMS é obrigatório para a UF do emitente [Município:'município com erro de preenchimento do campo'];
				(539) Rejeição: Duplicidade de NF-e com diferença na Chave de Acesso [chNFe: 'chave de acesso com diferença'][existe chNFe: 'chave do documento existente na Base de Dados' em 'data de autorização'];
				(680) Rejeição: Duplicidade de numeração de NF-e, já cadastrada, em 'mensagem com a chave de acesso autorizada anteriormente';
				(681) Rejeição: Duplicidade de numeração de NF-e, já inutilizada, em 'mensagem com dados do processo de inutilização: Ano de inutilização, CNPJ do transmissor, UF, Serie e faixa inutilizada';
				(682) Rejeição: Erro na Chave de Acesso – Campo Id não corresponde à concatenação dos campos correspondentes [campo Id com problema].
				*/
				NotasFiscaisDB.incrementarNumero(modelo);
			}
			return RESULT_ERRO_DENEG;
		} else {
			// Erros gerais
			try {
				NotasFiscaisDB.registrarProtocolo(idNotaFiscal, null, null, nfe.codigoStatus, nfe.motivoStatus);
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
			} catch (Exception e) {
				toast(context.getString(R.string.problemas_modificar_nfe) + e.getMessage(), context);
			}
			codigo = nfe.codigoStatus;
			motivo = nfe.motivoStatus;
			resposta = nfe.respostaCompleta;
		}
		return RESULT_ERRO_DENEG;
	}
	
	/**
	 * Like autorizar, this returns at once and reports through setStatus and goNext.
	 */
	static void autorizarContingencias(Context context) {
		ContingenciasTask task = new ContingenciasTask(context);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Resends every note stored in contingency. For each note it reloads the certificate, rebuilds
	 * and re-signs the note with its stored key, adds the offline QR code, transmits it and
	 * records the answer. A failure affects only that note, which is added to
	 * erroListaContingencia, often with its sale cancelled; the loop then moves to the next note.
	 */
	private static int autorizaContingencias(Context context) {
		String modelo;
		boolean error;
		Cursor notas;
		Util.Certificado certificado;
		
		// contingTotal comes from a separate count query, so it can differ from the number of rows
		// the cursor below returns.
		Venda.setContingTotal(NotasFiscaisDB.contarContingencias());
		erroListaContingencia = new ArrayList<>();
		
		// Listar somente condigências de NFCE e NFE
		notas = NotasFiscaisDB.listarContingencias();
		int iAutorizadas = 0;
		int iError = 0;
		
		// Após colocar em contingência as notas que der erro na emissão,
		// tentar transmitir / autorizar as notas que ficaram pendentes
		int idNota;
		int idVenda;
		String chaveAcesso;
		
		while (notas.moveToNext()) {
			idNota = notas.getInt(notas.getColumnIndex("ID_NOTA_FISCAL"));
			idVenda = notas.getInt(notas.getColumnIndex("ID_VENDA"));
			chaveAcesso = notas.getString(notas.getColumnIndex("CHAVE_ACESSO"));
			
			// Model "65" is handled as NFCE and anything else as NFE.
			if (notas.getString(notas.getColumnIndex("MODELO")).equals("65")) {
				modelo = "NFCE";
			} else {
				modelo = "NFE";
			}
			
			try {
				// The certificate is reloaded for every note. A failure cancels that sale with
				// code "00" and moves on without adding an error entry.
				certificado = Util.loadCertificate(context);
			} catch (Exception e) {
				NotasFiscaisDB.registrarProtocolo(idNota, null, null, "00", context.getString(R.string.erro_carregar_certificado));
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
				continue;
			}
			
			// Preparar a nota
			NfeNota nota;
			
			try {
				// The note is rebuilt with its stored access key and signed with false for both
				// models, unlike autoriza, which passes emissaoNfe.
				nota = NotasFiscaisDB.popularNFe(idNota, chaveAcesso, modelo);
				nota.assinar(certificado.getPk(), certificado.getCertificate(), false);
				
				// Gerar QrCode modo offline
				String hashQrCode = NotasFiscaisDB.gerarQrCodeContingencia(idNota, nota.digestProtocolo);
				// Unlike autoriza, the WEB address is looked up for the note's model.
				Cursor c = NotasFiscaisDB.obterEnderecoServico("WEB", modelo);
				String webAddr = "";
				if (c.moveToFirst()) {
					webAddr = c.getString(c.getColumnIndex("HOST")) + c.getString(c.getColumnIndex("CAMINHO"));
				}
				if (hashQrCode != null) {
					nota.adicionarQrCode(hashQrCode, webAddr);
				}
			} catch (Exception e) {
				NotasFiscaisDB.registrarProtocolo(idNota, null, null, "00", context.getString(R.string.erro_gerar_nota));
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
				continue;
			}
			
			error = false;
			
			try {
				// Tenta transimitir o XML
				nota.autorizar(certificado.getKmf(), certificado.getTmf());
				
				// Consultar se conseguiu tranmitir a nfe
				NotasFiscaisDB.registrarTransmissao(idNota, nota.digestProtocolo);
			} catch (Exception ex) {
				// Impossível autorizar a nota
				NotasFiscaisDB.registrarProtocolo(idNota, null, null, "00", context.getString(R.string.erro_autorizar_nota));
				// A transmission failure records "00" and adds an error entry, but it leaves the
				// sale status unchanged, unlike the other failure paths.
				addNotaErro(idNota, chaveAcesso, nota.respostaCompleta);
				continue;
			}
			
			try {
				// Armazenar o retorno
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				nota.salvar(bos);
				NotasFiscaisDB.salvarXML(idNota, bos.toString());
				bos.close();
				
				// No receipt polling is done here; a "103" answer is only recorded as a receipt.
				if (nota.codigoStatus.equals("103")) {
					// Registra o recibo (se foi autorizado, o recibo já chegará concluído)
					NotasFiscaisDB.registrarRecibo(idNota, nota.numeroRecibo, nota.datahoraRecebimentoLote);
				}
				
				if (nota.codigoStatusProtocolo != null) {
					// Registra o protocolo
					NotasFiscaisDB.registrarProtocolo(idNota, nota.numeroProtocolo, nota.dataHoraRecebimentoProtocolo, nota.codigoStatusProtocolo, nota.motivoStatusProtocolo);
					
					// Registra a mensagem, se tiver
					if (nota.codigoMensagem != null && nota.codigoMensagem.equals("200") && nota.mensagem!= null) {
						NotasFiscaisDB.registrarMensagem(idNota, nota.mensagem);
					}
					
					// Protocol codes "100" and "150" count as authorized. Any other code records
					// the rejection again without number or timestamp and cancels the sale.
					if (nota.codigoStatusProtocolo.equals("100") || nota.codigoStatusProtocolo.equals("150")) {
						// Conta nota autorizada
						iAutorizadas++;
					} else {
						NotasFiscaisDB.registrarProtocolo(idNota, null, null, nota.codigoStatusProtocolo, nota.motivoStatusProtocolo);
						VendasDB.alterarStatus(idVenda, "CAN");
						NotasFiscaisDB.cancelarPelaVenda(idVenda);
						error = true;
					}
				} else {
					NotasFiscaisDB.registrarProtocolo(idNota, null, null, nota.codigoStatus, nota.motivoStatus);
					VendasDB.alterarStatus(idVenda, "CAN");
					NotasFiscaisDB.cancelarPelaVenda(idVenda);
					error = true;
				}
			} catch (Exception ee) {
				NotasFiscaisDB.registrarProtocolo(idNota, null, null, "00", context.getString(R.string.erro_registrar_autorizacao));
				VendasDB.alterarStatus(idVenda, "CAN");
				NotasFiscaisDB.cancelarPelaVenda(idVenda);
				error = true;
			}
			
			// The error flag gathers the rejection, missing-protocol and recording failures into
			// one addNotaErro call per note.
			if (error) {
				addNotaErro(idNota, chaveAcesso, nota.respostaCompleta);
				error = false;
			}
			
		}
		
		notas.close();
		
		// Contingency mode is left only if at least one note was authorized. For example, 3
		// pending notes with 1 authorized and 2 rejected give contingAutorizadas 1, contingTotal 3
		// and two error entries.
		if (iAutorizadas > 0)  {
			NotasFiscaisDB.sairDeContingencia();
		}
		
		setContingAutorizadas(iAutorizadas);
		
		return RESULT_CONTING_AUTORIZADA;
	}
	
	/**
	 * One failed contingency note: its id, access key and the full answer text from
	 * NfeNota.respostaCompleta.
	 */
	public static class ErroAutorizarContingencia { int idNotaFiscal; String chaveAcesso; String respostaXml; }
	
	private static void toast(String msg, Context context) { Toast.makeText(context, msg, Toast.LENGTH_LONG).show(); }
	
	private static void addNotaErro(int idNota, String chave, String resposta) {
		ErroAutorizarContingencia e = new ErroAutorizarContingencia();
		e.idNotaFiscal = idNota;
		e.chaveAcesso = chave;
		e.respostaXml = resposta;
		erroListaContingencia.add(e);
	}
	
	/**
	 * Polls the RAUT service for the model until the answer is no longer 105. Each query is made
	 * only after more than 10000 ms of elapsed realtime since mInicio, so with two 105 answers the
	 * third query comes at least about 30 s after the start. A 104 copies the protocol fields and
	 * XML into nota, and any other code copies the batch status and motive, ending the loop with
	 * that code. Exceptions from the query or from parseInt go to the caller.
	 */
	private static String consultarReciboNfe(NfeNota nota, Util.Certificado certificado, String numeroRecibo, String modelo) throws Exception {
		int codigoStatus = 105; // Lote em processamento
		long mInicio;
		
		NfeConsultarRecibo nfeConsultarRecibo = new NfeConsultarRecibo(NotasFiscaisDB.tipoAmbiente, numeroRecibo);
		Cursor cur = NotasFiscaisDB.obterEnderecoServico("RAUT", modelo);
		// All five endpoint fields are read from the first row before the cursor is closed; the
		// same values are reused for every retry.
		cur.moveToFirst();
		String h = cur.getString(cur.getColumnIndex("HOST"));
		int p = cur.getInt(cur.getColumnIndex("PORTA"));
		String c = cur.getString(cur.getColumnIndex("CAMINHO"));
		String uf = cur.getString(cur.getColumnIndex("UF"));
		String cduf = cur.getString(cur.getColumnIndex("CD_IBGE"));
		nfeConsultarRecibo.setSefazHost(h, p, c, uf, cduf);
		cur.close();
		
		mInicio = SystemClock.elapsedRealtime();
		while (codigoStatus == 105) { // Enquanto recibo em processamento
			// Só deixa consultar se passou 10 segundos de espera
			if (SystemClock.elapsedRealtime() - mInicio > 10000) {
				codigoStatus = Integer.parseInt(nfeConsultarRecibo.consultarRecibo(certificado.getKmf(), certificado.getTmf(), nota));
				if (codigoStatus == 104) {
					// Se concluído, jogar os valores para o objeto
					nota.codigoStatus = nfeConsultarRecibo.codigoStatus;
					nota.motivoStatus = nfeConsultarRecibo.motivoStatus;
					nota.dataHoraRecebimentoProtocolo = nfeConsultarRecibo.dataHoraRecebimentoProtocolo;
					nota.numeroProtocolo = nfeConsultarRecibo.numeroProtocolo;
					nota.digestProtocolo = nfeConsultarRecibo.digestProtocolo;
					nota.codigoStatusProtocolo = nfeConsultarRecibo.codigoStatusProtocolo;
					nota.motivoStatusProtocolo = nfeConsultarRecibo.motivoStatusProtocolo;
					nota.respostaCompleta = nfeConsultarRecibo.respostaCompleta;
					nota.setXml(nfeConsultarRecibo.getXml());
				} else if (codigoStatus == 105) {
					// Em processamento, reenviar consulta
					nfeConsultarRecibo = new NfeConsultarRecibo(NotasFiscaisDB.tipoAmbiente, numeroRecibo);
					nfeConsultarRecibo.setSefazHost(h, p, c, uf, cduf);
					mInicio = SystemClock.elapsedRealtime();
				} else {
					// Algum erro ocorreu
					nota.codigoStatus = nfeConsultarRecibo.codigoStatus;
					nota.motivoStatus = nfeConsultarRecibo.motivoStatus;
					nota.respostaCompleta = nfeConsultarRecibo.respostaCompleta;
					nota.setXml(nfeConsultarRecibo.getXml());
				}
			}
		}
		return String.valueOf(codigoStatus);
	}
	
	/**
	 * Runs one authorization off the UI thread. The Context is held through a WeakReference so the
	 * task does not keep it alive.
	 */
	private static class AutorizarTask extends AsyncTask<Void, Void, Boolean> {
		private final WeakReference<Context> weakReference;
		private final int idVenda;
		private final boolean emissaoSat;
		private final boolean emissaoNfe;
		
		AutorizarTask(Context context, int idv, boolean isSat, boolean isNfe) {
			weakReference = new WeakReference<>(context);
			idVenda  = idv;
			emissaoSat = isSat;
			emissaoNfe = isNfe;
		}
		
		@Override
		protected Boolean doInBackground(Void... voids) {
			int tipoAutorizacao;
			
			try {
				Context context = weakReference.get();
				
				// Yields until ProcessoActivity exists, because onPostExecute calls goNext on its
				// instance.
				while (ProcessoActivity.getInstance() == null) {
					Thread.yield();
				}
				
				// On POS terminals the connectivity information is refreshed before emitting, when
				// ActivityDefault.connectivity is set.
				if (Util.isPOSAndroidTerminal() && ActivityDefault.connectivity != null)
					ActivityDefault.refreshInfo(context);
				
				if (emissaoSat) {
					tipoAutorizacao = autorizaSat(idVenda, context);
				} else {
					tipoAutorizacao = autoriza(idVenda, context, emissaoNfe);
				}
				
				// The status is written from the worker thread; onPostExecute and ProcessoActivity
				// read it afterwards.
				setStatus(tipoAutorizacao);
			} catch (Exception e) {
				// Any uncaught exception, including a short device reply in autorizaSat, is added
				// to msgFalhaEmissao after any earlier text, and the method returns false.
				StringWriter sWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(sWriter));
				String sTraceError = "<br>Stack Trace autorizar NFE: " + sWriter.toString() + ". Exception: " + e.toString();
				if(msgFalhaEmissao != null) {
					sTraceError = msgFalhaEmissao + sTraceError;
				}
				msgFalhaEmissao = sTraceError;
				try {
					sWriter.close();
				} catch (IOException ex) {
					return false;
				}
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A false result turns the status into RESULT_ERRO_AUTORIZAR unless it already reads
			// RESULT_AUTORIZADA.
			if (!result && Venda.getStatus() != RESULT_AUTORIZADA) {
                setStatus(RESULT_ERRO_AUTORIZAR);
			}
			// Runs on the UI thread after doInBackground, so goNext sees the final status.
			ProcessoActivity.getInstance().goNext();
		}
	}
	
	/**
	 * Runs autorizaContingencias in the background. Unlike AutorizarTask, it calls goNext from
	 * doInBackground, so goNext runs on the worker thread.
	 */
	private static class ContingenciasTask extends AsyncTask<Void, Void, Void> {
		private final WeakReference<Context> weakReference;
		
		ContingenciasTask(Context context) {
			this.weakReference = new WeakReference<>(context);
		}
		
		@Override
		protected Void doInBackground(Void... param) {
			int tipo;
			try {
				Context context = weakReference.get();
				
				tipo = autorizaContingencias(context);
				setStatus(tipo);
			} catch (Exception ee) {
				// Any exception escaping autorizaContingencias is reported as RESULT_ERRO_CTG, and
				// goNext is still called.
				setStatus(RESULT_ERRO_CTG);
			}

            // The activity must exist before goNext is called on it, so the task yields until
            // getInstance returns non-null.
            while (ProcessoActivity.getInstance() == null) {
                Thread.yield();
            }
            ProcessoActivity.getInstance().goNext();
			return null;
		}
	}
}
