// Stand-in for the SEFAZ NF-e/NFC-e web services (SOAP 1.2, any authoriser host): status (107),
// authorisation (synchronous 104 with the protocol, or 103 and then the receipt query 105/104), cancel event
// (128/135, only for a note it authorised), inutilização (102) and the taxpayer registry (111 with the
// registry it holds). It takes the service from the request's nfeDadosMsg namespace, checks what it is sent
// (access key against its fields and check digit, XML signature, the client certificate's CNPJ) and rejects
// what fails, answering in the envelope form the app's xmljava parser reads.
package standin;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.security.Key;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

public class Sefaz {

    private static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    private static final String WSDL = "http://www.portalfiscal.inf.br/nfe/wsdl/";
    private static final String VER_APLIC = "STANDIN_1.0";
    /** How long an asynchronous batch stays in processing (receipt query 105). */
    private static final long PROCESSING_MS = 1000;

    /** A note it authorised, by access key. */
    public static class Note {
        public String cnpj, mod, serie, nNF, nProt;
        public String cancelProt;
    }

    public static final Map<String, Note> notes = new HashMap<>();
    /** Numbers voided: cnpj|mod|serie → [first, last] ranges. */
    public static final Map<String, List<long[]>> voided = new HashMap<>();
    /** Taxpayer registry by CNPJ or CPF: UF, IE, xNome, xFant, CNAE, dIniAtiv, xLgr, nro, xCpl, xBairro, cMun, xMun, CEP. */
    public static final Map<String, String[]> registry = new HashMap<>();

    private static class Batch {
        long ready;
        String cUF, tpAmb;
        final List<String> protocols = new ArrayList<>();
    }

    private static final Map<String, Batch> batches = new HashMap<>();
    private static long sequence = 0;

    static {
        registry.put("11222333000181", new String[] {"SP", "110042490114", "EMPRESA DEMONSTRACAO LTDA", "DEMONSTRACAO",
                "4711302", "2010-03-01", "AVENIDA PAULISTA", "1000", "", "BELA VISTA", "3550308", "SAO PAULO", "01310100"});
        registry.put("12345678000195", new String[] {"SP", "111222333444", "CLIENTE EXEMPLO COMERCIO LTDA", "CLIENTE EXEMPLO",
                "4781400", "2015-06-10", "AVENIDA PAULISTA", "2000", "SALA 1", "BELA VISTA", "3550308", "SAO PAULO", "01310100"});
        registry.put("98765432000198", new String[] {"RJ", "86123456", "DISTRIBUIDORA MODELO LTDA", "MODELO",
                "4639701", "2012-01-20", "RUA DA ASSEMBLEIA", "10", "", "CENTRO", "3304557", "RIO DE JANEIRO", "20040002"});
        registry.put("11144477735", new String[] {"SP", "110042491110", "JOSE DA SILVA", "SITIO BOA VISTA",
                "0133401", "2018-09-03", "ESTRADA MUNICIPAL", "500", "", "ZONA RURAL", "3550308", "SAO PAULO", "01310100"});
    }

    static synchronized StandInServer.Reply handle(StandInServer.Request r) throws Exception {
        if (r.clientCertificates == null)
            return StandInServer.Reply.text(403, "Certificado digital do cliente obrigatório.");
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(r.body));
        Element body = child(doc.getDocumentElement(), "Body");
        Element dados = body == null ? null : first(body);
        if (dados == null || dados.getNamespaceURI() == null || !dados.getNamespaceURI().startsWith(WSDL))
            return StandInServer.Reply.text(400, "Mensagem SOAP inválida.");
        String service = dados.getNamespaceURI().substring(WSDL.length());
        Element msg = first(dados);
        String result;
        switch (service) {
            // Always answers 107 with tMed 1, whatever the state of the service, whereas the SEFAZ
            // status service can also report the service as paralysed (108 or 109).
            case "NFeStatusServico4":
                result = status(msg);
                break;
            case "NFeAutorizacao4":
                result = autorizacao(msg, r.clientCertificates[0]);
                break;
            case "NFeRetAutorizacao4":
                result = recibo(msg);
                break;
            case "NFeRecepcaoEvento4":
                result = evento(msg, r.clientCertificates[0]);
                break;
            case "NFeInutilizacao4":
                result = inutilizacao(msg, r.clientCertificates[0]);
                break;
            case "CadConsultaCadastro4":
                result = cadastro(msg);
                break;
            default:
                return StandInServer.Reply.text(404, "Serviço desconhecido.");
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><nfeResultMsg xmlns=\"" + WSDL + service + "\">" + result + "</nfeResultMsg></soap:Body></soap:Envelope>";
        return new StandInServer.Reply(200, "application/soap+xml; charset=utf-8", xml.getBytes("UTF-8"));
    }

