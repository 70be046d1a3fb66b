/*
 * Creates and seeds the SQLite file the first time it is opened. The constructor fixes the file
 * name and schema version, and onCreate then runs its steps in a fixed order. It runs the CREATE
 * statements in TABELAS, then the literal inserts in DADOS, then rows generated from the UFS array
 * (one state and its capital per entry). Next, each ENDERECOS line is split into a production and
 * a homologation row of SEFAZ_SERVICOS, and a last pass copies each SERVICOS description and
 * version onto the rows already inserted for that service code, so it depends on the address rows
 * existing. onUpgrade has an empty body.
 */
package br.com.melsatix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database. onCreate builds every table the db classes read and write, and
 * seeds the rows the code reads but never writes: the emitter it only ever updates (id 1, blank,
 * in city 72), its settings key, note models, emission types, payment forms, units, tax codes,
 * states, cities and the SEFAZ service addresses.
 */
public class DbHelper extends SQLiteOpenHelper {

	/**
	 * SQLiteOpenHelper does not open the file here. The database is opened on the first
	 * getReadableDatabase or getWritableDatabase call, and on a device without melsatix.db it is
	 * created through onCreate at that point. The null factory gives the default cursors.
	 */
	public DbHelper(Context context) {
		// Version 1 is recorded in the file after onCreate succeeds. onUpgrade runs only when an
		// existing file holds a lower version than this number, and nothing below 1 is ever
		// recorded, so changes to TABELAS or the seed arrays reach only databases that go through
		// onCreate, that is, files created from scratch.
		super(context, "melsatix.db", null, 1);
	}

