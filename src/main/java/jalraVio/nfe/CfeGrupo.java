/*
 * Declares the element layout for electronic fiscal-note groups. An integer group code selects a
 * case in setGrupo. Each case passes slash-separated field paths, attribute names and nested group
 * codes into the inherited campos collection, using definirCampo, definirAtributo and
 * definirGrupo. Root code 0 lists the top-level paths and hands each repeatable section to
 * definirGrupo with its own code: "det" takes code 1, which nests "prod/DI" with code 3, which
 * nests "adi" with code 4. criarGrupo builds every child as another instance of this class, with
 * the current instance as parent, so children share this override of setGrupo. Apart from
 * constants the class keeps no state of its own; every definition lands in campos, which comes
 * from the superclass.
 */
package jalraVio.nfe;

/**
 * Subclass of NfeGrupo that adds no instance fields. It supplies the per-code layout through
 * setGrupo and makes child groups of this same type through criarGrupo.
 */
public class CfeGrupo  extends NfeGrupo 
{
    /**
     * The environment codes are chars, not ints. Comparing them with an int or a String needs
     * care: '1' widens to the int 49, not to 1.
     */
    public final static char AMBIENTE_PRODUCAO = '1';
    /**
     * Differs from AMBIENTE_PRODUCAO only in its character; '2' widens to the int 50.
     */
    public final static char AMBIENTE_HOMOLOGACAO = '2';
    
    /**
     * Códigos identificadores dos grupos da nota fiscal eletrônica.
     */
    public final static int GRUPO_RAIZ = 0;
    /**
     * Per-item group. The root case registers it under "det", and its case lists the prod and
     * imposto paths plus infAdProd.
     */
    public final static int GRUPO_DETALHE = 1;
    /**
     * Its case lists the refNFe, refNF, refNFP, refCTe and refECF paths.
     */
    public final static int GRUPO_NOTAS_REFERENCIADAS = 2;
    /**
     * The per-item case registers it under "prod/DI", so it sits two levels below the root: root
     * (0) -> det (1) -> prod/DI (3).
     */
    public final static int GRUPO_DECL_IMPORTACAO = 3;
    /**
     * The import-declaration case registers it under "adi". This gives the deepest chain in the
     * class: root (0) -> det (1) -> prod/DI (3) -> adi (4).
     */
    public final static int GRUPO_ADICOES = 4;
    /**
     * The per-item case registers it under "prod/med"; its case lists vPMC and cProdANVISA.
     */
    public final static int GRUPO_MEDICAMENTOS = 5;
    /**
     * The per-item case registers it under "prod/arma", with four plain fields.
     */
    public final static int GRUPO_ARMA = 6;
    /**
     * The root registers it under "transp/vol", and its case nests the seal group under "lacres".
     */
    public final static int GRUPO_VOLUMES = 7;
    /**
     * In this class it is reached only from the volumes group, under "lacres". Its case registers
     * the single field nLacre.
     */
    public final static int GRUPO_LACRES = 8;
    /**
     * The root registers it under "cobr/dup", next to the plain cobr/fat fields.
     */
    public final static int GRUPO_DUPLICATAS = 9;
    /**
     * The root registers it under "infAdic/procRef".
     */
    public final static int GRUPO_PROCS_REFERENCIADOS = 10;
    /**
     * The root registers it under "cana/deduc".
     */
    public final static int GRUPO_DEDUCOES = 11;
    /**
     * The root registers it under "infAdic/obsFisco". Its case has the same shape as code 13: an
     * xCampo attribute plus an xTexto field.
     */
    public final static int GRUPO_OBS_FISCO = 12;
    /**
     * The root registers it under "infAdic/obsCont".
     */
    public final static int GRUPO_OBS_CONTRIBUINTE = 13;
    /**
     * The root registers it under "transp/reboque".
     */
    public final static int GRUPO_REBOQUE = 14;
    /**
     * The root registers it under "cana/forDia".
     */
    public final static int GRUPO_FORNECIMENTO_CANA = 15;
    /**
     * The root registers it under "pgto/MP"; its case lists cMP, vMP and vTroco.
     */
    public final static int GRUPO_PAGAMENTO = 16;
    public final static int GRUPO_DETALHE_PAGAMENTO = 17;
    /**
     * Its case registers four paths, each starting with "rastro/".
     */
    public final static int GRUPO_RASTREABILID_PRODUTO = 18;
    /**
     * Holds the same value, 18, as GRUPO_RASTREABILID_PRODUTO, the highest group code declared
     * here. Because of that it cannot also be a case label in setGrupo: two labels with value 18
     * in one switch would not compile.
     */
    public final static int GRUPO_MAX = 18;
    /**
     * 128 and 129 lie well above GRUPO_MAX, so neither equals any group code from 0 to 18.
     */
    public final static int CLASSE_CAMPO = 128;
    /**
     * Differs from CLASSE_CAMPO by one, so the two class codes stay distinct from each other as
     * well as from the group codes.
     */
    public final static int CLASSE_ATRIBUTO = 129;