    private static String status(Element cons) {
        return "<retConsStatServ xmlns=\"" + NFE + "\" versao=\"4.00\">" + el("tpAmb", text(cons, "tpAmb"))
                + el("verAplic", VER_APLIC) + el("cStat", "107") + el("xMotivo", "Servico em Operacao")
                + el("cUF", text(cons, "cUF")) + el("dhRecbto", now()) + el("tMed", "1") + "</retConsStatServ>";
    }

    private static String autorizacao(Element envi, X509Certificate client) throws Exception {
        String tpAmb = null, cUF = null;
        List<String> protocols = new ArrayList<>();
        for (Element nfe : children(envi, "NFe")) {
            Element inf = child(nfe, "infNFe");
            tpAmb = text(inf, "ide/tpAmb");
            cUF = text(inf, "ide/cUF");
            protocols.add(autoriza(nfe, inf, client));
        }
        String dh = now();
        String head = "<retEnviNFe xmlns=\"" + NFE + "\" versao=\"4.00\">" + el("tpAmb", tpAmb) + el("verAplic", VER_APLIC);
        // An empty batch is the only schema failure caught here, whereas the SEFAZ services
        // validate each message against its XML schema and answer 225 for any violation, so
        // malformed fields that get past the checks in autoriza are accepted by this class.
        if (protocols.isEmpty())
            return head + el("cStat", "225") + el("xMotivo", "Rejeicao: Falha no Schema XML do lote de NFe") + "</retEnviNFe>";
        // With indSinc 1 this class returns the protocols of every note in the batch at once,
        // whereas SEFAZ refuses synchronous processing for a batch that holds more than one NF-e.
        if ("1".equals(text(envi, "indSinc")))
            return head + el("cStat", "104") + el("xMotivo", "Lote processado") + el("cUF", cUF) + el("dhRecbto", dh)
                    + String.join("", protocols) + "</retEnviNFe>";
        Batch batch = new Batch();
        batch.ready = System.currentTimeMillis() + PROCESSING_MS;
        batch.cUF = cUF;
        batch.tpAmb = tpAmb;
        batch.protocols.addAll(protocols);
        String nRec = cUF + String.format("%013d", ++sequence);
        batches.put(nRec, batch);
        return head + el("cStat", "103") + el("xMotivo", "Lote recebido com sucesso") + el("cUF", cUF) + el("dhRecbto", dh)
                + "<infRec>" + el("nRec", nRec) + el("tMed", "1") + "</infRec></retEnviNFe>";
    }