	/**
	 * Ids whose insert() result is reused are INTEGER PRIMARY KEY. Codes compared as text (CST,
	 * CFOP, NCM, CNPJCPF...) are TEXT, so "00" stays "00"; MODELO, TP_EMISSAO, FCP, SERIE and
	 * NUMERO are never REAL, so getString gives "65" and not "65.0".
	 */
	private static final String[] TABELAS = {
		"CREATE TABLE CONFIGURACOES (CD_CONFIGURACAO TEXT PRIMARY KEY, VALOR TEXT)",
		"CREATE TABLE USUARIO (LOGADO INTEGER, APPATIVADO INTEGER)",
		"CREATE TABLE PAISES (ID_PAIS INTEGER PRIMARY KEY, CD_PAIS TEXT, NOME TEXT, SIGLA TEXT)",
		"CREATE TABLE UFS (ID_UF INTEGER PRIMARY KEY, UF TEXT, NOME TEXT, CD_IBGE TEXT, ID_PAIS INTEGER, CD_DESTINO_NORMAL TEXT)",
		"CREATE TABLE CIDADES (ID_CIDADE INTEGER PRIMARY KEY, NOME TEXT, CD_IBGE TEXT, ID_UF INTEGER)",
		"CREATE TABLE EMPRESAS_EMISSORAS (ID_EMPRESA INTEGER PRIMARY KEY, RAZAO_SOCIAL TEXT, NOME_FANTASIA TEXT, CNPJCPF TEXT, "
				+ "INSCR_ESTADUAL TEXT, INSCR_ESTADUAL_ST TEXT, INSCR_MUNICIPAL TEXT, DT_CADASTRO TEXT, DT_INICIO_ATIVIDADES TEXT, "
				+ "SUFRAMA TEXT, EMAIL TEXT, CRT TEXT, ALIQUOTA_PIS REAL, ALIQUOTA_COFINS REAL, LOGRADOURO TEXT, NUMERO TEXT, "
				+ "COMPLEMENTO TEXT, CEP TEXT, BAIRRO TEXT, FONE TEXT, FAX TEXT, CONTATO TEXT, ID_CIDADE INTEGER, CNAE TEXT, "
				+ "CSC_IDENTIFICADOR TEXT, CSC_TOKEN TEXT, CNPJ_AUTORIZADO_XML TEXT, ALIQUOTA_IMP_MUNICIPAIS REAL, "
				+ "ALIQUOTA_IMP_ESTADUAIS REAL, ALIQUOTA_IMP_FEDERAIS REAL, ALIQUOTA_IMP_FONTE TEXT)",
		"CREATE TABLE CERTIFICADOS_CNPJ (ID_CERTIFICADO_CNPJ INTEGER PRIMARY KEY, ID_EMPRESA INTEGER, DT_INICIO TEXT, "
				+ "DT_VALIDADE TEXT, ARQUIVO TEXT, SENHA TEXT, ID_REQUISICAO TEXT)",
		"CREATE TABLE REGIMES_ISSQN (CD_REGIME TEXT PRIMARY KEY, DESCRICAO TEXT)",
		"CREATE TABLE SITUACOES_CLIENTES (CD_SITUACAO_CLIENTE TEXT PRIMARY KEY, DESCRICAO TEXT)",
		"CREATE TABLE CLIENTES (ID_CLIENTE INTEGER PRIMARY KEY, NOME TEXT, NOME_FANTASIA TEXT, EMAIL TEXT, CNPJCPF TEXT, RG TEXT, "
				+ "ORGAO_RG TEXT, DATA_EMISSAO_RG TEXT, SEXO TEXT, INSCR_ESTADUAL TEXT, INSCR_MUNICIPAL TEXT, TIPO_PESSOA TEXT, "
				+ "DT_CADASTRO TEXT, LOGRADOURO TEXT, NUMERO TEXT, BAIRRO TEXT, COMPLEMENTO TEXT, CEP TEXT, FONE1 TEXT, FONE2 TEXT, "
				+ "CELULAR TEXT, CONTATO TEXT, ID_CIDADE INTEGER, CD_SITUACAO_CLIENTE TEXT)",
		"CREATE TABLE OPERADORES (ID_OPERADOR INTEGER PRIMARY KEY, LOGIN TEXT, SENHA TEXT, NOME TEXT, TELEFONE TEXT, CELULAR TEXT, "
				+ "EMAIL TEXT, IND_BLOQUEADO INTEGER)",
		"CREATE TABLE MOVIMENTOS (ID_MOVIMENTO INTEGER PRIMARY KEY, DT_ABERTURA TEXT, DT_FECHAMENTO TEXT, ID_EMPRESA INTEGER, "
				+ "ID_OPERADOR INTEGER, TOKEN TEXT)",
		"CREATE TABLE SUPRIMENTO (ID_MOVIMENTO INTEGER, VALOR REAL, DATA TEXT)",
		"CREATE TABLE SANGRIA (ID_MOVIMENTO INTEGER, VALOR REAL, DATA TEXT)",
		"CREATE TABLE UNIDADES_PRODUTOS (ID_UNIDADE_PRODUTO INTEGER PRIMARY KEY, NOME TEXT, DESCRICAO TEXT, PODE_FRACIONAR INTEGER)",
		"CREATE TABLE ORIGENS_PRODUTOS (CD_ORIGEM TEXT PRIMARY KEY, DESCRICAO TEXT, RESUMO TEXT)",
		"CREATE TABLE ICMS_SITUACOES_TRIBUTARIAS (CD_SITUACAO TEXT PRIMARY KEY, DESCRICAO TEXT, IND_SUBSTITUICAO_TRIBUTARIA INTEGER, "
				+ "IND_REDUCAO_BASE_CALCULO INTEGER)",
		"CREATE TABLE PRODUTOS (ID_PRODUTO INTEGER PRIMARY KEY, CD_PRODUTO TEXT, GTIN TEXT, DESCRICAO TEXT, PRECO_UNITARIO REAL, "
				+ "ID_UNIDADE_PRODUTO INTEGER, NCM TEXT, CEST TEXT, TAXA_ICMS REAL, TAXA_PIS REAL, TAXA_COFINS REAL, TAXA_IPI REAL, "
				+ "TAXA_ISSQN REAL, CST TEXT, CST_PIS TEXT, CST_COFINS TEXT, IAT TEXT, IPPT TEXT, EX_TIPI TEXT, TP_SERVICO TEXT, "
				+ "CD_ORIGEM TEXT, FCP INTEGER, QTDE_ESTOQUE REAL, QTDE_ESTOQUE_ANTERIOR REAL)",
		"CREATE TABLE FAVORITOS (ID_FAVORITO INTEGER PRIMARY KEY, ID_PRODUTO INTEGER)",
		"CREATE TABLE STATUS_VENDAS (CD_STATUS_VENDA TEXT PRIMARY KEY, IND_PENDENTE INTEGER)",
		"CREATE TABLE VENDAS (ID_VENDA INTEGER PRIMARY KEY, ID_EMPRESA INTEGER, DATA TEXT, CD_STATUS_VENDA TEXT, ID_CLIENTE INTEGER, "
				+ "IDENTIFICACAO TEXT)",
		"CREATE TABLE VENDAS_DETALHES (ID_VENDA_DETALHE INTEGER PRIMARY KEY, ID_VENDA INTEGER, ID_PRODUTO INTEGER, DESCRICAO TEXT, "
				+ "GTIN TEXT, CD_PRODUTO TEXT, QTDE REAL, PRECO_UNITARIO REAL, VALOR_TOTAL REAL, DESCONTO REAL, ACRESCIMO REAL, "
				+ "IND_CANCELADO INTEGER, CFOP TEXT, UNIDADE TEXT, CD_ORIGEM TEXT, NCM TEXT, EX_TIPI TEXT, CEST TEXT, TP_SERVICO TEXT, "
				+ "CST TEXT, CST_PIS TEXT, CST_COFINS TEXT, BASE_ICMS REAL, TAXA_ICMS REAL, VALOR_ICMS REAL, TAXA_ISSQN REAL, "
				+ "VALOR_ISSQN REAL, TAXA_PIS REAL, VALOR_PIS REAL, TAXA_COFINS REAL, VALOR_COFINS REAL, TAXA_IPI REAL, "
				+ "VALOR_IPI REAL, FCP INTEGER)",
		"CREATE TABLE OPERACOES_PRESTACAO (CD_OPERACAO TEXT PRIMARY KEY, DESCRICAO TEXT, IND_SELECIONADO INTEGER)",
		"CREATE TABLE INTERMEDIADORES (ID_VENDA INTEGER, CNPJ_INTERMEDIADOR TEXT, NOME_INTERMEDIADOR TEXT)",
		"CREATE TABLE FORMAS_PAGAMENTOS (TP_FORMA_PAGAMENTO TEXT PRIMARY KEY, DESCRICAO TEXT, IND_PRAZO INTEGER)",
		"CREATE TABLE PAGAMENTOS (ID_PAGAMENTO INTEGER PRIMARY KEY, ID_VENDA INTEGER, TP_FORMA_PAGAMENTO TEXT, VALOR REAL)",
		"CREATE TABLE ATRIBUTOS_PAGAMENTOS (ID_ATRIBUTO_PAGAMENTO INTEGER PRIMARY KEY, ID_PAGAMENTO INTEGER, "
				+ "TP_ATRIBUTO_PAGAMENTO TEXT, VALOR TEXT)",
		"CREATE TABLE BINS_ADQUIRENTES (ID_BIN_ADQUIRENTE INTEGER PRIMARY KEY, BIN TEXT, ADQUIRENTE TEXT, ORDEM INTEGER)",
		"CREATE TABLE OUTROS_ADQUIRENTES (CNPJ TEXT PRIMARY KEY, NOME TEXT)",
		"CREATE TABLE SEFAZ_BANDEIRAS (CD_BANDEIRA TEXT PRIMARY KEY, NOME TEXT)",
		"CREATE TABLE CHAVES_PIX (ID_CHAVE INTEGER PRIMARY KEY, DESCRICAO TEXT, CONTEUDO TEXT)",
		"CREATE TABLE MODELOS_NOTAS_FISCAIS (CD_MODELO TEXT PRIMARY KEY, MODELO INTEGER, SERIE INTEGER, PROXIMO_NUMERO INTEGER, "
				+ "AMBIENTE TEXT, ID_EMPRESA INTEGER, IND_SERVICO INTEGER, IND_MERCADORIA INTEGER, CLASSE TEXT)",
		"CREATE TABLE TIPOS_EMISSOES (TP_EMISSAO TEXT PRIMARY KEY, DESCRICAO TEXT)",
		"CREATE TABLE NOTAS_FISCAIS (ID_NOTA_FISCAL INTEGER PRIMARY KEY, ID_VENDA INTEGER, NUMERO INTEGER, MODELO TEXT, SERIE TEXT, "
				+ "CD_MODELO TEXT, TP_EMISSAO TEXT, TP_FINALIDADE TEXT, IND_CANCELADA INTEGER, DT_EMISSAO TEXT, DT_CONTINGENCIA TEXT, "
				+ "CHAVE_ACESSO TEXT, RECIBO TEXT, DT_TRANSMISSAO TEXT, AUTORIZACAO TEXT, DT_AUTORIZACAO TEXT, STATUS_PROTOCOLO TEXT, "
				+ "MOTIVO_PROTOCOLO TEXT, DT_IMPRESSAO TEXT, DIGEST TEXT, MENSAGEM TEXT, NFEXML TEXT, QR_CODE TEXT)",
		"CREATE TABLE SEFAZ_AMBIENTES (CD_AMBIENTE TEXT PRIMARY KEY, DESCRICAO TEXT)",
		"CREATE TABLE SEFAZ_DESTINOS (CD_DESTINO TEXT PRIMARY KEY, DESCRICAO TEXT)",
		"CREATE TABLE SEFAZ_SERVICOS (CD_AMBIENTE TEXT, CD_DESTINO TEXT, CD_SERVICO TEXT, CD_MODELO TEXT, DESCRICAO TEXT, "
				+ "VERSAO TEXT, HOST TEXT, PORTA INTEGER, CAMINHO TEXT)",
		"CREATE TABLE RELATORIOS_BACKUPS (ID_BACKUP INTEGER, STATUS INTEGER, DT_EXECUCAO TEXT, DESCRICAO TEXT)",
	};

