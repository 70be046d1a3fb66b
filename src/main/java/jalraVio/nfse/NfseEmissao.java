/*
 * Holds the data of one NFS-e emission request: the service taker, service codes and description,
 * amounts, an optional intermediary, tax rates and tax-handling flags. NfseConnection.emiteNfse
 * passes an instance to Gson, which reads the private fields directly, so each field name becomes
 * the JSON key exactly as written, underscores included. Null reference fields are left out of the
 * JSON, while the int, double and boolean fields are always sent, as 0, 0.0 or false when never
 * set. The getters and setters are plain accessors and play no part in serialization.
 */
package jalraVio.nfse;

import java.sql.Timestamp;

/**
 * Renaming or retyping a field changes the JSON key or value type the service receives, since the
 * Gson that sends it has no naming policy or custom adapter.
 */
public class NfseEmissao {
    /**
     * Always serialized as a number, but emiteNfse removes the id key before sending, so its value
     * never reaches the service.
     */
    private int id;
    private String serie;
    /**
     * Written with Gson's default Date formatting, as no date format is configured on the Gson
     * that sends it.
     */
    private Timestamp dt_emissao;
    /**
     * Serialized by Gson according to the shape of PessoaTipoInscricao; when null the key is
     * omitted.
     */
    private PessoaTipoInscricao tomador_tipo_inscricao;
    /**
     * As a String, leading zeros are sent as written, e.g. "01234"; when unset the key is omitted.
     */
    private String tomador_cnpj_cpf;
    private String tomador_nome;
    private String tomador_apelido;
    private String tomador_logradouro;
    private String tomador_numero;
    private String tomador_complemento;
    private String tomador_bairro;
    /**
     * The same holds for tomador_cep.
     */
    private String tomador_cep;
    /**
     * An int, so an unset city is sent as 0 rather than left out, unlike the String fields around
     * it.
     */
    private int tomador_cidade;
    private String tomador_telefone;
    private String tomador_email;
    /**
     * servico_id, cod_natureza_operacao and cidade_servico are ints too and likewise go out as 0
     * when unset.
     */
    private int servico_id;
    private int cod_natureza_operacao;
    /**
     * cod_trib_municipio and cod_item_servico are Strings, omitted when null and sent verbatim
     * otherwise.
     */
    private String cod_trib_municipio;
    private String cod_item_servico;
    private int cidade_servico;
    private String desc_servico;
    /**
     * No value is derived here: valor_liquido is sent exactly as set, e.g. with valor_servico
     * 100.0 and a 5.0 discount it still sends whatever it holds, 0.0 if never set.
     */
    private double valor_desc_condicional;
    private double valor_desc_incondicional;
    private double valor_outras_retencoes;
    private double valor_servico;
    private double valor_liquido;
    /**
     * The intermediary fields are all references, so when none is set every intermediario_ key is
     * absent from the JSON.
     */
    private PessoaTipoInscricao intermediario_tipo_inscricao;
    private String intermediario_cnpj_cpf;
    private String intermediario_insc_municipal;
    private String intermediario_nome;
    private String intermediario_apelido;
    /**
     * cod_obra and numero_art follow the same rule and are left out when null.
     */
    private String cod_obra;
    private String numero_art;
    /**
     * Rates are plain doubles sent as given, e.g. 2.5 is written as 2.5; no scaling between
     * percent and fraction happens in this class.
     */
    private double iss_aliquota;
    private double pis_aliquota;
    private double cofins_aliquota;
    private double inss_aliquota;
    private double csll_aliquota;
    private double ir_aliquota;
    /**
     * The five flags are primitive booleans, so each is always present and defaults to false, e.g.
     * a fresh instance sends "zerar_iss":false.
     */
    private boolean zerar_iss;
    private boolean retem_iss;
    private boolean retem_ir;
    private boolean descontar_inss;
    private boolean descontar_pis_cofins_csll;
    /**
     * A String sent in the payload as set; NfseConnection does not fill it from its
     * ambienteProducao field.
     */
    private String ambiente;

    public int getId() {
        return id;
    }

    /**
     * Setting id has no effect on what the service receives, since emiteNfse strips it.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public Timestamp getDt_emissao() {
        return dt_emissao;
    }

    /**
     * The Timestamp is stored by reference, so later changes to the passed object show up in this
     * instance.
     */
    public void setDt_emissao(Timestamp dt_emissao) {
        this.dt_emissao = dt_emissao;
    }