    /** Checks one note and returns its protNFe. */
    private static String autoriza(Element nfe, Element inf, X509Certificate client) throws Exception {
        String chave = inf.getAttribute("Id").replaceFirst("^NFe", "");
        String cnpj = text(inf, "emit/CNPJ"), cpf = text(inf, "emit/CPF");
        String doc = cnpj != null ? cnpj : "000" + cpf;
        String mod = text(inf, "ide/mod"), serie = text(inf, "ide/serie"), nNF = text(inf, "ide/nNF");
        String dhEmi = text(inf, "ide/dhEmi");
        String semDv = text(inf, "ide/cUF") + dhEmi.substring(2, 4) + dhEmi.substring(5, 7) + doc + mod + pad(serie, 3)
                + pad(nNF, 9) + text(inf, "ide/tpEmis") + pad(text(inf, "ide/cNF"), 8);
        String cStat, xMotivo, nProt = null, digVal = null;
        String numero = doc + "|" + mod + "|" + Long.parseLong(serie) + "|" + Long.parseLong(nNF);
        if (!chave.equals(semDv + checkDigit(semDv)) || !chave.endsWith(text(inf, "ide/cDV"))) {
            cStat = "502";
            xMotivo = "Rejeicao: Erro na Chave de Acesso - Campo Id nao corresponde a concatenacao dos campos correspondentes";
        } else if (!signatureValid(nfe)) {
            cStat = "297";
            xMotivo = "Rejeicao: Assinatura difere do calculado";
        } else if (!sameHolder(client, doc)) {
            cStat = "213";
            xMotivo = "Rejeicao: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital";
        } else if (notes.containsKey(chave)) {
            cStat = "204";
            xMotivo = "Rejeicao: Duplicidade de NF-e [nProt:" + notes.get(chave).nProt + "]";
        } else if (numberUsed(numero) != null) {
            cStat = "539";
            xMotivo = "Rejeicao: Duplicidade de NF-e com diferenca na Chave de Acesso [chNFe:" + numberUsed(numero) + "]";
        } else if (isVoided(doc, mod, serie, Long.parseLong(nNF))) {
            cStat = "206";
            xMotivo = "Rejeicao: NF-e ja esta inutilizada na Base de dados da SEFAZ";
        } else {
            cStat = "100";
            xMotivo = "Autorizado o uso da NF-e";
            nProt = protocol(text(inf, "ide/cUF"));
            digVal = text(nfe, "Signature/SignedInfo/Reference/DigestValue");
            Note note = new Note();
            note.cnpj = doc;
            note.mod = mod;
            note.serie = serie;
            note.nNF = nNF;
            note.nProt = nProt;
            notes.put(chave, note);
        }
        return "<protNFe versao=\"4.00\"><infProt>" + el("tpAmb", text(inf, "ide/tpAmb")) + el("verAplic", VER_APLIC)
                + el("chNFe", chave) + el("dhRecbto", now()) + (nProt == null ? "" : el("nProt", nProt) + el("digVal", digVal))
                + el("cStat", cStat) + el("xMotivo", xMotivo) + "</infProt></protNFe>";
    }

    private static String recibo(Element cons) {
        String nRec = text(cons, "nRec");
        Batch batch = batches.get(nRec);
        String head = "<retConsReciNFe xmlns=\"" + NFE + "\" versao=\"4.00\">" + el("tpAmb", text(cons, "tpAmb"))
                + el("verAplic", VER_APLIC) + el("nRec", nRec);
        if (batch == null)
            return head + el("cStat", "106") + el("xMotivo", "Lote nao localizado") + "</retConsReciNFe>";
        if (System.currentTimeMillis() < batch.ready)
            return head + el("cStat", "105") + el("xMotivo", "Lote em processamento") + el("cUF", batch.cUF) + "</retConsReciNFe>";
        return head + el("cStat", "104") + el("xMotivo", "Lote processado") + el("cUF", batch.cUF) + el("dhRecbto", now())
                + String.join("", batch.protocols) + "</retConsReciNFe>";
    }