	/**
	 * Fixed seed statements, run in array order right after the tables. Where no column list is
	 * given, the values must match the TABELAS column order and count: the 'NFCE' model row, for
	 * instance, fills CD_MODELO 'NFCE', MODELO 65, SERIE 1, PROXIMO_NUMERO 1, AMBIENTE NULL,
	 * ID_EMPRESA 1, IND_SERVICO 0, IND_MERCADORIA 1 and CLASSE 'NFCE'. Inserts with a column list
	 * leave the other columns NULL, as with the emitter and the 'EX' state. Among units only KG,
	 * LT and M have PODE_FRACIONAR 1, and 5102 is the only operation seeded with IND_SELECIONADO
	 * 1.
	 */
	private static final String[] DADOS = {
		// Read at start (Integer.parseInt) and never written: the emitter below.
		"INSERT INTO CONFIGURACOES VALUES ('geral.empresaEmissora','1')",
		// The app emits in production (NotasFiscaisDB.tipoAmbiente "1") until HOM is chosen.
		"INSERT INTO CONFIGURACOES VALUES ('ambiente.tipo','PROD')",
		// The code only updates this row. Empty CNPJCPF and NOME_FANTASIA and no CSC_TOKEN read as
		// "not configured"; 72 is the code's default city.
		"INSERT INTO EMPRESAS_EMISSORAS (ID_EMPRESA,RAZAO_SOCIAL,NOME_FANTASIA,CNPJCPF,ID_CIDADE) VALUES (1,'','','',72)",
		"INSERT INTO PAISES VALUES (1,'1058','Brasil','BR')",
		"INSERT INTO UFS (ID_UF,UF,NOME) VALUES (28,'EX','Exterior')",
		"INSERT INTO CIDADES VALUES (72,'Cruzeiro do Sul','1200203',1)",
		"INSERT INTO MODELOS_NOTAS_FISCAIS VALUES ('NFCE',65,1,1,NULL,1,0,1,'NFCE')",
		"INSERT INTO MODELOS_NOTAS_FISCAIS VALUES ('NFE',55,1,1,NULL,1,0,1,'NFE')",
		"INSERT INTO MODELOS_NOTAS_FISCAIS VALUES ('CFE',59,1,1,NULL,1,0,1,'CFE')",
		"INSERT INTO MODELOS_NOTAS_FISCAIS VALUES ('NFEX',9999,1,1,NULL,1,0,1,'NFEX')",
		"INSERT INTO TIPOS_EMISSOES VALUES ('1','Normal'),('2','Contingência FS-IA'),('3','Contingência SCAN'),"
				+ "('4','Contingência EPEC'),('5','Contingência FS-DA'),('6','Contingência SVC-AN'),('7','Contingência SVC-RS'),"
				+ "('9','Contingência off-line')",
		"INSERT INTO FORMAS_PAGAMENTOS VALUES ('DNR','Dinheiro',0),('CRT','Cartão',0),('CHQ','Cheque',0),('PIX','PIX',0),"
				+ "('CTD','Carteira digital',0),('OCR','Outros cartões',0)",
		"INSERT INTO UNIDADES_PRODUTOS VALUES (1,'UN','Unidade',0),(2,'KG','Quilograma',1),(3,'LT','Litro',1),(4,'M','Metro',1),"
				+ "(5,'CX','Caixa',0)",
		"INSERT INTO ICMS_SITUACOES_TRIBUTARIAS VALUES ('00','Tributada integralmente',0,0),"
				+ "('20','Com redução de base de cálculo',0,1),('60','ICMS cobrado anteriormente por substituição tributária',1,0),"
				+ "('102','Tributada pelo Simples Nacional sem permissão de crédito',0,0),"
				+ "('103','Isenção do ICMS no Simples Nacional para faixa de receita bruta',0,0),('300','Imune',0,0),"
				+ "('400','Não tributada pelo Simples Nacional',0,0),"
				+ "('500','ICMS cobrado anteriormente por substituição tributária ou por antecipação',1,0)",
		"INSERT INTO ORIGENS_PRODUTOS VALUES ('0','Nacional, exceto as indicadas nos códigos 3, 4, 5 e 8','Nacional'),"
				+ "('1','Estrangeira, importação direta, exceto a indicada no código 6','Estrangeira'),"
				+ "('2','Estrangeira, adquirida no mercado interno, exceto a indicada no código 7','Estrangeira'),"
				+ "('3','Nacional, com conteúdo de importação superior a 40% e inferior ou igual a 70%','Nacional'),"
				+ "('4','Nacional, produzida conforme os processos produtivos básicos','Nacional'),"
				+ "('5','Nacional, com conteúdo de importação inferior ou igual a 40%','Nacional'),"
				+ "('6','Estrangeira, importação direta, sem similar nacional, constante da lista CAMEX','Estrangeira'),"
				+ "('7','Estrangeira, adquirida no mercado interno, sem similar nacional, constante da lista CAMEX','Estrangeira'),"
				+ "('8','Nacional, com conteúdo de importação superior a 70%','Nacional')",
		"INSERT INTO SITUACOES_CLIENTES VALUES ('ATV','Ativo')",
		// PRE and PAG are the sales the app offers to continue.
		"INSERT INTO STATUS_VENDAS VALUES ('PRE',1),('PAG',1),('FIM',0),('CAN',0),('NFE',0),('DAV',0)",
		"INSERT INTO OPERACOES_PRESTACAO VALUES ('5101','Venda de produção do estabelecimento',0),"
				+ "('5102','Venda de mercadoria adquirida ou recebida de terceiros',1),"
				+ "('5405','Venda de mercadoria sujeita a substituição tributária, como contribuinte substituído',0),"
				+ "('5933','Prestação de serviço tributado pelo ISSQN',0)",
		"INSERT INTO REGIMES_ISSQN VALUES ('1','Microempresa municipal'),('2','Estimativa'),('3','Sociedade de profissionais'),"
				+ "('4','Cooperativa'),('5','Microempresário individual (MEI)'),('6','Microempresa ou empresa de pequeno porte')",
		// Matched by containment against the brand name a payment app returns; 99 is "other".
		"INSERT INTO SEFAZ_BANDEIRAS VALUES ('01','Visa'),('02','Mastercard'),('03','American Express'),('04','Sorocred'),"
				+ "('05','Diners Club'),('06','Elo'),('07','Hipercard'),('08','Aura'),('09','Cabal'),('10','Alelo'),"
				+ "('11','Banes Card'),('12','CalCard'),('13','Credz'),('14','Discover'),('15','GoodCard'),('16','GreenCard'),"
				+ "('17','Hiper'),('18','JCB'),('19','Mais'),('20','MaxVan'),('21','Policard'),('22','RedeCompras'),"
				+ "('23','Sodexo'),('24','ValeCard'),('25','Verocheque'),('26','VR'),('27','Ticket'),('99','Outros')",
		"INSERT INTO OUTROS_ADQUIRENTES VALUES ('10573521000191','MERCADO PAGO'),('16668076000120','SUMUP'),"
				+ "('92702067000196','VERO'),('04962772000165','BIN')",
		"INSERT INTO SEFAZ_AMBIENTES VALUES ('1','Produção'),('2','Homologação')",
		"INSERT INTO SEFAZ_DESTINOS VALUES ('SVRS','SEFAZ Virtual do Rio Grande do Sul'),('RS','SEFAZ Rio Grande do Sul'),"
				+ "('SP','SEFAZ São Paulo'),('MG','SEFAZ Minas Gerais'),('PR','SEFAZ Paraná')",
	};

