// Stand-in for the SAT CF-e device the app reaches over USB (tanca.libsat.JavaUSB, com.ixbefen.sat.comunica.CanalUSB):
// a Linux-USB serial gadget (vendor 0x0525) that reads each command framed as "|CC|session|args" + '|' + ETX on its
// bulk OUT endpoint and answers it as a SAT does, from what it was sent, on its bulk IN endpoint: the pipe-separated
// reply, then a lone ETX. It keeps a SAT's state: activation code, taxpayer, AC signature, CF-e numbering, last sale.
package standin;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class SatDevice {
    private static final byte ETX = 0x03;
    private static final String NUMERO_SERIE = "900000001";
    /** A development unit: its CF-e are issued in the test environment. */
    private static final String TP_AMB = "2";
    private static final String VERSAO = "0.08";
    private static final String VERSAO_SB = "010000";

    private final KeyPair chaves;
    private final SecureRandom random = new SecureRandom();
    private final ByteArrayOutputStream entrada = new ByteArrayOutputStream();
    private final LinkedList<byte[]> saida = new LinkedList<>();

    private String codigoAtivacao, cnpj, cUF;
    private String cnpjSoftwareHouse, signAC;
    private int numeroCFe;
    /** infCFe of the last sale, until it is cancelled. */
    private Element ultimaVenda;
    private String ultimoCFe = "", dhUltimoCFe = "";

    public SatDevice() {
        try {
            KeyPairGenerator gerador = KeyPairGenerator.getInstance("RSA");
            gerador.initialize(2048);
            chaves = gerador.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device as Android lists it: a CDC-ACM serial gadget whose second interface holds the bulk pair. */
    public UsbDevice usbDevice(String nome) {
        UsbInterface controle = new UsbInterface(0, 0, "CDC Abstract Control Model", UsbConstants.USB_CLASS_COMM, 2, 1);
        controle.setEndpoints(new Parcelable[] {new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 9)});
        UsbInterface dados = new UsbInterface(1, 0, "CDC ACM Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        dados.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuracao = new UsbConfiguration(1, "SAT", 0xC0, 50);
        configuracao.setInterfaces(new Parcelable[] {controle, dados});
        return new UsbDevice.Builder(nome, 0x0525, 0xA4A7, UsbConstants.USB_CLASS_COMM, 0, 0, "SAT", "SAT CF-e", "1.00",
                new UsbConfiguration[] {configuracao}, NUMERO_SERIE, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pacote) {
                        return NUMERO_SERIE;
                    }
                });
    }

    /** Bulk OUT: bytes from the host. When they complete a frame ('|' and ETX), its command is answered. */
    public synchronized int recebe(byte[] dados, int inicio, int tamanho) {
        entrada.write(dados, inicio, tamanho);
        byte[] b = entrada.toByteArray();
        if (b.length >= 2 && b[b.length - 1] == ETX && b[b.length - 2] == '|') {
            entrada.reset();
            saida.add(responde(new String(b, 0, b.length - 2, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            saida.add(new byte[] {ETX});
        }
        return tamanho;
    }

    /** Bulk IN: the pending reply, as much as fits, then a lone ETX; -1 (a timeout) when nothing is pending. */
    public synchronized int envia(byte[] buffer, int inicio, int tamanho) {
        byte[] b = saida.poll();
        if (b == null)
            return -1;
        int n = Math.min(tamanho, b.length);
        System.arraycopy(b, 0, buffer, inicio, n);
        if (n < b.length)
            saida.addFirst(Arrays.copyOfRange(b, n, b.length));
        return n;
    }

    /** Answers one command, "|CC|session|args", with the SAT's reply "session|EEEEE|...". */
    public synchronized String responde(String comando) {
        String[] c = comando.split("\\|", -1);
        String sessao = c[2];
        switch (c[1]) {
            case "01":
                // Activation here needs no certificate from SEFAZ: the subcommand in c[3] is
                // ignored, and only the 14-digit form of the taxpayer's CNPJ is checked before the
                // unit counts as activated.
                return ativar(sessao, c[4], c[5], c[6].trim());
            case "03":
                return venda(sessao, c[3], comando.split("\\|", 5)[4]);
            case "04":
                return cancela(sessao, c[3], c[4], comando.split("\\|", 6)[5]);
            case "05":
                return sessao + "|08000|SAT em operação||";
            case "07":
                if (!c[3].equals(codigoAtivacao))
                    return sessao + "|10001|Código de ativação inválido||";
                // NSERIE, then the LAN, battery and memory fields (none on this USB unit), DH_ATUAL, VER_SB,
                // VER_LAYOUT, ULTIMO_CF-E-SAT, LISTA_INICIAL, LISTA_FINAL, DH_CFe, DH_ULTIMA, CERT_EMISSAO,
                // CERT_VENCIMENTO and ESTADO_OPERACAO (0, unblocked).
                return String.join("|", sessao, "10000", "Resposta com Sucesso", "", "", NUMERO_SERIE,
                        "", "", "", "", "", "", "", "", "", "", "", data("yyyyMMddHHmmss", new Date()), VERSAO_SB, VERSAO,
                        ultimoCFe, "", "", dhUltimoCFe, "", "", "", "0");
            case "10":
                if (!c[3].equals(codigoAtivacao))
                    return sessao + "|13001|Código de ativação inválido||";
                // The AC signature is stored as sent, without being checked against the software
                // house and taxpayer CNPJs, as a real SAT does when it associates the signature.
                cnpjSoftwareHouse = c[4].substring(0, 14);
                signAC = c[5];
                return sessao + "|13000|Assinatura do AC Registrada||";
            case "14":
                if (!c[3].equals(codigoAtivacao))
                    return sessao + "|17001|Código de ativação inválido||";
                // This unit is never blocked, so unblocking always gets the already-unblocked
                // reply, whereas a real SAT can be blocked and is then unblocked by this command.
                return sessao + "|17005|SAT já desbloqueado||";
            case "15":
                if (!c[3].equals(codigoAtivacao))
                    return sessao + "|18001|Código de ativação inválido||";
                // The option in c[4] and the confirmation in c[6] are ignored: the new code is
                // taken as sent, whereas a real SAT requires the confirmation to match the new
                // code.
                codigoAtivacao = c[5];
                return sessao + "|18000|Código de ativação alterado com sucesso||";
            default:
                // The commands the app does not send are not implemented; each reply code is its command's plus 3.
                return sessao + "|" + String.format("%02d099", Integer.parseInt(c[1]) + 3) + "|Erro desconhecido||";
        }
    }

    private String ativar(String sessao, String codigo, String cnpjContribuinte, String uf) {
        if (codigoAtivacao != null)
            return sessao + "|04003|SAT já ativado||";
        if (!cnpjContribuinte.matches("[0-9]{14}"))
            return sessao + "|04002|SEFAZ não reconhece este SAT (CNPJ inválido)||";
        codigoAtivacao = codigo;
        cnpj = cnpjContribuinte;
        cUF = uf;
        return sessao + "|04000|Ativado corretamente||";
    }

    private String venda(String sessao, String codigo, String xml) {
        if (codigoAtivacao == null)
            return sessao + "|06002|0000|SAT ainda não ativado||";
        if (!codigoAtivacao.equals(codigo))
            return sessao + "|06001|0000|Código de ativação inválido||";
        if (signAC == null)
            return sessao + "|06003|0000|SAT não vinculado ao AC||";
        // Beyond the activation, AC and ide checks, the sale XML is not validated against the CF-e
        // layout as a real SAT does; any document with infCFe/ide is issued.
        Document d = documento(xml);
        Element inf = d == null ? null : filho(d.getDocumentElement(), "infCFe");
        Element ide = filho(inf, "ide");
        if (ide == null)
            return sessao + "|06010|0000|Erro de validação do conteúdo||";
        if (!cnpjSoftwareHouse.equals(texto(ide, "CNPJ")) || !signAC.equals(texto(ide, "signAC")))
            return sessao + "|06004|0000|Vinculação do AC não confere||";

        // Item and note values, as the SAT computes them from quantities, prices and rates.
        BigDecimal vProdT = BigDecimal.ZERO, vDescT = BigDecimal.ZERO, vOutroT = BigDecimal.ZERO, vCFe = BigDecimal.ZERO;
        BigDecimal vICMS = BigDecimal.ZERO, vPIS = BigDecimal.ZERO, vCOFINS = BigDecimal.ZERO, vLei = BigDecimal.ZERO;
        for (Element det : filhos(inf, "det")) {
            Element prod = filho(det, "prod"), imposto = filho(det, "imposto");
            BigDecimal vProd = valor(prod, "qCom").multiply(valor(prod, "vUnCom")).setScale(2, RoundingMode.HALF_EVEN);
            BigDecimal vItem = vProd.subtract(valor(prod, "vDesc")).add(valor(prod, "vOutro"));
            prod.insertBefore(elemento(d, "vProd", vProd), filho(prod, "indRegra"));
            prod.appendChild(elemento(d, "vItem", vItem));
            vProdT = vProdT.add(vProd);
            vDescT = vDescT.add(valor(prod, "vDesc"));
            vOutroT = vOutroT.add(valor(prod, "vOutro"));
            vCFe = vCFe.add(vItem);
            if (imposto != null) {
                vICMS = vICMS.add(tributo(d, imposto, "ICMS", vItem));
                vPIS = vPIS.add(tributo(d, imposto, "PIS", vItem));
                vCOFINS = vCOFINS.add(tributo(d, imposto, "COFINS", vItem));
                vLei = vLei.add(valor(imposto, "vItem12741"));
            }
        }
        Element total = filho(inf, "total");
        if (total == null)
            total = (Element) inf.insertBefore(d.createElement("total"), filho(inf, "pgto"));
        Element icmsTot = (Element) total.insertBefore(d.createElement("ICMSTot"), total.getFirstChild());
        for (Object[] v : new Object[][] {{"vICMS", vICMS}, {"vProd", vProdT}, {"vDesc", vDescT}, {"vPIS", vPIS},
                {"vCOFINS", vCOFINS}, {"vPISST", BigDecimal.ZERO}, {"vCOFINSST", BigDecimal.ZERO}, {"vOutro", vOutroT}})
            icmsTot.appendChild(elemento(d, (String) v[0], (BigDecimal) v[1]));
        total.insertBefore(elemento(d, "vCFe", vCFe), icmsTot.getNextSibling());
        if (vLei.signum() > 0)
            total.appendChild(elemento(d, "vCFeLei12741", vLei));
        Element pgto = filho(inf, "pgto");
        if (pgto != null) {
            BigDecimal pago = BigDecimal.ZERO;
            for (Element mp : filhos(pgto, "MP"))
                pago = pago.add(valor(mp, "vMP"));
            pgto.appendChild(elemento(d, "vTroco", pago.subtract(vCFe).max(BigDecimal.ZERO)));
        }

        Date agora = new Date();
        String resposta = emite(d, inf, ide, agora, vCFe.setScale(2, RoundingMode.HALF_EVEN).toPlainString(), documento(filho(inf, "dest")));
        ultimaVenda = inf;
        return sessao + "|06000|0000|Emitido com sucesso + conteúdo notas" + resposta;
    }

    private String cancela(String sessao, String codigo, String chave, String xml) {
        if (!codigo.equals(codigoAtivacao))
            return sessao + "|07001|0000|Código de ativação inválido||";
        // Only the last sale can be cancelled, and with no time limit, unlike a real SAT, which
        // cancels the last CF-e only within 30 minutes of its issue.
        if (ultimaVenda == null || !chave.equals(ultimaVenda.getAttribute("Id")))
            return sessao + "|07002|0000|Cupom inválido||";
        Document d = documento(xml);
        Element inf = d == null ? null : filho(d.getDocumentElement(), "infCFe");
        Element ide = filho(inf, "ide");
        if (ide == null || !chave.equals(inf.getAttribute("chCanc")))
            return sessao + "|07007|0000|Erro de validação do conteúdo||";

        // The cancelling CF-e carries the sale's date and time, issuer, buyer and total.
        Element venda = ultimaVenda, ideVenda = filho(venda, "ide");
        inf.insertBefore(elemento(d, "dEmi", texto(ideVenda, "dEmi")), ide);
        inf.insertBefore(elemento(d, "hEmi", texto(ideVenda, "hEmi")), ide);
        for (String nome : new String[] {"emit", "dest"})
            troca(inf, (Element) d.importNode(filho(venda, nome), true));
        String vCFe = texto(filho(venda, "total"), "vCFe");
        Element total = d.createElement("total");
        total.appendChild(elemento(d, "vCFe", vCFe));
        troca(inf, total);

        String resposta = emite(d, inf, ide, new Date(), vCFe, documento(filho(venda, "dest")));
        ultimaVenda = null;
        return sessao + "|07000|0000|Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado" + resposta;
    }

    /**
     * Numbers the CF-e, gives it its key and ide, signs it and returns the reply's fields after the message:
     * cod, mensagemSEFAZ, the CF-e in Base64, timeStamp, chaveConsulta, valorTotalCFe, CPFCNPJValue and
     * assinaturaQRCODE.
     */
    private String emite(Document d, Element inf, Element enviado, Date agora, String vCFe, String documento) {
        String dEmi = data("yyyyMMdd", agora), hEmi = data("HHmmss", agora);
        String chave = chave(dEmi, String.format("%06d", ++numeroCFe), String.format("%06d", random.nextInt(1000000)));
        String qrCode = assina(chave + dEmi + hEmi + vCFe + documento);

        Element ide = d.createElement("ide");
        String[][] campos = {{"cUF", chave.substring(0, 2)}, {"cNF", chave.substring(37, 43)}, {"mod", "59"},
                {"nserieSAT", NUMERO_SERIE}, {"nCFe", chave.substring(31, 37)}, {"dEmi", dEmi}, {"hEmi", hEmi},
                {"cDV", chave.substring(43)}, {"tpAmb", TP_AMB}, {"CNPJ", texto(enviado, "CNPJ")},
                {"signAC", texto(enviado, "signAC")}, {"assinaturaQRCODE", qrCode},
                {"numeroCaixa", texto(enviado, "numeroCaixa")}};
        for (String[] campo : campos)
            ide.appendChild(elemento(d, campo[0], campo[1]));
        inf.replaceChild(ide, enviado);
        inf.setAttribute("Id", "CFe" + chave);
        inf.setAttribute("versao", VERSAO);
        if (!inf.hasAttribute("chCanc"))
            inf.setAttribute("versaoSB", VERSAO_SB);

        // Enveloped signature of infCFe; both texts are already canonical (sorted attributes, no
        // empty-element tags, SignedInfo with its inherited namespace).
        StringBuilder infCFe = new StringBuilder();
        xml(inf, infCFe);
        String signedInfo = "<SignedInfo><CanonicalizationMethod Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\">"
                + "</CanonicalizationMethod><SignatureMethod Algorithm=\"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256\">"
                + "</SignatureMethod><Reference URI=\"#CFe" + chave + "\"><Transforms>"
                + "<Transform Algorithm=\"http://www.w3.org/2000/09/xmldsig#enveloped-signature\"></Transform>"
                + "<Transform Algorithm=\"http://www.w3.org/TR/2001/REC-xml-c14n-20010315\"></Transform></Transforms>"
                + "<DigestMethod Algorithm=\"http://www.w3.org/2001/04/xmlenc#sha256\"></DigestMethod><DigestValue>"
                + base64(sha256(infCFe.toString())) + "</DigestValue></Reference></SignedInfo>";
        String dsig = "http://www.w3.org/2000/09/xmldsig#";
        // The CF-e is signed with the RSA key generated in the constructor, and its Signature has
        // no KeyInfo with a certificate, unlike a real SAT's, which carries its ICP-Brasil
        // certificate.
        String cfe = "<" + d.getDocumentElement().getNodeName() + ">" + infCFe + "<Signature xmlns=\"" + dsig + "\">"
                + signedInfo + "<SignatureValue>"
                + assina(signedInfo.replaceFirst("<SignedInfo>", "<SignedInfo xmlns=\"" + dsig + "\">"))
                + "</SignatureValue></Signature></" + d.getDocumentElement().getNodeName() + ">";

        ultimoCFe = "CFe" + chave;
        dhUltimoCFe = dEmi + hEmi;
        return "|||" + base64(cfe.getBytes(StandardCharsets.UTF_8)) + "|" + dEmi + hEmi + "|CFe" + chave + "|" + vCFe
                + "|" + documento + "|" + qrCode;
    }

    /** cUF, AAMM, CNPJ, model 59, SAT serial, nCFe, cNF and the mod-11 check digit. */
    private String chave(String dEmi, String nCFe, String cNF) {
        String chave = cUF + dEmi.substring(2, 6) + cnpj + "59" + NUMERO_SERIE + nCFe + cNF;
        int soma = 0, peso = 2;
        for (int i = chave.length() - 1; i >= 0; i--) {
            soma += (chave.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int dv = 11 - soma % 11;
        return chave + (dv >= 10 ? 0 : dv);
    }

    /** Adds v<tax> from p<tax> to imposto/<tax>/<group> (ICMS on vItem, as a percentage; PIS and COFINS on vBC). */
    private static BigDecimal tributo(Document d, Element imposto, String tributo, BigDecimal vItem) {
        Element t = filho(imposto, tributo);
        Element g = t == null ? null : primeiro(t);
        if (g == null || filho(g, "v" + tributo) != null)
            return g == null ? BigDecimal.ZERO : valor(g, "v" + tributo);
        if (filho(g, "p" + tributo) == null)
            return BigDecimal.ZERO;
        BigDecimal base = tributo.equals("ICMS") ? vItem.movePointLeft(2) : valor(g, "vBC");
        BigDecimal v = base.multiply(valor(g, "p" + tributo)).setScale(2, RoundingMode.HALF_EVEN);
        g.appendChild(elemento(d, "v" + tributo, v));
        return v;
    }

    private static String documento(Element dest) {
        String cnpj = texto(dest, "CNPJ");
        return cnpj.isEmpty() ? texto(dest, "CPF") : cnpj;
    }

    private static Document documento(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    private static void troca(Element pai, Element novo) {
        Element velho = filho(pai, novo.getNodeName());
        if (velho == null)
            pai.appendChild(novo);
        else
            pai.replaceChild(novo, velho);
    }

    private static Element primeiro(Element pai) {
        for (Node n = pai.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }

    private static List<Element> filhos(Element pai, String nome) {
        List<Element> filhos = new ArrayList<>();
        for (Node n = pai == null ? null : pai.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(nome))
                filhos.add((Element) n);
        return filhos;
    }

    private static Element filho(Element pai, String nome) {
        List<Element> filhos = filhos(pai, nome);
        return filhos.isEmpty() ? null : filhos.get(0);
    }

    private static String texto(Element pai, String nome) {
        Element e = filho(pai, nome);
        return e == null ? "" : e.getTextContent().trim();
    }

    private static BigDecimal valor(Element pai, String nome) {
        String t = texto(pai, nome);
        return t.isEmpty() ? BigDecimal.ZERO : new BigDecimal(t);
    }

    private static Element elemento(Document d, String nome, Object valor) {
        Element e = d.createElement(nome);
        e.setTextContent(valor instanceof BigDecimal ? ((BigDecimal) valor).setScale(2, RoundingMode.HALF_EVEN).toPlainString() : (String) valor);
        return e;
    }

    private static void xml(Node n, StringBuilder s) {
        if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
            s.append(n.getNodeValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        } else if (n.getNodeType() == Node.ELEMENT_NODE) {
            s.append('<').append(n.getNodeName());
            Map<String, String> atributos = new TreeMap<>();
            NamedNodeMap a = n.getAttributes();
            for (int i = 0; i < a.getLength(); i++)
                atributos.put(a.item(i).getNodeName(), a.item(i).getNodeValue());
            for (Map.Entry<String, String> e : atributos.entrySet())
                s.append(' ').append(e.getKey()).append("=\"")
                        .append(e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            s.append('>');
            for (Node f = n.getFirstChild(); f != null; f = f.getNextSibling())
                xml(f, s);
            s.append("</").append(n.getNodeName()).append('>');
        }
    }

    private String assina(String texto) {
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initSign(chaves.getPrivate());
            s.update(texto.getBytes(StandardCharsets.UTF_8));
            return base64(s.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(String texto) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(texto.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private static String data(String formato, Date data) {
        return new SimpleDateFormat(formato).format(data);
    }
}