    private static String evento(Element envEvento, X509Certificate client) throws Exception {
        StringBuilder results = new StringBuilder();
        String tpAmb = null, cOrgao = null;
        for (Element evento : children(envEvento, "evento")) {
            Element inf = child(evento, "infEvento");
            tpAmb = text(inf, "tpAmb");
            cOrgao = text(inf, "cOrgao");
            String chave = text(inf, "chNFe"), cnpj = text(inf, "CNPJ"), tpEvento = text(inf, "tpEvento");
            String nSeq = text(inf, "nSeqEvento");
            Note note = notes.get(chave);
            String cStat, xMotivo, nProt = null;
            if (!inf.getAttribute("Id").equals("ID" + tpEvento + chave + pad(nSeq, 2))) {
                cStat = "490";
                xMotivo = "Rejeicao: Id do evento nao corresponde aos campos do evento";
            } else if (!signatureValid(evento)) {
                cStat = "297";
                xMotivo = "Rejeicao: Assinatura difere do calculado";
            } else if (!sameHolder(client, cnpj)) {
                cStat = "213";
                xMotivo = "Rejeicao: CNPJ-Base do Autor difere do CNPJ-Base do Certificado Digital";
            } else if (!"110111".equals(tpEvento)) {
                cStat = "491";
                xMotivo = "Rejeicao: O tpEvento informado invalido";
            } else if (note == null) {
                cStat = "217";
                xMotivo = "Rejeicao: NF-e nao consta na base de dados da SEFAZ";
            } else if (!note.cnpj.equals(cnpj)) {
                cStat = "574";
                xMotivo = "Rejeicao: O autor do evento diverge do emissor da NF-e";
            } else if (note.cancelProt != null) {
                cStat = "573";
                xMotivo = "Rejeicao: Duplicidade de Evento";
            } else if (!note.nProt.equals(text(inf, "detEvento/nProt"))) {
                cStat = "222";
                xMotivo = "Rejeicao: Protocolo de Autorizacao de Uso difere do cadastrado";
            } else {
                cStat = "135";
                xMotivo = "Evento registrado e vinculado a NF-e";
                nProt = protocol(chave.substring(0, 2));
                note.cancelProt = nProt;
            }
            results.append("<retEvento versao=\"1.00\"><infEvento>").append(el("tpAmb", tpAmb)).append(el("verAplic", VER_APLIC))
                    .append(el("cOrgao", cOrgao)).append(el("cStat", cStat)).append(el("xMotivo", xMotivo))
                    .append(el("chNFe", chave)).append(el("tpEvento", tpEvento)).append(el("xEvento", "Cancelamento"))
                    .append(el("nSeqEvento", nSeq)).append(el("dhRegEvento", now()))
                    .append(nProt == null ? "" : el("nProt", nProt)).append("</infEvento></retEvento>");
        }
        if (results.length() == 0)
            return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\">" + el("idLote", text(envEvento, "idLote"))
                    + el("verAplic", VER_APLIC) + el("cStat", "225") + el("xMotivo", "Rejeicao: Falha no Schema XML") + "</retEnvEvento>";
        return "<retEnvEvento xmlns=\"" + NFE + "\" versao=\"1.00\">" + el("idLote", text(envEvento, "idLote"))
                + el("tpAmb", tpAmb) + el("verAplic", VER_APLIC) + el("cOrgao", cOrgao) + el("cStat", "128")
                + el("xMotivo", "Lote de Evento Processado") + results + "</retEnvEvento>";
    }

    private static String inutilizacao(Element inut, X509Certificate client) throws Exception {
        Element inf = child(inut, "infInut");
        String cUF = text(inf, "cUF"), ano = text(inf, "ano"), cnpj = text(inf, "CNPJ"), mod = text(inf, "mod");
        String serie = text(inf, "serie");
        long ini = Long.parseLong(text(inf, "nNFIni")), fin = Long.parseLong(text(inf, "nNFFin"));
        String cStat, xMotivo, nProt = null;
        if (!inf.getAttribute("Id").equals("ID" + cUF + ano + cnpj + mod + pad(serie, 3) + pad("" + ini, 9) + pad("" + fin, 9))) {
            cStat = "250";
            xMotivo = "Rejeicao: Id da inutilizacao nao corresponde aos campos informados";
        } else if (!signatureValid(inut)) {
            cStat = "297";
            xMotivo = "Rejeicao: Assinatura difere do calculado";
        } else if (!sameHolder(client, cnpj)) {
            cStat = "213";
            xMotivo = "Rejeicao: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital";
        } else if (ini > fin) {
            cStat = "242";
            xMotivo = "Rejeicao: Numero inicial maior que o numero final";
        } else if (usedBetween(cnpj, mod, serie, ini, fin)) {
            cStat = "241";
            xMotivo = "Rejeicao: Um numero da faixa ja foi utilizado";
        } else if (isVoided(cnpj, mod, serie, ini) || isVoided(cnpj, mod, serie, fin)) {
            cStat = "256";
            xMotivo = "Rejeicao: Uma NF-e da faixa ja esta inutilizada na Base de dados da SEFAZ";
        } else {
            cStat = "102";
            xMotivo = "Inutilizacao de numero homologado";
            nProt = protocol(cUF);
            voided.computeIfAbsent(cnpj + "|" + mod + "|" + Long.parseLong(serie), k -> new ArrayList<>()).add(new long[] {ini, fin});
        }
        return "<retInutNFe xmlns=\"" + NFE + "\" versao=\"4.00\"><infInut>" + el("tpAmb", text(inf, "tpAmb"))
                + el("verAplic", VER_APLIC) + el("cStat", cStat) + el("xMotivo", xMotivo) + el("cUF", cUF) + el("ano", ano)
                + el("CNPJ", cnpj) + el("mod", mod) + el("serie", serie) + el("nNFIni", "" + ini) + el("nNFFin", "" + fin)
                + el("dhRecbto", now()) + (nProt == null ? "" : el("nProt", nProt)) + "</infInut></retInutNFe>";
    }