	/**
	 * UF, name, IBGE code, capital, capital's IBGE code and SEFAZ destination. The position gives
	 * ID_UF (1..27, the order of EmissoresDB.IMP_ESTADUAIS) and the capital's ID_CIDADE.
	 */
	private static final String[][] UFS = {
		{"AC", "Acre", "12", "Rio Branco", "1200401", "SVRS"},
		{"AL", "Alagoas", "27", "Maceió", "2704302", "SVRS"},
		{"AM", "Amazonas", "13", "Manaus", "1302603", "SVRS"},
		{"AP", "Amapá", "16", "Macapá", "1600303", "SVRS"},
		{"BA", "Bahia", "29", "Salvador", "2927408", "SVRS"},
		{"CE", "Ceará", "23", "Fortaleza", "2304400", "SVRS"},
		{"DF", "Distrito Federal", "53", "Brasília", "5300108", "SVRS"},
		{"ES", "Espírito Santo", "32", "Vitória", "3205309", "SVRS"},
		{"GO", "Goiás", "52", "Goiânia", "5208707", "SVRS"},
		{"MA", "Maranhão", "21", "São Luís", "2111300", "SVRS"},
		{"MG", "Minas Gerais", "31", "Belo Horizonte", "3106200", "MG"},
		{"MS", "Mato Grosso do Sul", "50", "Campo Grande", "5002704", "SVRS"},
		{"MT", "Mato Grosso", "51", "Cuiabá", "5103403", "SVRS"},
		{"PA", "Pará", "15", "Belém", "1501402", "SVRS"},
		{"PB", "Paraíba", "25", "João Pessoa", "2507507", "SVRS"},
		{"PE", "Pernambuco", "26", "Recife", "2611606", "SVRS"},
		{"PI", "Piauí", "22", "Teresina", "2211001", "SVRS"},
		{"PR", "Paraná", "41", "Curitiba", "4106902", "PR"},
		{"RJ", "Rio de Janeiro", "33", "Rio de Janeiro", "3304557", "SVRS"},
		{"RN", "Rio Grande do Norte", "24", "Natal", "2408102", "SVRS"},
		{"RO", "Rondônia", "11", "Porto Velho", "1100205", "SVRS"},
		{"RR", "Roraima", "14", "Boa Vista", "1400100", "SVRS"},
		{"RS", "Rio Grande do Sul", "43", "Porto Alegre", "4314902", "RS"},
		{"SC", "Santa Catarina", "42", "Florianópolis", "4205407", "SVRS"},
		{"SE", "Sergipe", "28", "Aracaju", "2800308", "SVRS"},
		{"SP", "São Paulo", "35", "São Paulo", "3550308", "SP"},
		{"TO", "Tocantins", "17", "Palmas", "1721000", "SVRS"},
	};

