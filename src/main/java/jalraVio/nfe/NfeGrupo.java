/*
 * Builds a tree of nodes in which each node holds a flat, ordered list of entries keyed by
 * slash-separated path strings, and reads and writes entry values by exact key. The top node is
 * built with no parent, and setGrupo fills it with the GRUPO_RAIZ layout. Each child is made
 * through criarGrupo on a parent. Its constructor finds the parent's entry with that key, reads
 * that entry's getClasse() as the layout code, appends itself to the entry's getGrupos() list and
 * then fills its own layout. Value and attribute entries are built with classes that set bit 0x80,
 * while group entries are built from codes 0 to 21; that single bit is what the constructor and
 * atribuirCampo test to tell them apart. Keys inside a child are relative to it, so a lookup on
 * one node never reaches its parent or its children.
 */
package jalraVio.nfe;

import java.util.ArrayList;
import java.util.Objects;

public class NfeGrupo {
    // tipos de campos
    public static final int CLASSE_CAMPO = 0x80;
    /**
     * Evaluates to 0x81, so it still carries the 0x80 bit. Attributes therefore pass the same
     * value test as plain fields and are read and written through obterCampo and atribuirCampo;
     * only the low bit tells the two kinds apart.
     */
    public static final int CLASSE_ATRIBUTO = CLASSE_CAMPO | 0x1;
    // tipos de grupos
    public static final int GRUPO_RAIZ = 0;
    /**
     * Group codes run from 0 to 21 and all stay below 0x80. For example, 21 is 0x15, and 0x15 &
     * 0x80 is 0, so no group code is ever mistaken for a value entry by the bit test in the
     * constructor.
     */
    public static final int GRUPO_DETALHE = 1;
    public static final int GRUPO_NOTAS_REFERENCIADAS = 2;
    public static final int GRUPO_DECL_IMPORTACAO = 3;
    public static final int GRUPO_ADICOES = 4;
    public static final int GRUPO_MEDICAMENTOS = 5;
    public static final int GRUPO_ARMA = 6;
    public static final int GRUPO_VOLUMES = 7;
    public static final int GRUPO_LACRES = 8;
    public static final int GRUPO_DUPLICATAS = 9;
    public static final int GRUPO_PROCS_REFERENCIADOS = 10;
    public static final int GRUPO_DEDUCOES = 11;
    public static final int GRUPO_OBS_FISCO = 12;
    public static final int GRUPO_OBS_CONTRIBUINTE = 13;
    public static final int GRUPO_REBOQUE = 14;
    public static final int GRUPO_FORNECIMENTO_CANA = 15;
    public static final int GRUPO_PAGAMENTO = 16;
    public static final int GRUPO_DETALHE_PAGAMENTO = 17;
    public static final int GRUPO_RASTREABILID_PRODUTO = 18;
    public static final int GRUPO_RESPONSAVEL_TECNICO = 19;
    public static final int GRUPO_AUTORIZACAO_OBTER_XML = 20;
    public static final int GRUPO_INFORMACAO_INTERMEDIADOR_TRANSACAO = 21;
    /**
     * Equals the highest group code, 21. A code above it matches no case in setGrupo and leaves
     * the node with an empty list.
     */
    public static final int GRUPO_MAX = GRUPO_INFORMACAO_INTERMEDIADOR_TRANSACAO;
    // ambientes
    public static final char AMBIENTE_PRODUCAO = '1';
    public static final char AMBIENTE_HOMOLOGACAO = '2';

    /**
     * Assigned only in the constructor and read back only through getParent; it is null for the
     * top-level node.
     */
    private NfeGrupo parent;
    /**
     * Ordered entries of this node. It stays null when the constructor returns early, and
     * obterNfeCampo iterates it directly, so every lookup, read or write on a node needs this list
     * to be non-null.
     */
    protected ArrayList<NfeCampo> campos;