    private static String cadastro(Element consCad) {
        Element inf = child(consCad, "infCons");
        String uf = text(inf, "UF"), cnpj = text(inf, "CNPJ"), cpf = text(inf, "CPF");
        String[] c = registry.get(cnpj != null ? cnpj : cpf);
        StringBuilder x = new StringBuilder("<retConsCad xmlns=\"" + NFE + "\" versao=\"2.00\"><infCons>").append(el("verAplic", VER_APLIC));
        if (c == null || !c[0].equals(uf)) {
            x.append(cnpj != null ? el("cStat", "259") + el("xMotivo", "Rejeicao: CNPJ da consulta nao cadastrado como contribuinte na UF")
                    : el("cStat", "264") + el("xMotivo", "Rejeicao: CPF da consulta nao cadastrado como contribuinte na UF"));
            x.append(el("UF", uf)).append(cnpj != null ? el("CNPJ", cnpj) : el("CPF", cpf)).append(el("dhCons", now()));
            return x.append("</infCons></retConsCad>").toString();
        }
        // cSit, indCredNFe, indCredCTe and xRegApur hold the same fixed values for every taxpayer
        // here (active, SIMPLES NACIONAL), and dUltSit repeats dIniAtiv, whereas SEFAZ returns
        // each taxpayer's own values.
        x.append(el("cStat", "111")).append(el("xMotivo", "Consulta cadastro com uma ocorrencia")).append(el("UF", uf))
                .append(cnpj != null ? el("CNPJ", cnpj) : el("CPF", cpf)).append(el("dhCons", now())).append(el("cUF", c[10].substring(0, 2)))
                .append("<infCad>").append(el("IE", c[1])).append(cnpj != null ? el("CNPJ", cnpj) : el("CPF", cpf)).append(el("UF", uf)).append(el("cSit", "1"))
                .append(el("indCredNFe", "1")).append(el("indCredCTe", "4")).append(el("xNome", c[2])).append(el("xFant", c[3]))
                .append(el("xRegApur", "SIMPLES NACIONAL")).append(el("CNAE", c[4])).append(el("dIniAtiv", c[5]))
                .append(el("dUltSit", c[5])).append("<ender>").append(el("xLgr", c[6])).append(el("nro", c[7]))
                .append(c[8].isEmpty() ? "" : el("xCpl", c[8])).append(el("xBairro", c[9])).append(el("cMun", c[10]))
                .append(el("xMun", c[11])).append(el("CEP", c[12])).append("</ender></infCad>");
        return x.append("</infCons></retConsCad>").toString();
    }