	/**
	 * CD_SERVICO, DESCRICAO and VERSAO of each service.
	 */
	private static final String[][] SERVICOS = {
		{"AUT", "Autorização", "4.00"},
		{"RAUT", "Retorno da autorização", "4.00"},
		{"INUT", "Inutilização", "4.00"},
		{"CSS", "Status do serviço", "4.00"},
		{"EVT", "Recepção de evento", "1.00"},
		{"CCAD", "Consulta cadastro", "2.00"},
		{"WEB", "Consulta pela chave de acesso", "2.00"},
		{"QRCODE", "Consulta pelo QR Code", "2.00"},
	};

	/**
	 * CD_DESTINO, CD_MODELO, CD_SERVICO, production URL and homologation URL. A SOAP service keeps
	 * the bare host in HOST and the path in CAMINHO, the parts NfeSefaz builds its URL from;
	 * WEB and QRCODE are printed as HOST+CAMINHO, so their HOST keeps the scheme.
	 */
	private static final String[] ENDERECOS = {
		"SVRS NFCE AUT https://nfce.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx https://nfce-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx",
		"SVRS NFCE RAUT https://nfce.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx https://nfce-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx",
		"SVRS NFCE INUT https://nfce.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx https://nfce-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx",
		"SVRS NFCE CSS https://nfce.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx https://nfce-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx",
		"SVRS NFCE EVT https://nfce.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx https://nfce-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx",
		"SVRS NFCE CCAD https://cad.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx https://cad-homologacao.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx",
		"SVRS NFCE WEB https://www.sefaz.rs.gov.br/nfce/consulta https://www.sefaz.rs.gov.br/nfce/consulta",
		"SVRS NFCE QRCODE https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx? https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx?",
		"SVRS NFE AUT https://nfe.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx https://nfe-homologacao.svrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx",
		"SVRS NFE RAUT https://nfe.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx https://nfe-homologacao.svrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx",
		"SVRS NFE INUT https://nfe.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx https://nfe-homologacao.svrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx",
		"SVRS NFE CSS https://nfe.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx https://nfe-homologacao.svrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx",
		"SVRS NFE EVT https://nfe.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx https://nfe-homologacao.svrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx",
		"SVRS NFE CCAD https://cad.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx https://cad-homologacao.svrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx",
		"SVRS NFE WEB https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo https://hom.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo",
		"RS NFCE AUT https://nfce.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx",
		"RS NFCE RAUT https://nfce.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx",
		"RS NFCE INUT https://nfce.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx https://nfce-homologacao.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx",
		"RS NFCE CSS https://nfce.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx https://nfce-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx",
		"RS NFCE EVT https://nfce.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx https://nfce-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx",
		"RS NFCE CCAD https://cad.sefazrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx https://cad.sefazrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx",
		"RS NFCE WEB https://www.sefaz.rs.gov.br/nfce/consulta https://www.sefaz.rs.gov.br/nfce/consulta",
		"RS NFCE QRCODE https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx? https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx?",
		"RS NFE AUT https://nfe.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeAutorizacao/NFeAutorizacao4.asmx",
		"RS NFE RAUT https://nfe.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeRetAutorizacao/NFeRetAutorizacao4.asmx",
		"RS NFE INUT https://nfe.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx https://nfe-homologacao.sefazrs.rs.gov.br/ws/nfeinutilizacao/nfeinutilizacao4.asmx",
		"RS NFE CSS https://nfe.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx https://nfe-homologacao.sefazrs.rs.gov.br/ws/NfeStatusServico/NfeStatusServico4.asmx",
		"RS NFE EVT https://nfe.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx https://nfe-homologacao.sefazrs.rs.gov.br/ws/recepcaoevento/recepcaoevento4.asmx",
		"RS NFE CCAD https://cad.sefazrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx https://cad.sefazrs.rs.gov.br/ws/cadconsultacadastro/cadconsultacadastro4.asmx",
		"RS NFE WEB https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo https://hom.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo",
		"SP NFCE AUT https://nfce.fazenda.sp.gov.br/ws/NFeAutorizacao4.asmx https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeAutorizacao4.asmx",
		"SP NFCE RAUT https://nfce.fazenda.sp.gov.br/ws/NFeRetAutorizacao4.asmx https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeRetAutorizacao4.asmx",
		"SP NFCE INUT https://nfce.fazenda.sp.gov.br/ws/NFeInutilizacao4.asmx https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeInutilizacao4.asmx",
		"SP NFCE CSS https://nfce.fazenda.sp.gov.br/ws/NFeStatusServico4.asmx https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeStatusServico4.asmx",
		"SP NFCE EVT https://nfce.fazenda.sp.gov.br/ws/NFeRecepcaoEvento4.asmx https://homologacao.nfce.fazenda.sp.gov.br/ws/NFeRecepcaoEvento4.asmx",
		"SP NFCE CCAD https://nfe.fazenda.sp.gov.br/ws/cadconsultacadastro4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/cadconsultacadastro4.asmx",
		"SP NFCE WEB https://www.nfce.fazenda.sp.gov.br/consulta https://www.homologacao.nfce.fazenda.sp.gov.br/consulta",
		"SP NFCE QRCODE https://www.nfce.fazenda.sp.gov.br/qrcode? https://www.homologacao.nfce.fazenda.sp.gov.br/qrcode?",
		"SP NFE AUT https://nfe.fazenda.sp.gov.br/ws/nfeautorizacao4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeautorizacao4.asmx",
		"SP NFE RAUT https://nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/nferetautorizacao4.asmx",
		"SP NFE INUT https://nfe.fazenda.sp.gov.br/ws/nfeinutilizacao4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/nfeinutilizacao4.asmx",
		"SP NFE CSS https://nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/nfestatusservico4.asmx",
		"SP NFE EVT https://nfe.fazenda.sp.gov.br/ws/nferecepcaoevento4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/nferecepcaoevento4.asmx",
		"SP NFE CCAD https://nfe.fazenda.sp.gov.br/ws/cadconsultacadastro4.asmx https://homologacao.nfe.fazenda.sp.gov.br/ws/cadconsultacadastro4.asmx",
		"SP NFE WEB https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo https://hom.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo",
		"MG NFCE AUT https://nfce.fazenda.mg.gov.br/nfce/services/NFeAutorizacao4 https://hnfce.fazenda.mg.gov.br/nfce/services/NFeAutorizacao4",
		"MG NFCE RAUT https://nfce.fazenda.mg.gov.br/nfce/services/NFeRetAutorizacao4 https://hnfce.fazenda.mg.gov.br/nfce/services/NFeRetAutorizacao4",
		"MG NFCE INUT https://nfce.fazenda.mg.gov.br/nfce/services/NFeInutilizacao4 https://hnfce.fazenda.mg.gov.br/nfce/services/NFeInutilizacao4",
		"MG NFCE CSS https://nfce.fazenda.mg.gov.br/nfce/services/NFeStatusServico4 https://hnfce.fazenda.mg.gov.br/nfce/services/NFeStatusServico4",
		"MG NFCE EVT https://nfce.fazenda.mg.gov.br/nfce/services/NFeRecepcaoEvento4 https://hnfce.fazenda.mg.gov.br/nfce/services/NFeRecepcaoEvento4",
		"MG NFCE CCAD https://nfe.fazenda.mg.gov.br/nfe2/services/CadConsultaCadastro4 https://hnfe.fazenda.mg.gov.br/nfe2/services/CadConsultaCadastro4",
		"MG NFCE WEB https://portalsped.fazenda.mg.gov.br/portalnfce https://hportalsped.fazenda.mg.gov.br/portalnfce",
		"MG NFCE QRCODE https://portalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml? https://hportalsped.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml?",
		"MG NFE AUT https://nfe.fazenda.mg.gov.br/nfe2/services/NFeAutorizacao4 https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeAutorizacao4",
		"MG NFE RAUT https://nfe.fazenda.mg.gov.br/nfe2/services/NFeRetAutorizacao4 https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeRetAutorizacao4",
		"MG NFE INUT https://nfe.fazenda.mg.gov.br/nfe2/services/NFeInutilizacao4 https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeInutilizacao4",
		"MG NFE CSS https://nfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4 https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeStatusServico4",
		"MG NFE EVT https://nfe.fazenda.mg.gov.br/nfe2/services/NFeRecepcaoEvento4 https://hnfe.fazenda.mg.gov.br/nfe2/services/NFeRecepcaoEvento4",
		"MG NFE CCAD https://nfe.fazenda.mg.gov.br/nfe2/services/CadConsultaCadastro4 https://hnfe.fazenda.mg.gov.br/nfe2/services/CadConsultaCadastro4",
		"MG NFE WEB https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo https://hom.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo",
		"PR NFCE AUT https://nfce.sefa.pr.gov.br/nfce/NFeAutorizacao4 https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeAutorizacao4",
		"PR NFCE RAUT https://nfce.sefa.pr.gov.br/nfce/NFeRetAutorizacao4 https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeRetAutorizacao4",
		"PR NFCE INUT https://nfce.sefa.pr.gov.br/nfce/NFeInutilizacao4 https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeInutilizacao4",
		"PR NFCE CSS https://nfce.sefa.pr.gov.br/nfce/NFeStatusServico4 https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeStatusServico4",
		"PR NFCE EVT https://nfce.sefa.pr.gov.br/nfce/NFeRecepcaoEvento4 https://homologacao.nfce.sefa.pr.gov.br/nfce/NFeRecepcaoEvento4",
		"PR NFCE CCAD https://nfe.sefa.pr.gov.br/nfe/CadConsultaCadastro4 https://homologacao.nfe.sefa.pr.gov.br/nfe/CadConsultaCadastro4",
		"PR NFCE WEB http://www.fazenda.pr.gov.br/nfce/consulta http://www.fazenda.pr.gov.br/nfce/consulta",
		"PR NFCE QRCODE http://www.fazenda.pr.gov.br/nfce/qrcode? http://www.fazenda.pr.gov.br/nfce/qrcode?",
		"PR NFE AUT https://nfe.sefa.pr.gov.br/nfe/NFeAutorizacao4 https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeAutorizacao4",
		"PR NFE RAUT https://nfe.sefa.pr.gov.br/nfe/NFeRetAutorizacao4 https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeRetAutorizacao4",
		"PR NFE INUT https://nfe.sefa.pr.gov.br/nfe/NFeInutilizacao4 https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeInutilizacao4",
		"PR NFE CSS https://nfe.sefa.pr.gov.br/nfe/NFeStatusServico4 https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeStatusServico4",
		"PR NFE EVT https://nfe.sefa.pr.gov.br/nfe/NFeRecepcaoEvento4 https://homologacao.nfe.sefa.pr.gov.br/nfe/NFeRecepcaoEvento4",
		"PR NFE CCAD https://nfe.sefa.pr.gov.br/nfe/CadConsultaCadastro4 https://homologacao.nfe.sefa.pr.gov.br/nfe/CadConsultaCadastro4",
		"PR NFE WEB https://www.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo https://hom.nfe.fazenda.gov.br/portal/consultaRecaptcha.aspx?tipoConsulta=resumo",
	};