    /**
     * Hands the parent group and element name straight to NfeGrupo. No check is made on either
     * argument here.
     */
    public CfeGrupo(NfeGrupo grupoPai, String elemento) {
        super(grupoPai, elemento);
    }
    
    /**
     * Fills this.campos with the definitions for the given group code. Each case only registers
     * and returns nothing, so every effect falls on the inherited campos. Case labels must be
     * compile-time constants, which holds because every GRUPO_ code is a static final int with a
     * literal value; turning one into a computed value would stop this switch from compiling.
     */
    @Override
    protected void setGrupo(int grupo) 
    {
        // The switch has no default branch. A code with no matching case, such as -1 or 19, passes
        // through without registering anything and without raising an error.
        switch (grupo) 
        {
            // Root code 0 lists the document's top-level paths in one pass, each relative to the
            // root element. For example, "emit/enderEmit/xLgr" puts xLgr two levels below emit.
            // Repeatable sections are not written as plain paths; they go to definirGrupo with
            // their own code.
            case GRUPO_RAIZ:
                // This is the only attribute of the root. Like the ide paths after it, it is
                // registered with an empty string rather than null as the value argument.
                definirAtributo(this.campos, "versaoDadosEnt", "");
                // The four ide paths pass "" as their value, while most paths in the file pass
                // null. What that difference means is settled inside definirCampo, not here.
                definirCampo(this.campos, "ide/CNPJ", "");
                definirCampo(this.campos, "ide/signAC", "");             
                definirCampo(this.campos, "ide/numeroCaixa", "");
                
                // Identificação Emitente
                definirCampo(this.campos, "emit/CNPJ", null);
                // Both emit/CNPJ and emit/CPF are registered, and nothing in this class chooses
                // between them.
                definirCampo(this.campos, "emit/CPF", null);
                
                definirCampo(this.campos, "emit/xNome", null);
                definirCampo(this.campos, "emit/xFant", null);
                definirCampo(this.campos, "emit/enderEmit/xLgr", null);
                definirCampo(this.campos, "emit/enderEmit/nro", null);
                definirCampo(this.campos, "emit/enderEmit/xCpl", null);
                definirCampo(this.campos, "emit/enderEmit/xBairro", null);
                definirCampo(this.campos, "emit/enderEmit/cMun", null);
                definirCampo(this.campos, "emit/enderEmit/xMun", null);
                definirCampo(this.campos, "emit/enderEmit/UF", null);
                definirCampo(this.campos, "emit/enderEmit/CEP", null);
                definirCampo(this.campos, "emit/enderEmit/cPais", null);
                definirCampo(this.campos, "emit/enderEmit/xPais", null);                
                definirCampo(this.campos, "emit/enderEmit/fone", null);
                // emit/IE is the only emit path passed "" instead of null.
                definirCampo(this.campos, "emit/IE", "");
                definirCampo(this.campos, "emit/IEST", null);
                definirCampo(this.campos, "emit/IM", null);
                definirCampo(this.campos, "emit/CNAE", null);
                definirCampo(this.campos, "emit/CRT", null);
                definirCampo(this.campos, "emit/cRegTribISSQN", null);
                definirCampo(this.campos, "emit/indRatISSQN", null);

                
                // Fisco que emitiu o DAR
                definirCampo(this.campos, "avulsa/CNPJ", null);
                // Each avulsa path sits one level below avulsa, whereas emit puts its address
                // fields one level deeper, under enderEmit.
                definirCampo(this.campos, "avulsa/xOrgao", null);
                definirCampo(this.campos, "avulsa/matr", null);
                definirCampo(this.campos, "avulsa/xAgente", null);
                definirCampo(this.campos, "avulsa/fone", null);
                definirCampo(this.campos, "avulsa/UF", null);
                definirCampo(this.campos, "avulsa/nDAR", null);
                definirCampo(this.campos, "avulsa/dEmi", null);
                definirCampo(this.campos, "avulsa/vDAR", null);
                definirCampo(this.campos, "avulsa/repEmi", null);
                definirCampo(this.campos, "avulsa/dPag", null);
                
                // Identificacao destinatario
                definirCampo(this.campos, "dest", "");
                // The bare "dest" path was registered with "" just before these children, which
                // take null. "total" below follows the same pattern.
                definirCampo(this.campos, "dest/CNPJ", null);
                definirCampo(this.campos, "dest/CPF", null);
                definirCampo(this.campos, "dest/idEstrangeiro", null);
                definirCampo(this.campos, "dest/xNome", null);
                definirCampo(this.campos, "dest/enderDest/xLgr", null);
                definirCampo(this.campos, "dest/enderDest/nro", null);
                definirCampo(this.campos, "dest/enderDest/xCpl", null);
                definirCampo(this.campos, "dest/enderDest/xBairro", null);
                definirCampo(this.campos, "dest/enderDest/cMun", null);
                definirCampo(this.campos, "dest/enderDest/xMun", null);
                definirCampo(this.campos, "dest/enderDest/UF", null);
                definirCampo(this.campos, "dest/enderDest/CEP", null);
                definirCampo(this.campos, "dest/enderDest/cPais", null);
                definirCampo(this.campos, "dest/enderDest/xPais", null);                
                definirCampo(this.campos, "dest/enderDest/fone", null);
                definirCampo(this.campos, "dest/indIEDest", null);
                definirCampo(this.campos, "dest/IE", null);
                definirCampo(this.campos, "dest/ISUF", null);
                definirCampo(this.campos, "dest/email", null);
                
                // Local de retirada dos produtos da nota fiscal
                definirCampo(this.campos, "retirada/CNPJ", null);
                // retirada and entrega use the same child names as the dest address, but with no
                // address element in between: "retirada/xLgr" sits directly under retirada, while
                // dest uses "dest/enderDest/xLgr".
                definirCampo(this.campos, "retirada/CPF", null);
                definirCampo(this.campos, "retirada/xLgr", null);
                definirCampo(this.campos, "retirada/nro", null);
                definirCampo(this.campos, "retirada/xCpl", null);
                definirCampo(this.campos, "retirada/xBairro", null);
                definirCampo(this.campos, "retirada/cMun", null);
                definirCampo(this.campos, "retirada/xMun", null);
                definirCampo(this.campos, "retirada/UF", null);
                
                // Local de entrega dos produtos da nota fiscal
                definirCampo(this.campos, "entrega/CNPJ", null);
                // Mirrors the retirada block, path for path, under entrega.
                definirCampo(this.campos, "entrega/CPF", null);
                definirCampo(this.campos, "entrega/xLgr", null);
                definirCampo(this.campos, "entrega/nro", null);
                definirCampo(this.campos, "entrega/xCpl", null);
                definirCampo(this.campos, "entrega/xBairro", null);
                definirCampo(this.campos, "entrega/cMun", null);
                definirCampo(this.campos, "entrega/xMun", null);
                definirCampo(this.campos, "entrega/UF", null);
                
                // Itens da nota fiscal
                definirGrupo(this.campos, "det", GRUPO_DETALHE);
                
                // Totais dos itens da nota fiscal
                definirCampo(this.campos, "total", "");
                // ICMSTot, ISSQNtot and retTrib are sibling elements under total. vBC, vPIS and
                // vCOFINS appear under both ICMSTot and ISSQNtot, and only the middle segment of
                // the path tells them apart.
                definirCampo(this.campos, "total/ICMSTot/vBC", null);
                definirCampo(this.campos, "total/ICMSTot/vICMS", null);
                definirCampo(this.campos, "total/ICMSTot/vICMSDeson", null);
                definirCampo(this.campos, "total/ICMSTot/vFCP", null);                
                definirCampo(this.campos, "total/ICMSTot/vBCST", null);
                definirCampo(this.campos, "total/ICMSTot/vST", null);
                definirCampo(this.campos, "total/ICMSTot/vFCPST", null);
                definirCampo(this.campos, "total/ICMSTot/vFCPSTRet", null);
                definirCampo(this.campos, "total/ICMSTot/vProd", null);
                definirCampo(this.campos, "total/ICMSTot/vFrete", null);
                definirCampo(this.campos, "total/ICMSTot/vSeg", null);
                definirCampo(this.campos, "total/ICMSTot/vDesc", null);
                definirCampo(this.campos, "total/ICMSTot/vII", null);
                definirCampo(this.campos, "total/ICMSTot/vIPI", null);
                definirCampo(this.campos, "total/ICMSTot/vIPIDevol", null);
                definirCampo(this.campos, "total/ICMSTot/vPIS", null);
                definirCampo(this.campos, "total/ICMSTot/vCOFINS", null);
                definirCampo(this.campos, "total/ICMSTot/vOutro", null);
                definirCampo(this.campos, "total/ICMSTot/vNF", null);
                definirCampo(this.campos, "total/ISSQNtot/vServ", null);
                definirCampo(this.campos, "total/ISSQNtot/vBC", null);
                definirCampo(this.campos, "total/ISSQNtot/vISS", null);
                definirCampo(this.campos, "total/ISSQNtot/vPIS", null);    
                definirCampo(this.campos, "total/ISSQNtot/vCOFINS", null);
                definirCampo(this.campos, "total/retTrib/vRetPIS", null);
                definirCampo(this.campos, "total/retTrib/vRetCOFINS", null);
                definirCampo(this.campos, "total/retTrib/vRetCSLL", null);
                definirCampo(this.campos, "total/retTrib/vBCIRRF", null);
                definirCampo(this.campos, "total/retTrib/vIRRF", null);
                definirCampo(this.campos, "total/retTrib/vBCRetPrev", null);
                definirCampo(this.campos, "total/retTrib/vRetPrev", null);

                // Transport data mixes single paths with two repeatable parts: trailers under
                // "transp/reboque" (code 14) and volumes under "transp/vol" (code 7). The volumes
                // part nests seals one level further down.
                definirCampo(this.campos, "transp/modFrete", null);
                definirCampo(this.campos, "transp/transporta/CNPJ", null);
                definirCampo(this.campos, "transp/transporta/CPF", null);
                definirCampo(this.campos, "transp/transporta/xNome", null);
                definirCampo(this.campos, "transp/transporta/IE", null);
                definirCampo(this.campos, "transp/transporta/xEnder", null);
                definirCampo(this.campos, "transp/transporta/xMun", null);
                definirCampo(this.campos, "transp/transporta/UF", null);
                
                // retTransp and veicTransp are single blocks of plain fields, unlike reboque just
                // after, which is a group.
                definirCampo(this.campos, "transp/retTransp/vServ", null);
                definirCampo(this.campos, "transp/retTransp/vBCRet", null);
                definirCampo(this.campos, "transp/retTransp/pICMSRet", null);
                definirCampo(this.campos, "transp/retTransp/vICMSRet", null);
                definirCampo(this.campos, "transp/retTransp/CFOP", null);
                definirCampo(this.campos, "transp/retTransp/cMunFG", null);
                
                definirCampo(this.campos, "transp/veicTransp/placa", null);
                definirCampo(this.campos, "transp/veicTransp/UF", null);
                definirCampo(this.campos, "transp/veicTransp/RNTC", null);
                
                // The trailer's placa, UF and RNTC come from the code 14 case rather than from
                // paths here. vagao and balsa remain plain single fields.
                definirGrupo(this.campos, "transp/reboque", GRUPO_REBOQUE);
                definirCampo(this.campos, "transp/vagao", null);
                definirCampo(this.campos, "transp/balsa", null);
                definirGrupo(this.campos, "transp/vol", GRUPO_VOLUMES);
                
             
                // The invoice fields under cobr/fat are single values. The installments under
                // cobr/dup go to group code 9, with nDup, dVenc and vDup.
                definirCampo(this.campos, "cobr/fat/nFat", null);             
                definirCampo(this.campos, "cobr/fat/vOrig", null);
                definirCampo(this.campos, "cobr/fat/vDesc", null);
                definirCampo(this.campos, "cobr/fat/vLiq", null);
                definirGrupo(this.campos, "cobr/dup", GRUPO_DUPLICATAS);
                
                // Payment entries under pgto/MP use code 16.
                definirGrupo(this.campos, "pgto/MP", GRUPO_PAGAMENTO);
                
                definirCampo(this.campos, "infAdic/infAdFisco", null);
                definirCampo(this.campos, "infAdic/infCpl", null);
                // There are three repeatable parts under infAdic. obsCont (code 13) and obsFisco
                // (code 12) share the same layout; procRef (code 10) holds nProc and indProc.
                definirGrupo(this.campos, "infAdic/obsCont", GRUPO_OBS_CONTRIBUINTE);
                definirGrupo(this.campos, "infAdic/obsFisco", GRUPO_OBS_FISCO);
                definirGrupo(this.campos, "infAdic/procRef", GRUPO_PROCS_REFERENCIADOS);
  
                // exporta and compra are short blocks of plain fields directly under the root.
                definirCampo(this.campos, "exporta/UFEmbarq", null);
                definirCampo(this.campos, "exporta/xLocEmbarq", null);                
               
                definirCampo(this.campos, "compra/xNEmp", null);
                definirCampo(this.campos, "compra/xPed", null);
                definirCampo(this.campos, "compra/xCont", null);
                
                // The cana block interleaves plain fields with two groups: forDia (code 15, with
                // dia and qtde) and deduc (code 11, with xDed and vDed).
                definirCampo(this.campos, "cana/safra", null);
                definirCampo(this.campos, "cana/ref", null);                
                definirGrupo(this.campos, "cana/forDia", GRUPO_FORNECIMENTO_CANA);
                definirCampo(this.campos, "cana/qTotMes", null);
                definirCampo(this.campos, "cana/qTotAnt", null);
                definirCampo(this.campos, "cana/qTotGer", null);                
                definirGrupo(this.campos, "cana/deduc", GRUPO_DEDUCOES);
                definirCampo(this.campos, "cana/vFor", null);
                definirCampo(this.campos, "cana/vTotDed", null);
                definirCampo(this.campos, "cana/vLiqFor", null);
                definirCampo(this.campos, "infAdic/infCpl", null);
                
                // Without this break, the root case would fall through into code 1 and register
                // every per-item path on the root as well.
                break;
 
            // Code 1 describes one item. Its paths carry no "det/" prefix, because the root
            // already registers this group under "det".
            case GRUPO_DETALHE:           
                // nItem is the item's only attribute and is registered with null, unlike the
                // root's versaoDadosEnt, which passes "".
                definirAtributo(this.campos, "nItem", null);
                
                // Product identification, quantity and value fields, all one level below prod.
                definirCampo(this.campos, "prod/cProd", null);
                definirCampo(this.campos, "prod/cEAN", null);
                definirCampo(this.campos, "prod/xProd", null);
                definirCampo(this.campos, "prod/NCM", null);
                definirCampo(this.campos, "prod/CEST", null);
                
                definirCampo(this.campos, "prod/EXTIPI", null);
                definirCampo(this.campos, "prod/CFOP", null);
                
                definirCampo(this.campos, "prod/uCom", null);
                definirCampo(this.campos, "prod/qCom", null);
                definirCampo(this.campos, "prod/vUnCom", null);
                definirCampo(this.campos, "prod/vProd", null);
                definirCampo(this.campos, "prod/cEANTrib", null);
                definirCampo(this.campos, "prod/uTrib", null);
                definirCampo(this.campos, "prod/qTrib", null);
                definirCampo(this.campos, "prod/vUnTrib", null);
                definirCampo(this.campos, "prod/vFrete", null);
                definirCampo(this.campos, "prod/vSeg", null);
                definirCampo(this.campos, "prod/indRegra", null);
                definirCampo(this.campos, "prod/vDesc", null);
                definirCampo(this.campos, "prod/vOutro", null);
                definirCampo(this.campos, "prod/indTot", null);
                definirCampo(this.campos, "prod/indEscala", null);
                definirCampo(this.campos, "prod/CNPJFab", null);
                definirCampo(this.campos, "prod/cBenef", null);
                // Import declarations under prod/DI go to code 3, which itself nests additions
                // under "adi" with code 4. An item's declaration therefore carries its own
                // additions.
                definirGrupo(this.campos, "prod/DI", GRUPO_DECL_IMPORTACAO);
                definirCampo(this.campos, "prod/xPed", null);
                definirCampo(this.campos, "prod/nItemPed", null);
                
                // The vehicle paths are plain single values under prod/veicProd, registered
                // whether or not the item is a vehicle.
                definirCampo(this.campos, "prod/veicProd/tpOp", null);
                definirCampo(this.campos, "prod/veicProd/chassi", null);
                definirCampo(this.campos, "prod/veicProd/cCor", null);
                definirCampo(this.campos, "prod/veicProd/xCor", null);
                definirCampo(this.campos, "prod/veicProd/pot", null);
                definirCampo(this.campos, "prod/veicProd/cilin", null);
                definirCampo(this.campos, "prod/veicProd/pesoL", null);
                definirCampo(this.campos, "prod/veicProd/pesoB", null);
                definirCampo(this.campos, "prod/veicProd/nSerie", null);
                definirCampo(this.campos, "prod/veicProd/tpComb", null);
                definirCampo(this.campos, "prod/veicProd/nMotor", null);
                definirCampo(this.campos, "prod/veicProd/CMT", null);
                definirCampo(this.campos, "prod/veicProd/dist", null);
                definirCampo(this.campos, "prod/veicProd/anoMod", null);
                definirCampo(this.campos, "prod/veicProd/anoFab", null);
                definirCampo(this.campos, "prod/veicProd/tpPint", null);
                definirCampo(this.campos, "prod/veicProd/tpVeic", null);
                definirCampo(this.campos, "prod/veicProd/espVeic", null);
                definirCampo(this.campos, "prod/veicProd/VIN", null);
                definirCampo(this.campos, "prod/veicProd/condVeic", null);
                definirCampo(this.campos, "prod/veicProd/cMod", null);
                definirCampo(this.campos, "prod/veicProd/cCorDENATRAN", null);
                definirCampo(this.campos, "prod/veicProd/lota", null);
                definirCampo(this.campos, "prod/veicProd/tpRest", null);
                
                // Medicine and weapon data are groups (codes 5 and 6), not plain paths, unlike
                // veicProd above and comb below.
                definirGrupo(this.campos, "prod/med", GRUPO_MEDICAMENTOS);
                definirGrupo(this.campos, "prod/arma", GRUPO_ARMA);
                
                // Fuel data; the three CIDE paths sit one level deeper than the other comb fields.
                definirCampo(this.campos, "prod/comb/cProdANP", null);
                definirCampo(this.campos, "prod/comb/CODIF", null);
                definirCampo(this.campos, "prod/comb/qTemp", null);
                definirCampo(this.campos, "prod/comb/UFCons", null);
                definirCampo(this.campos, "prod/comb/descANP", null);
                definirCampo(this.campos, "prod/comb/pGLP", null);
                definirCampo(this.campos, "prod/comb/pGNn", null);
                definirCampo(this.campos, "prod/comb/pGNi", null);
                definirCampo(this.campos, "prod/comb/vPart", null);
                definirCampo(this.campos, "prod/comb/CIDE/qBCProd", null);
                definirCampo(this.campos, "prod/comb/CIDE/vAliqProd", null);
                definirCampo(this.campos, "prod/comb/CIDE/vCIDE", null);

                
                // vItem12741 is a single value directly under imposto, ahead of the tax-specific
                // blocks.
                definirCampo(this.campos, "imposto/vItem12741", null);
                // Every ICMS variant is listed under its own element name, from ICMS00 to
                // ICMSSN900, so all of them are registered for each item; nothing here picks the
                // one that applies. Fields with the same final name, such as CST or vBC, stay
                // distinct through that middle segment.
                definirCampo(this.campos, "imposto/ICMS/ICMS00/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS00/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS00/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS00/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS00/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS00/vICMS", null);                
                definirCampo(this.campos, "imposto/ICMS/ICMS00/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS00/vFCP", null);
                
                definirCampo(this.campos, "imposto/ICMS/ICMS10/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vBCFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vBCFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/pFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS10/vFCPST", null);
                
                // ICMS20 repeats the ICMS00 list with pRedBC and vBCFCP added.
                definirCampo(this.campos, "imposto/ICMS/ICMS20/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/pRedBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/vBCFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS20/vFCP", null);
                
                // ICMS30 has no modBC, vBC, pICMS or vICMS paths; after Orig and CST it lists only
                // the ST and FCP paths.
                definirCampo(this.campos, "imposto/ICMS/ICMS30/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/CST", null);                
                definirCampo(this.campos, "imposto/ICMS/ICMS30/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/vBCFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS30/vFCP", null);
                
                // ICMS40 has just four paths, including motDesICMS, and no base or rate.
                definirCampo(this.campos, "imposto/ICMS/ICMS40/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS40/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS40/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS40/motDesICMS", null);
                
                definirCampo(this.campos, "imposto/ICMS/ICMS51/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/pRedBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/vBCFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS51/vFCP", null);
                
                // Like ICMSSN500 further down, ICMS60 lists retained values with the Ret suffix in
                // place of a base and a rate.
                definirCampo(this.campos, "imposto/ICMS/ICMS60/orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/vBCSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/pST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/vICMSSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/vBCFCPSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/pFCPSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS60/vFCPSTRet", null);
                
                definirCampo(this.campos, "imposto/ICMS/ICMS70/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pRedBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vBCFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vBCFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/pFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS70/vFCPST", null);
                
                definirCampo(this.campos, "imposto/ICMS/ICMS90/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pRedBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vBCFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vFCP", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vBCFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/pFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMS90/vFCPST", null);
                
                // ICMSPart carries the ICMS70 base and ST paths but no FCP paths, plus pBCOp and
                // UFST.
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/CST", null);                
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/pRedBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/vICMS", null);                
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/pBCOp", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSPart/UFST", null);
                
                // ICMSST holds only retained and destination values, four paths after Orig and
                // CST.
                definirCampo(this.campos, "imposto/ICMS/ICMSST/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSST/CST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSST/vBCSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSST/vICMSSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSST/vBCSTDest", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSST/vICMSSTDest", null);
                
                // The simplified-regime variants use CSOSN where the others use CST; SN101 adds
                // the credit rate and value.
                definirCampo(this.campos, "imposto/ICMS/ICMSSN101/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN101/CSOSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN101/pCredSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN101/vCredICMSSN", null);
                
                // ICMSSN102 registers only origin and CSOSN.
                definirCampo(this.campos, "imposto/ICMS/ICMSSN102/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN102/CSOSN", null);
                
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/CSOSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/pCredSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/vCredICMSSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/vBCFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/pFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN201/vFCPST", null);

                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/CSOSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/vBCFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/pFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN202/vFCPST", null);
                
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/CSOSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/vBCSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/pST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/vICMSSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/vBCFCPSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/pFCPSTRet", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN500/vFCPSTRet", null);

                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/Orig", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/CSOSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/modBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pRedBC", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vICMS", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/modBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pMVAST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pRedBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vBCST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vICMSST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pCredSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vCredICMSSN", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vBCFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/pFCPST", null);
                definirCampo(this.campos, "imposto/ICMS/ICMSSN900/vFCPST", null);

                // IPI has five common paths, followed by two alternatives: IPITrib, with base,
                // rate, unit quantity, unit value and tax value, and IPINT, with only CST.
                definirCampo(this.campos, "imposto/IPI/clEnq", null);
                definirCampo(this.campos, "imposto/IPI/CNPJProd", null);
                definirCampo(this.campos, "imposto/IPI/cSelo", null);
                definirCampo(this.campos, "imposto/IPI/qSelo", null);
                definirCampo(this.campos, "imposto/IPI/cEnq", null);
                definirCampo(this.campos, "imposto/IPI/IPITrib/CST", null);
                definirCampo(this.campos, "imposto/IPI/IPITrib/vBC", null);
                definirCampo(this.campos, "imposto/IPI/IPITrib/pIPI", null);
                definirCampo(this.campos, "imposto/IPI/IPITrib/qUnid", null);
                definirCampo(this.campos, "imposto/IPI/IPITrib/vUnid", null);
                definirCampo(this.campos, "imposto/IPI/IPITrib/vIPI", null);
                definirCampo(this.campos, "imposto/IPI/IPINT/CST", null);
                
                // Import tax values, a single block of four paths.
                definirCampo(this.campos, "imposto/II/vBC", null);
                definirCampo(this.campos, "imposto/II/vDespAdu", null);
                definirCampo(this.campos, "imposto/II/vII", null);
                definirCampo(this.campos, "imposto/II/vIOF", null);
                
                // PIS lists four alternatives. PISAliq uses vBC and pPIS; PISQtde uses qBCProd and
                // vAliqProd; PISNT has only CST; PISOutr carries both pairs.
                definirCampo(this.campos, "imposto/PIS/PISAliq/CST", null);
                definirCampo(this.campos, "imposto/PIS/PISAliq/vBC", null);
                definirCampo(this.campos, "imposto/PIS/PISAliq/pPIS", null);
                definirCampo(this.campos, "imposto/PIS/PISAliq/vPIS", null);
                definirCampo(this.campos, "imposto/PIS/PISQtde/CST", null);
                definirCampo(this.campos, "imposto/PIS/PISQtde/qBCProd", null);
                definirCampo(this.campos, "imposto/PIS/PISQtde/vAliqProd", null);
                definirCampo(this.campos, "imposto/PIS/PISQtde/vPIS", null);
                definirCampo(this.campos, "imposto/PIS/PISNT/CST", null);
                definirCampo(this.campos, "imposto/PIS/PISOutr/CST", null);
                definirCampo(this.campos, "imposto/PIS/PISOutr/vBC", null);
                definirCampo(this.campos, "imposto/PIS/PISOutr/pPIS", null);
                definirCampo(this.campos, "imposto/PIS/PISOutr/qBCProd", null);
                definirCampo(this.campos, "imposto/PIS/PISOutr/vAliqProd", null);
                definirCampo(this.campos, "imposto/PIS/PISOutr/vPIS", null);
                
                // PISST has no CST path, and it carries both the base-and-rate and the
                // quantity-and-unit-rate pairs.
                definirCampo(this.campos, "imposto/PISST/vBC", null);
                definirCampo(this.campos, "imposto/PISST/pPIS", null);
                definirCampo(this.campos, "imposto/PISST/qBCProd", null);
                definirCampo(this.campos, "imposto/PISST/vAliqProd", null);
                definirCampo(this.campos, "imposto/PISST/vPIS", null);
                
                // COFINS mirrors the PIS layout path for path, with pCOFINS and vCOFINS in place
                // of pPIS and vPIS.
                definirCampo(this.campos, "imposto/COFINS/COFINSAliq/CST", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSAliq/vBC", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSAliq/pCOFINS", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSAliq/vCOFINS", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSQtde/CST", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSQtde/qBCProd", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSQtde/vAliqProd", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSQtde/vCOFINS", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSNT/CST", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSOutr/CST", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSOutr/vBC", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSOutr/pCOFINS", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSOutr/qBCProd", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSOutr/vAliqProd", null);
                definirCampo(this.campos, "imposto/COFINS/COFINSOutr/vCOFINS", null);
                
                // COFINSST mirrors PISST, again with no CST path.
                definirCampo(this.campos, "imposto/COFINSST/vBC", null);
                definirCampo(this.campos, "imposto/COFINSST/pCOFINS", null);
                definirCampo(this.campos, "imposto/COFINSST/qBCProd", null);
                definirCampo(this.campos, "imposto/COFINSST/vAliqProd", null);
                definirCampo(this.campos, "imposto/COFINSST/vCOFINS", null);
                
                // Service tax data for the item, as single paths under imposto/ISSQN.
                definirCampo(this.campos, "imposto/ISSQN/vBC", null);
                definirCampo(this.campos, "imposto/ISSQN/vAliq", null);
                definirCampo(this.campos, "imposto/ISSQN/vISSQN", null);
                definirCampo(this.campos, "imposto/ISSQN/cMunFG", null);
                definirCampo(this.campos, "imposto/ISSQN/cListServ", null);
                definirCampo(this.campos, "imposto/ISSQN/cSitTrib", null);
                // infAdProd sits directly under the item, outside both prod and imposto.
                definirCampo(this.campos, "infAdProd", null);

                // Ends code 1; without it, every item would also get the referenced-note paths of
                // code 2.
                break;

            // The five reference kinds are registered side by side. refNFe and refCTe are single
            // paths, while refNF, refNFP and refECF each hold several children.
            case GRUPO_NOTAS_REFERENCIADAS:
                definirCampo(this.campos, "refNFe", null);
                definirCampo(this.campos, "refNF/cUF", null);
                definirCampo(this.campos, "refNF/AAMM", null);
                definirCampo(this.campos, "refNF/CNPJ", null);
                definirCampo(this.campos, "refNF/mod", null);
                definirCampo(this.campos, "refNF/serie", null);
                definirCampo(this.campos, "refNF/nNF", null);
                definirCampo(this.campos, "refNFP/cUF", null);
                definirCampo(this.campos, "refNFP/AAMM", null);
                definirCampo(this.campos, "refNFP/CNPJ", null);
                definirCampo(this.campos, "refNFP/CPF", null);
                definirCampo(this.campos, "refNFP/IE", null);
                definirCampo(this.campos, "refNFP/mod", null);
                definirCampo(this.campos, "refNFP/serie", null);
                definirCampo(this.campos, "refNFP/nNF", null);
                definirCampo(this.campos, "refCTe", null);
                definirCampo(this.campos, "refECF/mod", null);
                definirCampo(this.campos, "refECF/nECF", null);
                definirCampo(this.campos, "refECF/nCOO", null);
                break;
                
            // Declaration header fields, followed by the additions as group code 4 under "adi".
            case GRUPO_DECL_IMPORTACAO:
                definirCampo(this.campos, "nDI", null);
                definirCampo(this.campos, "dDI", null);
                definirCampo(this.campos, "xLocDesemb", null);
                definirCampo(this.campos, "UFDesemb", null);
                definirCampo(this.campos, "dDesemb", null);
                definirCampo(this.campos, "cExportador", null);
                definirGrupo(this.campos, "adi", GRUPO_ADICOES);
                
                break;
                
            // Leaf group: its case calls no definirGrupo, so nesting ends here.
            case GRUPO_ADICOES:
                definirCampo(this.campos, "nAdicao", null);
                definirCampo(this.campos, "nSeqAdic", null);
                definirCampo(this.campos, "cFabricante", null);
                definirCampo(this.campos, "vDescDI", null);
                
                break;
                
            // Leaf group with two plain paths.
            case GRUPO_MEDICAMENTOS:
                definirCampo(this.campos, "vPMC", null);
                definirCampo(this.campos, "cProdANVISA", null);             
                
                break;
                
            // Leaf group with four plain paths.
            case GRUPO_ARMA:
                definirCampo(this.campos, "tpArma", null);
                definirCampo(this.campos, "nSerie", null);
                definirCampo(this.campos, "nCano", null);   
                definirCampo(this.campos, "descr", null);                
                
                break;
                
            // Besides the root, the per-item case and the import-declaration case, this is the
            // only case that nests a group.
            case GRUPO_VOLUMES:
                definirCampo(this.campos, "qVol", null);
                definirCampo(this.campos, "esp", null);
                definirCampo(this.campos, "marca", null);
                definirCampo(this.campos, "nVol", null);
                definirCampo(this.campos, "pesoL", null);   
                definirCampo(this.campos, "pesoB", null);
                // Seals get their own code, 8, so each volume can hold its own seal entries.
                definirGrupo(this.campos, "lacres", GRUPO_LACRES);              
                
                break;
                
            // Single-field leaf group.
            case GRUPO_LACRES:
                definirCampo(this.campos, "nLacre", null);
                break;
                
            // Leaf group with three plain paths for one installment.
            case GRUPO_DUPLICATAS:
                definirCampo(this.campos, "nDup", null);
                definirCampo(this.campos, "dVenc", null);
                definirCampo(this.campos, "vDup", null);

                break;
                
            // Leaf group with two plain paths.
            case GRUPO_PROCS_REFERENCIADOS:
                definirCampo(this.campos, "nProc", null);
                definirCampo(this.campos, "indProc", null); 

                break;
                
            // Leaf group with two plain paths for one deduction.
            case GRUPO_DEDUCOES:
                definirCampo(this.campos, "xDed", null);
                definirCampo(this.campos, "vDed", null);

                break;
                
            // Makes the same registrations as code 13 below. Keeping the two codes as separate
            // cases lets one change without the other.
            case GRUPO_OBS_FISCO:                        
                definirAtributo(this.campos, "xCampo", null);
                definirCampo(this.campos, "xTexto", null);

                break;
                
            // Same xCampo attribute and xTexto field as code 12.
            case GRUPO_OBS_CONTRIBUINTE:                                    
                definirAtributo(this.campos, "xCampo", null);
                definirCampo(this.campos, "xTexto", null);

                break;
                
            // Trailer fields. The root's transp/veicTransp block uses the same three names for the
            // main vehicle, as plain paths.
            case GRUPO_REBOQUE:
                definirCampo(this.campos, "placa", null);
                definirCampo(this.campos, "UF", null);
                definirCampo(this.campos, "RNTC", null);  

                break;
                
            // Leaf group with the day and quantity of one delivery.
            case GRUPO_FORNECIMENTO_CANA:
                definirCampo(this.campos, "dia", null);
                definirCampo(this.campos, "qtde", null);

                break;
                
            // Leaf group with three plain paths for one payment entry.
            case GRUPO_PAGAMENTO:
                definirCampo(this.campos, "cMP", null);
                definirCampo(this.campos, "vMP", null);
                definirCampo(this.campos, "vTroco", null);           
            
                break;

            // Every path here begins with "rastro/", placing the four lot fields one level below
            // the group's element.
            case GRUPO_RASTREABILID_PRODUTO:
                definirCampo(this.campos, "rastro/nLote", null);
                definirCampo(this.campos, "rastro/qLote", null);
                definirCampo(this.campos, "rastro/dFab", null);
                definirCampo(this.campos, "rastro/dVal", null);
                break;
        }
    }
    
    /**
     * Factory for child groups. It returns the covariant type CfeGrupo, so callers holding this
     * class get children without a cast.
     */
    @Override
    public CfeGrupo criarGrupo(String nomeFilho) 
    {
        // The new child receives this instance as its parent and nomeFilho as its element name.
        // Since the child is a CfeGrupo, its setGrupo resolves to the override above.
        return new CfeGrupo(this, nomeFilho);
    }
}