    /**
     * Validates the enveloped signature inside signed (NFe, evento or inutNFe) on a copy of it taken out of
     * the SOAP envelope, as the document was when it was signed.
     */
    private static boolean signatureValid(Element signed) {
        try {
            StringWriter out = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(signed), new StreamResult(out));
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toString().getBytes("UTF-8")));
            NodeList all = doc.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++)
                if (((Element) all.item(i)).hasAttribute("Id"))
                    ((Element) all.item(i)).setIdAttribute("Id", true);
            NodeList signatures = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
            if (signatures.getLength() == 0)
                return false;
            DOMValidateContext context = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo info, Purpose purpose, AlgorithmMethod method, XMLCryptoContext c) {
                    return new KeySelectorResult() {
                        @Override
                        public Key getKey() {
                            return keyInfoCertificate(signatures.item(0)).getPublicKey();
                        }
                    };
                }
            }, signatures.item(0));
            // NF-e signatures are RSA-SHA1, which the JDK's secure validation refuses.
            context.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context);
        } catch (Exception e) {
            return false;
        }
    }

    private static X509Certificate keyInfoCertificate(Node signature) {
        try {
            NodeList certs = ((Element) signature).getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate");
            byte[] der = Base64.getMimeDecoder().decode(certs.item(0).getTextContent());
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the client certificate's holder (subject "CN=NAME:<doc>,...") has doc's CNPJ base (or is that CPF). */
    private static boolean sameHolder(X509Certificate client, String doc) {
        String name = client.getSubjectX500Principal().getName("RFC2253");
        int colon = name.indexOf(':'), comma = name.indexOf(',');
        if (doc == null || colon < 0 || comma < colon)
            return false;
        String holder = pad(name.substring(colon + 1, comma), 14);
        doc = pad(doc, 14);
        return doc.startsWith("000") ? holder.equals(doc) : holder.substring(0, 8).equals(doc.substring(0, 8));
    }

    private static String numberUsed(String numero) {
        for (Map.Entry<String, Note> e : notes.entrySet()) {
            Note n = e.getValue();
            if ((n.cnpj + "|" + n.mod + "|" + Long.parseLong(n.serie) + "|" + Long.parseLong(n.nNF)).equals(numero))
                return e.getKey();
        }
        return null;
    }

    private static boolean usedBetween(String cnpj, String mod, String serie, long ini, long fin) {
        for (Note n : notes.values())
            if (n.cnpj.equals(cnpj) && n.mod.equals(mod) && Long.parseLong(n.serie) == Long.parseLong(serie)
                    && Long.parseLong(n.nNF) >= ini && Long.parseLong(n.nNF) <= fin)
                return true;
        return false;
    }

    private static boolean isVoided(String cnpj, String mod, String serie, long n) {
        for (long[] range : voided.getOrDefault(cnpj + "|" + mod + "|" + Long.parseLong(serie), new ArrayList<>()))
            if (n >= range[0] && n <= range[1])
                return true;
        return false;
    }

    /** Modulo 11 check digit of an access key's first 43 digits (weights 2..9 from the right). */
    private static char checkDigit(String digits) {
        int sum = 0, weight = 2;
        for (int i = digits.length() - 1; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = weight == 9 ? 2 : weight + 1;
        }
        int dv = 11 - sum % 11;
        return (char) ('0' + (dv >= 10 ? 0 : dv));
    }

    /** 15 digits: 1, the UF code, the year, a sequence. */
    private static String protocol(String cUF) {
        return "1" + cUF + new SimpleDateFormat("yy").format(new Date()) + String.format("%010d", ++sequence);
    }

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return f.format(new Date());
    }

    private static String pad(String s, int n) {
        return s == null ? null : String.format("%" + n + "s", s).replace(' ', '0');
    }

    private static String el(String name, String value) {
        return value == null ? "" : "<" + name + ">" + value + "</" + name + ">";
    }

    private static Element first(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && name.equals(n.getLocalName()))
                list.add((Element) n);
        return list;
    }

    private static Element child(Element parent, String path) {
        Element e = parent;
        for (String name : path.split("/")) {
            List<Element> list = e == null ? new ArrayList<>() : children(e, name);
            e = list.isEmpty() ? null : list.get(0);
        }
        return e;
    }

    private static String text(Element parent, String path) {
        Element e = child(parent, path);
        return e == null ? null : e.getTextContent().trim();
    }
}