	/**
	 * SQLiteOpenHelper calls this only when the file has no schema yet, inside a transaction it
	 * opens itself. If any statement below throws, everything is rolled back and the version stays
	 * unset, so the next open runs onCreate again on an empty schema instead of leaving half the
	 * tables behind.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every table is created before any insert, since each DADOS statement and each generated
		// row targets one of them. The plain CREATE TABLE form would fail on an existing table,
		// which cannot arise here because onCreate only runs on a schema-less file.
		for (String sql : TABELAS)
			db.execSQL(sql);
		// No table declares a foreign key, so a row may refer to a row inserted later: the emitter
		// row names city 72 before that city's insert, and nothing checks it. The state 'EX' takes
		// ID_UF 28, so the loop below, which writes ids 1 to 27, never collides with it.
		for (String sql : DADOS)
			db.execSQL(sql);
		// Each entry gives one UFS row and one CIDADES row, both keyed by its 1-based position, so
		// a state's ID_UF equals its capital's ID_CIDADE. Reordering the array renumbers both
		// tables, and the order must keep matching EmissoresDB.IMP_ESTADUAIS as noted on the
		// array. The generated city ids run from 1 to 27, which keeps them clear of the seeded
		// city 72.
		for (int i = 0; i < UFS.length; i++) {
			// The positional values fill ID_UF, UF, NOME, CD_IBGE, the constant ID_PAIS 1 (the
			// only seeded country) and CD_DESTINO_NORMAL from column 5, skipping the capital
			// columns 3 and 4. For i = 0 this writes 1, 'AC', 'Acre', '12', 1, 'SVRS'; for i = 25
			// it writes 26, 'SP', 'São Paulo', '35', 1, 'SP'.
			db.execSQL("INSERT INTO UFS VALUES (?,?,?,?,1,?)", new Object[]{ i + 1, UFS[i][0], UFS[i][1], UFS[i][2], UFS[i][5] });
			// The capital gets ID_CIDADE i + 1 and points back to its state through ID_UF i + 1.
			// For i = 0 that is city 1, 'Rio Branco', '1200401', state 1. The IBGE code is bound
			// as a Java String, so it is stored as text in the TEXT column.
			db.execSQL("INSERT INTO CIDADES VALUES (?,?,?,?)", new Object[]{ i + 1, UFS[i][3], UFS[i][4], i + 1 });
		}
		// Each line holds a destination, a model, a service and two URLs, and yields two
		// SEFAZ_SERVICOS rows. Each of the five destinations has 8 NFCE lines and 7 NFE lines, so
		// the 75 lines give 150 rows.
		for (String linha : ENDERECOS) {
			// Splitting on a single space needs exactly five fields and no space inside any URL.
			// e[0] is CD_DESTINO, e[1] CD_MODELO, e[2] CD_SERVICO, e[3] the production URL and
			// e[4] the homologation URL. A line with fewer fields would throw
			// ArrayIndexOutOfBoundsException and, through the helper's transaction, undo the whole
			// onCreate.
			String[] e = linha.split(" ");
			// The flag depends only on the service code, so it is computed once per line and holds
			// for both environments. WEB and QRCODE rows keep the scheme in HOST; every other
			// service stores the bare host.
			boolean web = e[2].equals("WEB") || e[2].equals("QRCODE");
			// ambiente 1 is production and 2 is homologation, matching the SEFAZ_AMBIENTES codes
			// '1' and '2'. The "" + ambiente concatenation writes it as the text "1" or "2", so it
			// compares equal to those TEXT codes.
			for (int ambiente = 1; ambiente <= 2; ambiente++) {
				// e[2 + ambiente] picks e[3] first and e[4] second, which is why the production
				// URL must come before the homologation one in each line. Lines such as RS CCAD
				// repeat the same URL in both places, so both environments get the same endpoint.
				String url = e[2 + ambiente];
				// indexOf finds the "//" after the scheme, and adding 2 points at the host's first
				// character. That is index 8 for an https URL and 7 for the http ones seeded for
				// PR. If a URL had no scheme, indexOf would return -1 and the host would start at
				// index 1.
				int inicioHost = url.indexOf("//") + 2;
				// The first '/' after the host start marks where the path begins. Every seeded URL
				// has such a slash; if one had none, indexOf would return -1, substring would
				// throw and onCreate would be rolled back.
				int inicioCaminho = url.indexOf('/', inicioHost);
				// HOST takes the text before the path, from index 0 for web rows or from
				// inicioHost for the rest, and CAMINHO takes everything from that slash on,
				// including a trailing '?'. For an SVRS AUT line, HOST gets the bare host and
				// CAMINHO starts with "/ws/". For QRCODE, HOST is the scheme plus the host and
				// CAMINHO ends in "?", so HOST+CAMINHO rebuilds the listed URL exactly. PORTA is
				// 443 on every row, and DESCRICAO and VERSAO stay NULL until the pass below.
				db.execSQL("INSERT INTO SEFAZ_SERVICOS (CD_AMBIENTE,CD_DESTINO,CD_MODELO,CD_SERVICO,HOST,PORTA,CAMINHO) VALUES (?,?,?,?,?,443,?)",
						new Object[]{ "" + ambiente, e[0], e[1], e[2],
								url.substring(web ? 0 : inicioHost, inicioCaminho), url.substring(inicioCaminho) });
			}
		}
		// This must run after all address rows exist, because the UPDATE matches by CD_SERVICO
		// alone. It sets the same description and version on every row with that code, across
		// destinations, models and both environments. EVT appears in 10 lines, so its "1.00" lands
		// on 20 rows, while QRCODE, seeded only for NFCE, lands on 10. Run before the loop above,
		// it would match nothing. A service code added to ENDERECOS but not to SERVICOS keeps NULL
		// in both columns.
		for (String[] s : SERVICOS)
			db.execSQL("UPDATE SEFAZ_SERVICOS SET DESCRICAO=?, VERSAO=? WHERE CD_SERVICO=?", new Object[]{ s[1], s[2], s[0] });
	}

	/**
	 * SQLiteOpenHelper calls this when an existing file's version is below the constructor's, then
	 * records the new version. Since the body is empty, such a call would leave every table and
	 * row as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