    /**
     * Expects the node to attach to and a key that exists in that node's own list. The key is
     * matched literally, so "det" works on the top-level node but "prod/DI" only works on a node
     * laid out as GRUPO_DETALHE.
     */
    public NfeGrupo(NfeGrupo parent, String path) {
        this.parent = parent;
        // Stays null for a top-level node, which keeps the instanceof test below false so that
        // such a node is never appended to any entry's group list.
        NfeCampo campo = null;
        // tipo starts as GRUPO_RAIZ. A null parent or a null path therefore produces the full root
        // layout, and that node is not registered anywhere.
        int tipo = GRUPO_RAIZ;
        if (parent != null && path != null) {
            // pega o campo correspondente no registro atual
            campo = parent.obterNfeCampo(path);
            // An unknown key ends construction with campos still null and nothing registered.
            // criarGrupo still returns this half-built node rather than null.
            if (campo == null)
                return;
            // Whatever the matched entry's getClasse() returns becomes the layout code. For a
            // group entry this is the code handed to definirGrupo; for a value entry it carries
            // 0x80 and stops at the test below.
            tipo = campo.getClasse();
        }
        // se for campo de valor ou atributo, encerra
        if ((tipo & CLASSE_CAMPO) != 0)
            return;
        // The list must exist before setGrupo runs, because every definir call appends to it;
        // moving this line after setGrupo would make the first append hit null.
        campos = new ArrayList<>();
        // Only group entries collect child nodes. Each criarGrupo call for the same key appends
        // one more node, so repeated occurrences keep the order in which they were created. The
        // child is appended before its own layout is filled in.
        if (campo instanceof NfeCampo.NfeCampoGrupos) {
            ((NfeCampo.NfeCampoGrupos)campo).getGrupos().add(this);
        }
        // vamos setar os campos do registro correspondente.
        setGrupo(tipo);
    }
    // define campos/grupos do tipo informado
    protected void setGrupo(int tipoGrupo) {
        // Each case appends entries in a fixed order, and that order is what getCampos exposes.
        // Because this runs from the constructor, a subclass override executes before the
        // subclass's own field initializers. A code with no case leaves the list empty.
        switch (tipoGrupo) {
            // Top-level layout. Keys such as "emit/enderEmit/UF" are single strings stored flat in
            // this one list rather than nested nodes, so callers must pass them back exactly as
            // written here.
            case GRUPO_RAIZ:
                // Attributes come first in this list. "versao" is the only entry in the whole
                // class created with a non-empty default; every other default is either "" or
                // null.
                definirAtributo(campos, "versao", "4.00");
                definirAtributo(campos, "Id", "");
                // The choice between "" and null as the default is made per key here and handed
                // unchanged to the NfeCampoValor constructor.
                definirCampo(campos, "ide/cUF", "");
                definirCampo(campos, "ide/cNF", "");
                definirCampo(campos, "ide/natOp", "");
                definirCampo(campos, "ide/mod", "");
                definirCampo(campos, "ide/serie", "");
                definirCampo(campos, "ide/nNF", "");
                definirCampo(campos, "ide/dEmi", null);
                definirCampo(campos, "ide/dhEmi", null);
                definirCampo(campos, "ide/dSaiEnt", null);
                definirCampo(campos, "ide/dhSaiEnt", null);
                definirCampo(campos, "ide/hSaiEnt", null);
                definirCampo(campos, "ide/tpNF", "");
                definirCampo(campos, "ide/idDest", null);
                definirCampo(campos, "ide/cMunFG", "");
                // A group entry sits between value entries in the same list. It holds no value:
                // obterCampo returns null for it and atribuirCampo returns false. Its contents
                // live in separate nodes made with criarGrupo("ide/NFref").
                definirGrupo(campos, "ide/NFref", GRUPO_NOTAS_REFERENCIADAS);
                definirCampo(campos, "ide/tpImp", "");
                definirCampo(campos, "ide/tpEmis", "");
                definirCampo(campos, "ide/cDV", "");
                definirCampo(campos, "ide/tpAmb", "");
                definirCampo(campos, "ide/finNFe", "");
                definirCampo(campos, "ide/indFinal", null);
                definirCampo(campos, "ide/indPres", null);
                definirCampo(campos, "ide/indIntermed", null);
                definirCampo(campos, "ide/procEmi", "");
                definirCampo(campos, "ide/verProc", "");
                definirCampo(campos, "ide/dhCont", null);
                definirCampo(campos, "ide/xJust", null);
                // "emit/CNPJ", "dest/CNPJ" and "avulsa/CNPJ" are distinct keys. The prefix is part
                // of the literal string, so the same last segment under different prefixes never
                // collides.
                definirCampo(campos, "emit/CNPJ", null);
                definirCampo(campos, "emit/CPF", null);
                definirCampo(campos, "emit/xNome", "");
                definirCampo(campos, "emit/xFant", null);
                definirCampo(campos, "emit/enderEmit/xLgr", "");
                definirCampo(campos, "emit/enderEmit/nro", "");
                definirCampo(campos, "emit/enderEmit/xCpl", null);
                definirCampo(campos, "emit/enderEmit/xBairro", "");
                definirCampo(campos, "emit/enderEmit/cMun", "");
                definirCampo(campos, "emit/enderEmit/xMun", "");
                definirCampo(campos, "emit/enderEmit/UF", "");
                definirCampo(campos, "emit/enderEmit/CEP", null);
                definirCampo(campos, "emit/enderEmit/cPais", null);
                definirCampo(campos, "emit/enderEmit/xPais", null);
                definirCampo(campos, "emit/enderEmit/fone", null);
                definirCampo(campos, "emit/IE", "");
                definirCampo(campos, "emit/IEST", null);
                definirCampo(campos, "emit/IM", null);
                definirCampo(campos, "emit/CNAE", null);
                definirCampo(campos, "emit/CRT", "");
                definirCampo(campos, "avulsa/CNPJ", null);
                definirCampo(campos, "avulsa/xOrgao", null);
                definirCampo(campos, "avulsa/matr", null);
                definirCampo(campos, "avulsa/xAgente", null);
                definirCampo(campos, "avulsa/fone", null);
                definirCampo(campos, "avulsa/UF", null);
                definirCampo(campos, "avulsa/nDAR", null);
                definirCampo(campos, "avulsa/dEmi", null);
                definirCampo(campos, "avulsa/vDAR", null);
                definirCampo(campos, "avulsa/repEmi", null);
                definirCampo(campos, "avulsa/dPag", null);
                definirCampo(campos, "dest/CNPJ", null);
                definirCampo(campos, "dest/CPF", null);
                definirCampo(campos, "dest/idEstrangeiro", null);
                definirCampo(campos, "dest/xNome", null);
                definirCampo(campos, "dest/enderDest/xLgr", null);
                definirCampo(campos, "dest/enderDest/nro", null);
                definirCampo(campos, "dest/enderDest/xCpl", null);
                definirCampo(campos, "dest/enderDest/xBairro", null);
                definirCampo(campos, "dest/enderDest/cMun", null);
                definirCampo(campos, "dest/enderDest/xMun", null);
                definirCampo(campos, "dest/enderDest/UF", null);
                definirCampo(campos, "dest/enderDest/CEP", null);
                definirCampo(campos, "dest/enderDest/cPais", null);
                definirCampo(campos, "dest/enderDest/xPais", null);
                definirCampo(campos, "dest/enderDest/fone", null);
                definirCampo(campos, "dest/indIEDest", null);
                definirCampo(campos, "dest/IE", null);
                definirCampo(campos, "dest/ISUF", null);
                definirCampo(campos, "dest/email", null);
                definirCampo(campos, "retirada/CNPJ", null);
                definirCampo(campos, "retirada/CPF", null);
                definirCampo(campos, "retirada/xLgr", null);
                definirCampo(campos, "retirada/nro", null);
                definirCampo(campos, "retirada/xCpl", null);
                definirCampo(campos, "retirada/xBairro", null);
                definirCampo(campos, "retirada/cMun", null);
                definirCampo(campos, "retirada/xMun", null);
                definirCampo(campos, "retirada/UF", null);
                definirCampo(campos, "entrega/CNPJ", null);
                definirCampo(campos, "entrega/CPF", null);
                definirCampo(campos, "entrega/xLgr", null);
                definirCampo(campos, "entrega/nro", null);
                definirCampo(campos, "entrega/xCpl", null);
                definirCampo(campos, "entrega/xBairro", null);
                definirCampo(campos, "entrega/cMun", null);
                definirCampo(campos, "entrega/xMun", null);
                definirCampo(campos, "entrega/UF", null);
                // "autXML" and "det" are group keys. Each occurrence is a separate child node, and
                // keys such as "prod/cProd" are looked up on that child, never on this node.
                definirGrupo(campos, "autXML", GRUPO_AUTORIZACAO_OBTER_XML);
                definirGrupo(campos, "det", GRUPO_DETALHE);
                // These keys are plain values on this node. Nothing in this class derives them
                // from the "det" children, so they hold only what a caller sets through
                // atribuirCampo.
                definirCampo(campos, "total/ICMSTot/vBC", null);
                definirCampo(campos, "total/ICMSTot/vICMS", null);
                definirCampo(campos, "total/ICMSTot/vICMSDeson", null);
                definirCampo(campos, "total/ICMSTot/vFCP", null);
                definirCampo(campos, "total/ICMSTot/vBCST", null);
                definirCampo(campos, "total/ICMSTot/vST", null);
                definirCampo(campos, "total/ICMSTot/vFCPST", null);
                definirCampo(campos, "total/ICMSTot/vFCPSTRet", null);
                definirCampo(campos, "total/ICMSTot/vProd", null);
                definirCampo(campos, "total/ICMSTot/vFrete", null);
                definirCampo(campos, "total/ICMSTot/vSeg", null);
                definirCampo(campos, "total/ICMSTot/vDesc", null);
                definirCampo(campos, "total/ICMSTot/vII", null);
                definirCampo(campos, "total/ICMSTot/vIPI", null);
                definirCampo(campos, "total/ICMSTot/vIPIDevol", null);
                definirCampo(campos, "total/ICMSTot/vPIS", null);
                definirCampo(campos, "total/ICMSTot/vCOFINS", null);
                definirCampo(campos, "total/ICMSTot/vOutro", null);
                definirCampo(campos, "total/ICMSTot/vNF", null);
                definirCampo(campos, "total/ISSQNtot/vServ", null);
                definirCampo(campos, "total/ISSQNtot/vBC", null);
                definirCampo(campos, "total/ISSQNtot/vISS", null);
                definirCampo(campos, "total/ISSQNtot/vPIS", null);
                definirCampo(campos, "total/ISSQNtot/vCOFINS", null);
                definirCampo(campos, "total/ISSQNtot/dCompet", null);
                definirCampo(campos, "total/retTrib/vRetPIS", null);
                definirCampo(campos, "total/retTrib/vRetCOFINS", null);
                definirCampo(campos, "total/retTrib/vRetCSLL", null);
                definirCampo(campos, "total/retTrib/vBCIRRF", null);
                definirCampo(campos, "total/retTrib/vIRRF", null);
                definirCampo(campos, "total/retTrib/vBCRetPrev", null);
                definirCampo(campos, "total/retTrib/vRetPrev", null);
                definirCampo(campos, "transp/modFrete", null);
                definirCampo(campos, "transp/transporta/CNPJ", null);
                definirCampo(campos, "transp/transporta/CPF", null);
                definirCampo(campos, "transp/transporta/xNome", null);
                definirCampo(campos, "transp/transporta/IE", null);
                definirCampo(campos, "transp/transporta/xEnder", null);
                definirCampo(campos, "transp/transporta/xMun", null);
                definirCampo(campos, "transp/transporta/UF", null);
                definirCampo(campos, "transp/retTransp/vServ", null);
                definirCampo(campos, "transp/retTransp/vBCRet", null);
                definirCampo(campos, "transp/retTransp/pICMSRet", null);
                definirCampo(campos, "transp/retTransp/vICMSRet", null);
                definirCampo(campos, "transp/retTransp/CFOP", null);
                definirCampo(campos, "transp/retTransp/cMunFG", null);
                definirCampo(campos, "transp/veicTransp/placa", null);
                definirCampo(campos, "transp/veicTransp/UF", null);
                definirCampo(campos, "transp/veicTransp/RNTC", null);
                // Group and value keys can share a prefix. "transp/reboque" and "transp/vol" are
                // groups, while "transp/vagao" and "transp/balsa" between them are value entries.
                definirGrupo(campos, "transp/reboque", GRUPO_REBOQUE);
                definirCampo(campos, "transp/vagao", null);
                definirCampo(campos, "transp/balsa", null);
                definirGrupo(campos, "transp/vol", GRUPO_VOLUMES);
                definirCampo(campos, "cobr/fat/nFat", null);
                definirCampo(campos, "cobr/fat/vOrig", null);
                definirCampo(campos, "cobr/fat/vDesc", null);
                definirCampo(campos, "cobr/fat/vLiq", null);
                definirGrupo(campos, "cobr/dup", GRUPO_DUPLICATAS);
                // "detPag" is declared here and again inside the GRUPO_PAGAMENTO layout.
                // criarGrupo("detPag") on this node attaches to this entry; the copy inside "pag"
                // is reached only by calling criarGrupo on a "pag" child.
                definirGrupo(campos, "detPag", GRUPO_DETALHE_PAGAMENTO);
                definirGrupo(campos, "pag", GRUPO_PAGAMENTO);
                definirGrupo(campos, "infIntermed", GRUPO_INFORMACAO_INTERMEDIADOR_TRANSACAO);
                definirGrupo(campos, "rastro", GRUPO_RASTREABILID_PRODUTO);
                // The "infAdic/" value keys and the "infAdic/" group keys below are separate
                // entries found by exact match, so their position in the list does not affect
                // lookup, only the order getCampos returns.
                definirCampo(campos, "infAdic/infAdFisco", null);
                definirCampo(campos, "infAdic/infCpl", null);
                definirGrupo(campos, "infRespTec", GRUPO_RESPONSAVEL_TECNICO);
                definirGrupo(campos, "infAdic/obsCont", GRUPO_OBS_CONTRIBUINTE);
                definirGrupo(campos, "infAdic/obsFisco", GRUPO_OBS_FISCO);
                definirGrupo(campos, "infAdic/procRef", GRUPO_PROCS_REFERENCIADOS);
                definirCampo(campos, "exporta/UFEmbarq", null);
                definirCampo(campos, "exporta/xLocEmbarq", null);
                definirCampo(campos, "compra/xNEmp", null);
                definirCampo(campos, "compra/xPed", null);
                definirCampo(campos, "compra/xCont", null);
                definirCampo(campos, "cana/safra", null);
                definirCampo(campos, "cana/ref", null);
                // "cana/forDia" and "cana/deduc" are interleaved with value keys. Only the entry
                // order in the list keeps that placement; the child nodes themselves are stored in
                // each entry's group list.
                definirGrupo(campos, "cana/forDia", GRUPO_FORNECIMENTO_CANA);
                definirCampo(campos, "cana/qTotMes", null);
                definirCampo(campos, "cana/qTotAnt", null);
                definirCampo(campos, "cana/qTotGer", null);
                definirGrupo(campos, "cana/deduc", GRUPO_DEDUCOES);
                definirCampo(campos, "cana/vFor", null);
                definirCampo(campos, "cana/vTotDed", null);
                definirCampo(campos, "cana/vLiqFor", null);
                break;
            // Layout for every child created from a "det" entry. Each such child gets its own copy
            // of all these keys.
            case GRUPO_DETALHE:
                // The only attribute in this layout, with a null default. "nItem" is read and
                // written like any value key.
                definirAtributo(campos, "nItem", null);
                definirCampo(campos, "prod/cProd", null);
                // "prod/cEAN" and "prod/cEANTrib" are the only keys in this layout with an ""
                // default; every other key here gets null.
                definirCampo(campos, "prod/cEAN", "");
                definirCampo(campos, "prod/xProd", null);
                definirCampo(campos, "prod/NCM", null);
                definirCampo(campos, "prod/CEST", null);
                definirCampo(campos, "prod/EXTIPI", null);
                definirCampo(campos, "prod/CFOP", null);
                definirCampo(campos, "prod/uCom", null);
                definirCampo(campos, "prod/qCom", null);
                definirCampo(campos, "prod/vUnCom", null);
                definirCampo(campos, "prod/vProd", null);
                definirCampo(campos, "prod/cEANTrib", "");
                definirCampo(campos, "prod/uTrib", null);
                definirCampo(campos, "prod/qTrib", null);
                definirCampo(campos, "prod/vUnTrib", null);
                definirCampo(campos, "prod/vFrete", null);
                definirCampo(campos, "prod/vSeg", null);
                definirCampo(campos, "prod/vDesc", null);
                definirCampo(campos, "prod/vOutro", null);
                definirCampo(campos, "prod/indTot", null);
                definirCampo(campos, "prod/indEscala", null);
                definirCampo(campos, "prod/CNPJFab", null);
                definirCampo(campos, "prod/cBenef", null);
                // Nested group. The child built from "prod/DI" gets GRUPO_DECL_IMPORTACAO, whose
                // own layout declares "adi". Reaching GRUPO_ADICOES therefore takes three
                // criarGrupo steps from the top: "det", then "prod/DI", then "adi".
                definirGrupo(campos, "prod/DI", GRUPO_DECL_IMPORTACAO);
                definirCampo(campos, "prod/xPed", null);
                definirCampo(campos, "prod/nItemPed", null);
                definirCampo(campos, "prod/veicProd/tpOp", null);
                definirCampo(campos, "prod/veicProd/chassi", null);
                definirCampo(campos, "prod/veicProd/cCor", null);
                definirCampo(campos, "prod/veicProd/xCor", null);
                definirCampo(campos, "prod/veicProd/pot", null);
                definirCampo(campos, "prod/veicProd/cilin", null);
                definirCampo(campos, "prod/veicProd/pesoL", null);
                definirCampo(campos, "prod/veicProd/pesoB", null);
                definirCampo(campos, "prod/veicProd/nSerie", null);
                definirCampo(campos, "prod/veicProd/tpComb", null);
                definirCampo(campos, "prod/veicProd/nMotor", null);
                definirCampo(campos, "prod/veicProd/CMT", null);
                definirCampo(campos, "prod/veicProd/dist", null);
                definirCampo(campos, "prod/veicProd/anoMod", null);
                definirCampo(campos, "prod/veicProd/anoFab", null);
                definirCampo(campos, "prod/veicProd/tpPint", null);
                definirCampo(campos, "prod/veicProd/tpVeic", null);
                definirCampo(campos, "prod/veicProd/espVeic", null);
                definirCampo(campos, "prod/veicProd/VIN", null);
                definirCampo(campos, "prod/veicProd/condVeic", null);
                definirCampo(campos, "prod/veicProd/cMod", null);
                definirCampo(campos, "prod/veicProd/cCorDENATRAN", null);
                definirCampo(campos, "prod/veicProd/lota", null);
                definirCampo(campos, "prod/veicProd/tpRest", null);
                // Two more nested groups inside the item. They are created from this item node,
                // not from the top-level node.
                definirGrupo(campos, "prod/med", GRUPO_MEDICAMENTOS);
                definirGrupo(campos, "prod/arma", GRUPO_ARMA);
                definirCampo(campos, "prod/comb/cProdANP", null);
                definirCampo(campos, "prod/comb/CODIF", null);
                definirCampo(campos, "prod/comb/qTemp", null);
                definirCampo(campos, "prod/comb/UFCons", null);
                definirCampo(campos, "prod/comb/descANP", null);
                definirCampo(campos, "prod/comb/pGLP", null);
                definirCampo(campos, "prod/comb/pGNn", null);
                definirCampo(campos, "prod/comb/pGNi", null);
                definirCampo(campos, "prod/comb/vPart", null);
                definirCampo(campos, "prod/comb/CIDE/qBCProd", null);
                definirCampo(campos, "prod/comb/CIDE/vAliqProd", null);
                definirCampo(campos, "prod/comb/CIDE/vCIDE", null);
                // Each variant has its own prefix: "imposto/ICMS/ICMS00/vBC" and
                // "imposto/ICMS/ICMS20/vBC" are distinct keys. All variants coexist in one node,
                // and nothing in this class limits how many of them are filled.
                definirCampo(campos, "imposto/ICMS/ICMS00/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS00/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vBCFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vBCFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/pFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS10/vFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/pRedBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/vBCFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS20/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/vBCFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS30/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS40/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS40/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS40/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS40/motDesICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/pRedBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/vBCFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS51/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/vBCSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/pST", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/vICMSSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/vBCFCPSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/pFCPSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMS60/vFCPSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pRedBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vBCFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vBCFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/pFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS70/vFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pRedBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vBCFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vFCP", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vBCFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/pFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMS90/vFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/pRedBC", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/pBCOp", null);
                definirCampo(campos, "imposto/ICMS/ICMSPart/UFST", null);
                definirCampo(campos, "imposto/ICMS/ICMSST/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSST/CST", null);
                definirCampo(campos, "imposto/ICMS/ICMSST/vBCSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSST/vICMSSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSST/vBCSTDest", null);
                definirCampo(campos, "imposto/ICMS/ICMSST/vICMSSTDest", null);
                // The same pattern applies to the CSOSN-based variants: each one repeats "orig"
                // under its own prefix, so setting one variant's key never touches another's.
                definirCampo(campos, "imposto/ICMS/ICMSSN101/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN101/CSOSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN101/pCredSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN101/vCredICMSSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN102/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN102/CSOSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/CSOSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/pCredSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/vCredICMSSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/vBCFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/pFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN201/vFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/CSOSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/vBCFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/pFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN202/vFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/CSOSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/vBCSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/pST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/vICMSSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/vBCFCPSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/pFCPSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN500/vFCPSTRet", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/orig", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/CSOSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/modBC", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vBC", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pRedBC", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vICMS", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/modBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pMVAST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pRedBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vBCST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vICMSST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pCredSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vCredICMSSN", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vBCFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/pFCPST", null);
                definirCampo(campos, "imposto/ICMS/ICMSSN900/vFCPST", null);
                // Subgroups such as "IPITrib" and "IPINT" are flat keys in this list, not child
                // nodes, so both can hold values at the same time.
                definirCampo(campos, "imposto/IPI/clEnq", null);
                definirCampo(campos, "imposto/IPI/CNPJProd", null);
                definirCampo(campos, "imposto/IPI/cSelo", null);
                definirCampo(campos, "imposto/IPI/qSelo", null);
                definirCampo(campos, "imposto/IPI/cEnq", null);
                definirCampo(campos, "imposto/IPI/IPITrib/CST", null);
                definirCampo(campos, "imposto/IPI/IPITrib/vBC", null);
                definirCampo(campos, "imposto/IPI/IPITrib/pIPI", null);
                definirCampo(campos, "imposto/IPI/IPITrib/qUnid", null);
                definirCampo(campos, "imposto/IPI/IPITrib/vUnid", null);
                definirCampo(campos, "imposto/IPI/IPITrib/vIPI", null);
                definirCampo(campos, "imposto/IPI/IPINT/CST", null);
                definirCampo(campos, "imposto/II/vBC", null);
                definirCampo(campos, "imposto/II/vDespAdu", null);
                definirCampo(campos, "imposto/II/vII", null);
                definirCampo(campos, "imposto/II/vIOF", null);
                definirCampo(campos, "imposto/ISSQN/vBC", null);
                definirCampo(campos, "imposto/ISSQN/vAliq", null);
                definirCampo(campos, "imposto/ISSQN/vISSQN", null);
                definirCampo(campos, "imposto/ISSQN/cMunFG", null);
                definirCampo(campos, "imposto/ISSQN/cListServ", null);
                definirCampo(campos, "imposto/ISSQN/cSitTrib", null);
                definirCampo(campos, "imposto/ISSQN/indISS", null);
                definirCampo(campos, "imposto/ISSQN/indIncentivo", null);
                // PIS and COFINS alternatives follow the same scheme: one prefix per alternative,
                // all present in every item node.
                definirCampo(campos, "imposto/PIS/PISAliq/CST", null);
                definirCampo(campos, "imposto/PIS/PISAliq/vBC", null);
                definirCampo(campos, "imposto/PIS/PISAliq/pPIS", null);
                definirCampo(campos, "imposto/PIS/PISAliq/vPIS", null);
                definirCampo(campos, "imposto/PIS/PISQtde/CST", null);
                definirCampo(campos, "imposto/PIS/PISQtde/qBCProd", null);
                definirCampo(campos, "imposto/PIS/PISQtde/vAliqProd", null);
                definirCampo(campos, "imposto/PIS/PISQtde/vPIS", null);
                definirCampo(campos, "imposto/PIS/PISNT/CST", null);
                definirCampo(campos, "imposto/PIS/PISOutr/CST", null);
                definirCampo(campos, "imposto/PIS/PISOutr/vBC", null);
                definirCampo(campos, "imposto/PIS/PISOutr/pPIS", null);
                definirCampo(campos, "imposto/PIS/PISOutr/qBCProd", null);
                definirCampo(campos, "imposto/PIS/PISOutr/vAliqProd", null);
                definirCampo(campos, "imposto/PIS/PISOutr/vPIS", null);
                definirCampo(campos, "imposto/PISST/vBC", null);
                definirCampo(campos, "imposto/PISST/pPIS", null);
                definirCampo(campos, "imposto/PISST/qBCProd", null);
                definirCampo(campos, "imposto/PISST/vAliqProd", null);
                definirCampo(campos, "imposto/PISST/vPIS", null);
                definirCampo(campos, "imposto/COFINS/COFINSAliq/CST", null);
                definirCampo(campos, "imposto/COFINS/COFINSAliq/vBC", null);
                definirCampo(campos, "imposto/COFINS/COFINSAliq/pCOFINS", null);
                definirCampo(campos, "imposto/COFINS/COFINSAliq/vCOFINS", null);
                definirCampo(campos, "imposto/COFINS/COFINSQtde/CST", null);
                definirCampo(campos, "imposto/COFINS/COFINSQtde/qBCProd", null);
                definirCampo(campos, "imposto/COFINS/COFINSQtde/vAliqProd", null);
                definirCampo(campos, "imposto/COFINS/COFINSQtde/vCOFINS", null);
                definirCampo(campos, "imposto/COFINS/COFINSNT/CST", null);
                definirCampo(campos, "imposto/COFINS/COFINSOutr/CST", null);
                definirCampo(campos, "imposto/COFINS/COFINSOutr/vBC", null);
                definirCampo(campos, "imposto/COFINS/COFINSOutr/pCOFINS", null);
                definirCampo(campos, "imposto/COFINS/COFINSOutr/qBCProd", null);
                definirCampo(campos, "imposto/COFINS/COFINSOutr/vAliqProd", null);
                definirCampo(campos, "imposto/COFINS/COFINSOutr/vCOFINS", null);
                definirCampo(campos, "imposto/COFINSST/vBC", null);
                definirCampo(campos, "imposto/COFINSST/pCOFINS", null);
                definirCampo(campos, "imposto/COFINSST/qBCProd", null);
                definirCampo(campos, "imposto/COFINSST/vAliqProd", null);
                definirCampo(campos, "imposto/COFINSST/vCOFINS", null);
                // Last key of the item layout. It has no prefix, so it is looked up as the bare
                // string.
                definirCampo(campos, "infAdProd", null);
                break;
            // Keys in child layouts are relative to the child. For example, a reference node is
            // queried with "refNF/cUF", never with "ide/NFref/refNF/cUF".
            case GRUPO_NOTAS_REFERENCIADAS:
                definirCampo(campos, "refNFe", null);
                definirCampo(campos, "refNF/cUF", null);
                definirCampo(campos, "refNF/AAMM", null);
                definirCampo(campos, "refNF/CNPJ", null);
                definirCampo(campos, "refNF/mod", null);
                definirCampo(campos, "refNF/serie", null);
                definirCampo(campos, "refNF/nNF", null);
                definirCampo(campos, "refNFP/cUF", null);
                definirCampo(campos, "refNFP/AAMM", null);
                definirCampo(campos, "refNFP/CNPJ", null);
                definirCampo(campos, "refNFP/CPF", null);
                definirCampo(campos, "refNFP/IE", null);
                definirCampo(campos, "refNFP/mod", null);
                definirCampo(campos, "refNFP/serie", null);
                definirCampo(campos, "refNFP/nNF", null);
                definirCampo(campos, "refCTe", null);
                definirCampo(campos, "refECF/mod", null);
                definirCampo(campos, "refECF/nECF", null);
                definirCampo(campos, "refECF/nCOO", null);
                break;
            case GRUPO_DECL_IMPORTACAO:
                definirCampo(campos, "nDI", null);
                definirCampo(campos, "dDI", null);
                definirCampo(campos, "xLocDesemb", null);
                definirCampo(campos, "UFDesemb", null);
                definirCampo(campos, "dDesemb", null);
                definirCampo(campos, "cExportador", null);
                // Declares the nested group that holds the GRUPO_ADICOES children of this node.
                definirGrupo(campos, "adi", GRUPO_ADICOES);
                break;
            case GRUPO_ADICOES:
                definirCampo(campos, "nAdicao", null);
                definirCampo(campos, "nSeqAdic", null);
                definirCampo(campos, "cFabricante", null);
                definirCampo(campos, "vDescDI", null);
                break;
            case GRUPO_MEDICAMENTOS:
                definirCampo(campos, "vPMC", null);
                definirCampo(campos, "cProdANVISA", null);
                break;
            case GRUPO_ARMA:
                definirCampo(campos, "tpArma", null);
                definirCampo(campos, "nSerie", null);
                definirCampo(campos, "nCano", null);
                definirCampo(campos, "descr", null);
                break;
            // Layout for children of "transp/vol". Its "lacres" entry adds one more level, so
            // lacre nodes hang off individual volume nodes.
            case GRUPO_VOLUMES:
                definirCampo(campos, "qVol", null);
                definirCampo(campos, "esp", null);
                definirCampo(campos, "marca", null);
                definirCampo(campos, "nVol", null);
                definirCampo(campos, "pesoL", null);
                definirCampo(campos, "pesoB", null);
                definirGrupo(campos, "lacres", GRUPO_LACRES);
                break;
            case GRUPO_LACRES:
                definirCampo(campos, "nLacre", null);
                break;
            // Layout for children of "cobr/dup"; each child holds one set of these three keys.
            case GRUPO_DUPLICATAS:
                definirCampo(campos, "nDup", null);
                definirCampo(campos, "dVenc", null);
                definirCampo(campos, "vDup", null);
                break;
            case GRUPO_PROCS_REFERENCIADOS:
                definirCampo(campos, "nProc", null);
                definirCampo(campos, "indProc", null);
                break;
            case GRUPO_DEDUCOES:
                definirCampo(campos, "xDed", null);
                definirCampo(campos, "vDed", null);
                break;
            // GRUPO_OBS_FISCO and GRUPO_OBS_CONTRIBUINTE build identical layouts: an "xCampo"
            // attribute followed by "xTexto". The two differ only in which top-level key creates
            // them.
            case GRUPO_OBS_FISCO:
                definirAtributo(campos, "xCampo", null);
                definirCampo(campos, "xTexto", null);
                break;
            case GRUPO_OBS_CONTRIBUINTE:
                definirAtributo(campos, "xCampo", null);
                definirCampo(campos, "xTexto", null);
                break;
            case GRUPO_REBOQUE:
                definirCampo(campos, "placa", null);
                definirCampo(campos, "UF", null);
                definirCampo(campos, "RNTC", null);
                break;
            case GRUPO_FORNECIMENTO_CANA:
                definirCampo(campos, "dia", null);
                definirCampo(campos, "qtde", null);
                break;
            // The "card/" keys are flat values inside each payment-detail node, not a further
            // child group.
            case GRUPO_DETALHE_PAGAMENTO:
                definirCampo(campos, "tPag", null);
                definirCampo(campos, "vPag", null);
                definirCampo(campos, "card/tpIntegra", null);
                definirCampo(campos, "card/CNPJ", null);
                definirCampo(campos, "card/tBand", null);
                definirCampo(campos, "card/cAut", null);
                break;
            // This layout holds its own nested "detPag" group, so payment-detail nodes can hang
            // either from a "pag" node or directly from the top-level node's "detPag" entry.
            case GRUPO_PAGAMENTO:
                definirGrupo(campos, "detPag", GRUPO_DETALHE_PAGAMENTO);
                definirCampo(campos, "vTroco", null);
                break;
            case GRUPO_RASTREABILID_PRODUTO:
                definirCampo(campos, "nLote", null);
                definirCampo(campos, "qLote", null);
                definirCampo(campos, "dFab", null);
                definirCampo(campos, "dVal", null);
                break;
            case GRUPO_RESPONSAVEL_TECNICO:
                definirCampo(campos, "CNPJ", null);
                definirCampo(campos, "xContato", null);
                definirCampo(campos, "email", null);
                definirCampo(campos, "fone", null);
                definirCampo(campos, "idCSRT", null);
                definirCampo(campos, "hashCSRT", null);
                break;
            case GRUPO_AUTORIZACAO_OBTER_XML:
                definirCampo(campos, "CNPJ", null);
                definirCampo(campos, "CPF", null);
                break;
            // Last case. There is no default branch, so codes outside 0 to 21 fall through
            // silently with an empty list.
            case GRUPO_INFORMACAO_INTERMEDIADOR_TRANSACAO:
                definirCampo(campos, "CNPJ", null);
                definirCampo(campos, "idCadIntTran", null);
                break;
        }
    }

    /**
     * Always returns a new node. If the path is missing or names a value entry, that node has a
     * null list and is not attached, so callers check getCampos() for null rather than the result
     * itself.
     */
    public NfeGrupo criarGrupo(String path) {
        return new NfeGrupo(this, path);
    }
    // definição de campos e grupos do registro
    protected void definirCampo(ArrayList<NfeCampo> campos, String path, String default_value) {
        // Adds a value entry with class 0x80. The list comes in as an argument, and every call in
        // setGrupo passes this node's own campos.
        campos.add(new NfeCampo.NfeCampoValor(CLASSE_CAMPO, path, default_value));
    }

    protected void definirAtributo(ArrayList<NfeCampo> campos, String path, String default_value) {
        // Same as definirCampo but with class 0x81, which still passes every 0x80 test in this
        // class.
        campos.add(new NfeCampo.NfeCampoValor(CLASSE_ATRIBUTO, path, default_value));
    }

    protected void definirGrupo(ArrayList<NfeCampo> campos, String path, int tipo_grupo) {
        // The group code goes to NfeCampoGrupos. The constructor later reads getClasse() of this
        // entry to choose the layout for each child created from it.
        campos.add(new NfeCampo.NfeCampoGrupos(tipo_grupo, path));
    }
    // métodos para obtenção de campos e grupos
    public NfeGrupo getParent() {
        return parent;
    }

    public ArrayList<NfeCampo> getCampos() {
        // Returns the field itself, not a copy, so changes made by a caller alter this node's
        // entries and later lookups. It is null for nodes whose constructor stopped early.
        return campos;
    }
    // métodos de manipulação de conteúdo
    public boolean atribuirCampo(String path, String value) {
        // A null path throws NullPointerException with this message before any lookup. A null
        // value is allowed and passed through to the entry unchanged.
        Objects.requireNonNull(path, "Empty path parameter");
        // Passes this node, so the lookup runs in this node's own list even though the private
        // overload names its parameter parent.
        return atribuirCampo(this, path, value);
    }

    /**
     * The parameter named parent shadows the field. It is simply the node whose list is searched,
     * and the public overload always passes this.
     */
    private boolean atribuirCampo(NfeGrupo parent, String path, String value) {
        NfeCampo field = parent.obterNfeCampo(path);
        // Accepts both fields and attributes, since both carry bit 0x80. For a group entry such as
        // "cobr/dup", built from code 9, 9 & 0x80 is 0, so nothing is written. The cast relies on
        // bit-0x80 entries being NfeCampoValor, which holds for everything definirCampo and
        // definirAtributo add.
        if (field != null && (field.getClasse() & CLASSE_CAMPO) != 0) {
            ((NfeCampo.NfeCampoValor) field).setValor(value);
            return true;
        }
        // Also returned for a key that does not exist, so a misspelled path shows up only as a
        // false result, never as an exception.
        return false;
    }

    public String obterCampo(String path) {
        Objects.requireNonNull(path, "Empty path parameter");
        NfeCampo field = this.obterNfeCampo(path);
        // Uses an instanceof test rather than the class bit. It returns null for missing keys and
        // group entries alike, and a caller cannot tell either case apart from a value entry whose
        // value is null.
        if (field != null && field instanceof NfeCampo.NfeCampoValor)
            return ((NfeCampo.NfeCampoValor)field).getValor();
        return null;
    }

    /**
     * Linear scan that returns the first entry whose path equals the argument, compared
     * case-sensitively. Cost grows with the list, which is longest on the top-level and item
     * nodes.
     */
    private NfeCampo obterNfeCampo(String path) {
        for (NfeCampo field: this.getCampos()) {
            // Entries with a null path are skipped instead of being compared, so a null key is
            // never matched here.
            if (field.getPath() != null && field.getPath().equals(path)) {
                return field;
            }
        }
        return null;
    }
}