    public PessoaTipoInscricao getTomador_tipo_inscricao() {
        return tomador_tipo_inscricao;
    }

    public void setTomador_tipo_inscricao(PessoaTipoInscricao tomador_tipo_inscricao) {
        this.tomador_tipo_inscricao = tomador_tipo_inscricao;
    }

    public String getTomador_cnpj_cpf() {
        return tomador_cnpj_cpf;
    }

    public void setTomador_cnpj_cpf(String tomador_cnpj_cpf) {
        this.tomador_cnpj_cpf = tomador_cnpj_cpf;
    }

    public String getTomador_nome() {
        return tomador_nome;
    }

    public void setTomador_nome(String tomador_nome) {
        this.tomador_nome = tomador_nome;
    }

    public String getTomador_apelido() {
        return tomador_apelido;
    }

    public void setTomador_apelido(String tomador_apelido) {
        this.tomador_apelido = tomador_apelido;
    }

    public String getTomador_logradouro() {
        return tomador_logradouro;
    }

    public void setTomador_logradouro(String tomador_logradouro) {
        this.tomador_logradouro = tomador_logradouro;
    }

    public String getTomador_numero() {
        return tomador_numero;
    }

    public void setTomador_numero(String tomador_numero) {
        this.tomador_numero = tomador_numero;
    }

    public String getTomador_complemento() {
        return tomador_complemento;
    }

    public void setTomador_complemento(String tomador_complemento) {
        this.tomador_complemento = tomador_complemento;
    }

    public String getTomador_bairro() {
        return tomador_bairro;
    }

    public void setTomador_bairro(String tomador_bairro) {
        this.tomador_bairro = tomador_bairro;
    }

    public String getTomador_cep() {
        return tomador_cep;
    }

    public void setTomador_cep(String tomador_cep) {
        this.tomador_cep = tomador_cep;
    }

    public int getTomador_cidade() {
        return tomador_cidade;
    }

    /**
     * Zero is a valid int here, so setting 0 and never setting the city send the same JSON.
     */
    public void setTomador_cidade(int tomador_cidade) {
        this.tomador_cidade = tomador_cidade;
    }

    public String getTomador_telefone() {
        return tomador_telefone;
    }

    public void setTomador_telefone(String tomador_telefone) {
        this.tomador_telefone = tomador_telefone;
    }

    public String getTomador_email() {
        return tomador_email;
    }

    public void setTomador_email(String tomador_email) {
        this.tomador_email = tomador_email;
    }

    public int getServico_id() {
        return servico_id;
    }

    public void setServico_id(int servico_id) {
        this.servico_id = servico_id;
    }

    public int getCod_natureza_operacao() {
        return cod_natureza_operacao;
    }

    public String getCod_trib_municipio() {
        return cod_trib_municipio;
    }

    public void setCod_trib_municipio(String cod_trib_municipio) {
        this.cod_trib_municipio = cod_trib_municipio;
    }

    public String getCod_item_servico() {
        return cod_item_servico;
    }

    public void setCod_item_servico(String cod_item_servico) {
        this.cod_item_servico = cod_item_servico;
    }

    /**
     * Method order has no effect on the JSON, whose key order follows the field declarations.
     */
    public void setCod_natureza_operacao(int cod_natureza_operacao) {
        this.cod_natureza_operacao = cod_natureza_operacao;
    }

    public int getCidade_servico() {
        return cidade_servico;
    }

    public void setCidade_servico(int cidade_servico) {
        this.cidade_servico = cidade_servico;
    }

    public String getDesc_servico() {
        return desc_servico;
    }

    public void setDesc_servico(String desc_servico) {
        this.desc_servico = desc_servico;
    }

    public double getValor_desc_condicional() {
        return valor_desc_condicional;
    }

    public void setValor_desc_condicional(double valor_desc_condicional) {
        this.valor_desc_condicional = valor_desc_condicional;
    }

    public double getValor_desc_incondicional() {
        return valor_desc_incondicional;
    }

    public void setValor_desc_incondicional(double valor_desc_incondicional) {
        this.valor_desc_incondicional = valor_desc_incondicional;
    }

    public double getValor_outras_retencoes() {
        return valor_outras_retencoes;
    }

    public void setValor_outras_retencoes(double valor_outras_retencoes) {
        this.valor_outras_retencoes = valor_outras_retencoes;
    }

    public double getValor_servico() {
        return valor_servico;
    }

    public void setValor_servico(double valor_servico) {
        this.valor_servico = valor_servico;
    }

    public double getValor_liquido() {
        return valor_liquido;
    }

    public void setValor_liquido(double valor_liquido) {
        this.valor_liquido = valor_liquido;
    }

    public String getAmbiente() {
        return ambiente;
    }

    /**
     * Any text is accepted; null drops the key from the payload.
     */
    public void setAmbiente(String ambiente) {
        this.ambiente = ambiente;
    }

    public PessoaTipoInscricao getIntermediario_tipo_inscricao() {
        return intermediario_tipo_inscricao;
    }

    public void setIntermediario_tipo_inscricao(PessoaTipoInscricao intermediario_tipo_inscricao) {
        this.intermediario_tipo_inscricao = intermediario_tipo_inscricao;
    }

    public String getIntermediario_cnpj_cpf() {
        return intermediario_cnpj_cpf;
    }

    public void setIntermediario_cnpj_cpf(String intermediario_cnpj_cpf) {
        this.intermediario_cnpj_cpf = intermediario_cnpj_cpf;
    }

    public String getIntermediario_insc_municipal() {
        return intermediario_insc_municipal;
    }

    public void setIntermediario_insc_municipal(String intermediario_insc_municipal) {
        this.intermediario_insc_municipal = intermediario_insc_municipal;
    }

    public String getIntermediario_nome() {
        return intermediario_nome;
    }

    public void setIntermediario_nome(String intermediario_nome) {
        this.intermediario_nome = intermediario_nome;
    }

    public String getIntermediario_apelido() {
        return intermediario_apelido;
    }

    public void setIntermediario_apelido(String intermediario_apelido) {
        this.intermediario_apelido = intermediario_apelido;
    }

    public String getCod_obra() {
        return cod_obra;
    }

    public void setCod_obra(String cod_obra) {
        this.cod_obra = cod_obra;
    }

    public String getNumero_art() {
        return numero_art;
    }

    public void setNumero_art(String numero_art) {
        this.numero_art = numero_art;
    }

    public double getIss_aliquota() {
        return iss_aliquota;
    }

    public void setIss_aliquota(double iss_aliquota) {
        this.iss_aliquota = iss_aliquota;
    }

    public double getPis_aliquota() {
        return pis_aliquota;
    }

    public void setPis_aliquota(double pis_aliquota) {
        this.pis_aliquota = pis_aliquota;
    }

    public double getCofins_aliquota() {
        return cofins_aliquota;
    }

    public void setCofins_aliquota(double cofins_aliquota) {
        this.cofins_aliquota = cofins_aliquota;
    }

    public double getInss_aliquota() {
        return inss_aliquota;
    }

    public void setInss_aliquota(double inss_aliquota) {
        this.inss_aliquota = inss_aliquota;
    }

    public double getCsll_aliquota() {
        return csll_aliquota;
    }

    public void setCsll_aliquota(double csll_aliquota) {
        this.csll_aliquota = csll_aliquota;
    }

    public double getIr_aliquota() {
        return ir_aliquota;
    }

    public void setIr_aliquota(double ir_aliquota) {
        this.ir_aliquota = ir_aliquota;
    }

    public boolean isZerar_iss() {
        return zerar_iss;
    }

    /**
     * zerar_iss and the four other flags are set independently; this class does not enforce any
     * combination between them.
     */
    public void setZerar_iss(boolean zerar_iss) {
        this.zerar_iss = zerar_iss;
    }

    public boolean isRetem_iss() {
        return retem_iss;
    }

    public void setRetem_iss(boolean retem_iss) {
        this.retem_iss = retem_iss;
    }

    public boolean isRetem_ir() {
        return retem_ir;
    }

    public void setRetem_ir(boolean retem_ir) {
        this.retem_ir = retem_ir;
    }

    public boolean isDescontar_inss() {
        return descontar_inss;
    }

    public void setDescontar_inss(boolean descontar_inss) {
        this.descontar_inss = descontar_inss;
    }

    public boolean isDescontar_pis_cofins_csll() {
        return descontar_pis_cofins_csll;
    }

    public void setDescontar_pis_cofins_csll(boolean descontar_pis_cofins_csll) {
        this.descontar_pis_cofins_csll = descontar_pis_cofins_csll;
    }
}
