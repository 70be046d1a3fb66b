/*
 * Data access for the CLIENTES table over a static SQLiteDatabase that callers must set before any
 * call. Reads join CIDADES, UFS and SITUACOES_CLIENTES with LEFT JOINs, so a client without a city
 * or status is still returned and those columns come back null. A single lookup either builds a
 * small Cliente or returns a cursor. List cursors rename ID_CLIENTE as _id so they can feed
 * Android cursor adapters. Writes go through ContentValues and return the new id or the number of
 * affected rows, and every returned cursor must be closed by its caller.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class ClientesDB {
    /**
     * A minimal client snapshot holding the id, the name, the joined city name and the document
     * number; other columns are reachable only through the cursor methods.
     */
    public static class Cliente
    {
        public int idCliente;
        public String nome;
        public String cidade;
        public String cnpjcpf;
    }

    /**
     * Every method uses this handle, and none of them opens it, so a null handle makes each call
     * throw a NullPointerException.
     */
    public static SQLiteDatabase db;

    /**
     * Finds a client by exact CNPJ/CPF, optionally narrowed by person type. The char value 0 turns
     * off the type filter. Any other char is bound as a one-character string, so 'F' is compared
     * as "F". Returns null when no row matches.
     */
    public static Cliente obterPeloCNPJCPF(String cnpjcpf, char tipoPessoa) throws SQLiteException
    {
        Cursor c;

        if (tipoPessoa != 0)
        {
            String sql = "SELECT C.ID_CLIENTE,C.NOME C_NOME,C.NOME_FANTASIA,C.EMAIL,C.CNPJCPF,"
                    + "C.RG,C.ORGAO_RG,C.DATA_EMISSAO_RG,C.SEXO,"
                    + "C.INSCR_ESTADUAL,C.INSCR_MUNICIPAL,C.TIPO_PESSOA,C.DT_CADASTRO,"
                    + "C.LOGRADOURO,C.NUMERO,C.BAIRRO,C.COMPLEMENTO,C.CEP,"
                    + "C.FONE1,C.FONE2,C.CELULAR,C.CONTATO,"
                    + "C.ID_CIDADE,C.CD_SITUACAO_CLIENTE,CI.NOME CI_NOME,UF.UF,"
                    + "SC.DESCRICAO SC_DESCRICAO "
                    + "FROM CLIENTES C "
                    + "LEFT JOIN CIDADES CI ON C.ID_CIDADE=CI.ID_CIDADE "
                    + "LEFT JOIN UFS UF ON CI.ID_UF=UF.ID_UF "
                    + "LEFT JOIN SITUACOES_CLIENTES SC ON C.CD_SITUACAO_CLIENTE=SC.CD_SITUACAO_CLIENTE "
                    + "WHERE C.CNPJCPF=? ";

            sql += "AND C.TIPO_PESSOA=?";

            c = db.rawQuery(sql, new String[]{cnpjcpf, "" + tipoPessoa});
        }
        else
        {
            c = db.rawQuery("SELECT C.ID_CLIENTE,C.NOME C_NOME,C.NOME_FANTASIA,C.EMAIL,C.CNPJCPF,"
                            + "C.RG,C.ORGAO_RG,C.DATA_EMISSAO_RG,C.SEXO,"
                            + "C.INSCR_ESTADUAL,C.INSCR_MUNICIPAL,C.TIPO_PESSOA,C.DT_CADASTRO,"
                            + "C.LOGRADOURO,C.NUMERO,C.BAIRRO,C.COMPLEMENTO,C.CEP,"
                            + "C.FONE1,C.FONE2,C.CELULAR,C.CONTATO,"
                            + "C.ID_CIDADE,C.CD_SITUACAO_CLIENTE,CI.NOME CI_NOME,UF.UF,"
                            + "SC.DESCRICAO SC_DESCRICAO "
                            + "FROM CLIENTES C "
                            + "LEFT JOIN CIDADES CI ON C.ID_CIDADE=CI.ID_CIDADE "
                            + "LEFT JOIN UFS UF ON CI.ID_UF=UF.ID_UF "
                            + "LEFT JOIN SITUACOES_CLIENTES SC ON C.CD_SITUACAO_CLIENTE=SC.CD_SITUACAO_CLIENTE "
                            + "WHERE C.CNPJCPF=? ",
                    new String[]{cnpjcpf});
        }

        Cliente cliente = null;

        // Only the first row is used. Without an ORDER BY, which client is chosen when several
        // share the number is up to SQLite.
        if (c.moveToFirst())
        {
            cliente = new Cliente();

            cliente.idCliente = c.getInt(c.getColumnIndex("ID_CLIENTE"));
            cliente.nome = c.getString(c.getColumnIndex("C_NOME"));
            // CI_NOME comes from a LEFT JOIN, so it is null when the client has no matching city.
            cliente.cidade = c.getString(c.getColumnIndex("CI_NOME"));
            // Taken from the argument rather than the row, which gives the same value because the
            // match on the document is exact.
            cliente.cnpjcpf = cnpjcpf;
        }

        c.close();

        return cliente;
    }

    /**
     * Returns the full joined row for one id as an open cursor, which is empty when the id is
     * unknown.
     */
    public static Cursor obter(int idCliente) throws SQLiteException
    {
        return db.rawQuery("SELECT C.ID_CLIENTE,C.NOME C_NOME,C.NOME_FANTASIA,C.EMAIL,C.CNPJCPF,"
                        + "C.RG,C.ORGAO_RG,C.DATA_EMISSAO_RG,C.SEXO,"
                        + "C.INSCR_ESTADUAL,C.INSCR_MUNICIPAL,C.TIPO_PESSOA,C.DT_CADASTRO,"
                        + "C.LOGRADOURO,C.NUMERO,C.BAIRRO,C.COMPLEMENTO,C.CEP,"
                        + "C.FONE1,C.FONE2,C.CELULAR,C.CONTATO,"
                        + "C.ID_CIDADE,C.CD_SITUACAO_CLIENTE,CI.NOME CI_NOME,UF.UF,"
                        + "SC.DESCRICAO SC_DESCRICAO "
                        + "FROM CLIENTES C "
                        + "LEFT JOIN CIDADES CI ON C.ID_CIDADE=CI.ID_CIDADE "
                        + "LEFT JOIN UFS UF ON CI.ID_UF=UF.ID_UF "
                        + "LEFT JOIN SITUACOES_CLIENTES SC ON C.CD_SITUACAO_CLIENTE=SC.CD_SITUACAO_CLIENTE "
                        + "WHERE C.ID_CLIENTE=?",
                new String[]{Integer.toString(idCliente)});
    }

    /**
     * Covers every client with no filter or ordering. The city and state appear as their IBGE
     * codes (CD_CIDADE, CD_UF) and names instead of internal ids, and the status appears only as
     * its code.
     */
    public static Cursor exportar() throws SQLiteException
    {
        return db.rawQuery(
                "SELECT C.TIPO_PESSOA, C.CNPJCPF, C.NOME NOME, C.NOME_FANTASIA,"
                + "   C.EMAIL, C.RG, C.ORGAO_RG, C.DATA_EMISSAO_RG, C.SEXO, C.INSCR_ESTADUAL,"
                + "   C.INSCR_MUNICIPAL, C.DT_CADASTRO, C.LOGRADOURO, C.NUMERO, C.BAIRRO,"
                + "   C.COMPLEMENTO, C.CEP, C.FONE1, C.FONE2, C.CELULAR, C.CONTATO,"
                + "   CI.CD_IBGE CD_CIDADE, CI.NOME CIDADE, UF.CD_IBGE CD_UF, UF.UF, C.CD_SITUACAO_CLIENTE "
                + "FROM CLIENTES C "
                + "LEFT JOIN CIDADES CI ON C.ID_CIDADE=CI.ID_CIDADE "
                + "LEFT JOIN UFS UF ON CI.ID_UF=UF.ID_UF ",
                null);
    }

    /**
     * Applies no status filter, and by way of the next overload no person-type filter.
     */
    public static Cursor listar(String nome) throws SQLiteException
    {
        return listar(nome, false);
    }

    public static Cursor listar(String nome, boolean apenasAtivos) throws SQLiteException
    {
        // The ' ' person type matches none of J, F or E, so the three-argument version adds no
        // type condition.
        return listar(nome, apenasAtivos, ' ');
    }

    /**
     * A WHERE clause is added only when at least one filter applies. nome becomes four bound LIKE
     * parameters, while the status code and the person type are written into the SQL text, the
     * type only when it is J, F or E. Example: nome "ana", apenasAtivos true and 'F' give "(...
     * LIKE ? ...) AND C.CD_SITUACAO_CLIENTE='ATV' AND C.TIPO_PESSOA='F'", with "%ana%" bound four
     * times.
     */
    public static Cursor listar(String nome, boolean apenasAtivos, char tipoPessoa) throws SQLiteException
    {
        String sql = "SELECT C.ID_CLIENTE _id, C.NOME NOME, C.NOME_FANTASIA, C.EMAIL, C.CNPJCPF,"
                + " C.RG, C.ORGAO_RG, C.DATA_EMISSAO_RG, C.SEXO, C.INSCR_ESTADUAL,"
                + " C.INSCR_MUNICIPAL, C.TIPO_PESSOA, C.DT_CADASTRO, C.LOGRADOURO, C.NUMERO,"
                + " C.BAIRRO, C.COMPLEMENTO, C.CEP, C.FONE1, C.FONE2, C.CELULAR, C.CONTATO,"
                + " C.ID_CIDADE, C.CD_SITUACAO_CLIENTE, CI.NOME CI_NOME, SC.DESCRICAO SC_DESCRICAO "
                + "FROM CLIENTES C"
                + " LEFT JOIN CIDADES CI ON C.ID_CIDADE=CI.ID_CIDADE"
                + " LEFT JOIN SITUACOES_CLIENTES SC ON C.CD_SITUACAO_CLIENTE=SC.CD_SITUACAO_CLIENTE ";

        ArrayList<String> params = new ArrayList<>();

        if (nome != null || apenasAtivos || tipoPessoa == 'J' || tipoPessoa == 'F' || tipoPessoa == 'E')
        {
            sql += "WHERE ";

            if (nome != null)
            {
                // The parentheses keep the four-way OR search on name, trade name, document and
                // e-mail apart from the AND conditions that may follow.
                sql += "(C.NOME LIKE ? OR C.NOME_FANTASIA LIKE ? OR C.CNPJCPF LIKE ? OR C.EMAIL LIKE ?) ";

                if (apenasAtivos)
                    sql += "AND C.CD_SITUACAO_CLIENTE='ATV' ";

                if (tipoPessoa == 'J' || tipoPessoa == 'F' || tipoPessoa == 'E')
                    sql += "AND C.TIPO_PESSOA='" + tipoPessoa + "' ";

                nome = "%" + nome + "%";

                params.add(nome);
                params.add(nome);
                params.add(nome);
                params.add(nome);
            }
            else
            {
                if (apenasAtivos)
                {
                    sql += "C.CD_SITUACAO_CLIENTE='ATV' ";

                    if (tipoPessoa == 'J' || tipoPessoa == 'F' || tipoPessoa == 'E')
                        sql += "AND C.TIPO_PESSOA='" + tipoPessoa + "' ";
                }
                else
                {
                    // This branch runs only when nome is null and apenasAtivos is false, so the
                    // outer test has already ensured that tipoPessoa is J, F or E.
                    sql += "C.TIPO_PESSOA='" + tipoPessoa + "' ";
                }
            }
        }

        sql += "ORDER BY C.NOME ";

        Cursor c;

        // params is filled only when nome is given, so with no search text the query has no
        // placeholders and null args are passed.
        if (params.size() == 0)
            c = db.rawQuery(sql, null);
        else
        {
            String[] paramsArr = new String[params.size()];

            for (int p=0; p<params.size(); p++)
                paramsArr[p] = params.get(p);

            c = db.rawQuery(sql, paramsArr);
        }

        return c;
    }

    /**
     * Matches the document by prefix, so "123" becomes "123%" and finds every number starting with
     * those digits. A tipoPessoa of 0 skips the type condition, and results are always ordered by
     * name.
     */
    public static Cursor listarPorCnpjCpf(String cnpjcpf, char tipoPessoa) throws SQLiteException
    {
        String sql = "SELECT C.ID_CLIENTE _id, C.NOME NOME, C.NOME_FANTASIA, C.EMAIL, C.CNPJCPF,"
                + " C.RG, C.ORGAO_RG, C.DATA_EMISSAO_RG, C.SEXO, C.INSCR_ESTADUAL,"
                + " C.INSCR_MUNICIPAL, C.TIPO_PESSOA, C.DT_CADASTRO, C.LOGRADOURO, C.NUMERO,"
                + " C.BAIRRO, C.COMPLEMENTO, C.CEP, C.FONE1, C.FONE2, C.CELULAR, C.CONTATO,"
                + " C.ID_CIDADE, C.CD_SITUACAO_CLIENTE, CI.NOME CI_NOME, SC.DESCRICAO SC_DESCRICAO "
                + "FROM CLIENTES C"
                + " LEFT JOIN CIDADES CI ON C.ID_CIDADE=CI.ID_CIDADE"
                + " LEFT JOIN SITUACOES_CLIENTES SC ON C.CD_SITUACAO_CLIENTE=SC.CD_SITUACAO_CLIENTE "
                + "WHERE C.CNPJCPF LIKE ? ";

        if (tipoPessoa != 0)
        {
            sql += "AND C.TIPO_PESSOA=? ";
            sql += "ORDER BY C.NOME";

            return db.rawQuery(sql, new String[]{cnpjcpf + "%", "" + tipoPessoa});
        }
        else
        {
            sql += "ORDER BY C.NOME";

            return db.rawQuery(sql, new String[]{cnpjcpf + "%"});
        }
    }

    /**
     * Name, document, person type and status code are always written, even when null. Each later
     * field is put only when non-null, so omitted columns stay out of the INSERT. Returns the new
     * row id narrowed to int, or -1 when the insert fails.
     */
    public static int cadastrar(String nome, String cnpjcpf, String tipoPessoa, String cdSituacaoCliente, String nomeFantasia,
                                String email, String rg, String orgaoRg,
                                String dataEmissaoRg, String sexo,
                                String inscrEstadual, String inscrMunicipal, String logradouro,
                                String numero, String complemento, String cep, String bairro,
                                String fone1, String fone2, String celular, String contato) throws SQLiteException
    {
        ContentValues cv = new ContentValues();

        cv.put("NOME", nome);
        cv.put("CNPJCPF", cnpjcpf);
        cv.put("TIPO_PESSOA", tipoPessoa);
        cv.put("CD_SITUACAO_CLIENTE", cdSituacaoCliente);

        if (nomeFantasia != null)
            cv.put("NOME_FANTASIA", nomeFantasia);

        if (email != null)
            cv.put("EMAIL", email);

        if (rg != null)
            cv.put("RG", rg);

        if (orgaoRg != null)
            cv.put("ORGAO_RG", orgaoRg);

        if (dataEmissaoRg != null)
            cv.put("DATA_EMISSAO_RG", dataEmissaoRg);

        if (sexo != null)
            cv.put("SEXO", sexo);

        if (inscrEstadual != null)
            cv.put("INSCR_ESTADUAL", inscrEstadual);

        if (inscrMunicipal != null)
            cv.put("INSCR_MUNICIPAL", inscrMunicipal);

        if (logradouro != null)
            cv.put("LOGRADOURO", logradouro);

        if (numero != null)
            cv.put("NUMERO", numero);

        if (complemento != null)
            cv.put("COMPLEMENTO", complemento);

        if (cep != null)
            cv.put("CEP", cep);

        if (bairro != null)
            cv.put("BAIRRO", bairro);

        if (fone1 != null)
            cv.put("FONE1", fone1);

        if (fone2 != null)
            cv.put("FONE2", fone2);

        if (celular != null)
            cv.put("CELULAR", celular);

        if (contato != null)
            cv.put("CONTATO", contato);

        long idCliente = db.insert("CLIENTES", null, cv);

        return (int) idCliente;
    }

    /**
     * With incluirNulos false, a null argument leaves its column untouched. With incluirNulos
     * true, every column is written and nulls erase the stored values. For example, a null email
     * keeps the old e-mail when the flag is false and sets EMAIL to NULL when it is true. Returns
     * the number of rows changed, which is 0 for an unknown id.
     */
    public static int atualizar(int idCliente, String nome, String nomeFantasia, String email, String cnpjcpf,
                                String rg, String orgaoRg,
                                String dataEmissaoRg, String sexo,
                                String inscrEstadual, String inscrMunicipal,
                                String tipoPessoa,
                                String logradouro, String numero, String complemento, String cep, String bairro,
                                String fone1, String fone2, String celular, String contato,
                                String cdSituacaoCliente,
                                boolean incluirNulos) throws SQLiteException
    {
        ContentValues cv = new ContentValues();

        if (nome != null || incluirNulos)
            cv.put("NOME", nome);

        if (nomeFantasia != null || incluirNulos)
            cv.put("NOME_FANTASIA", nomeFantasia);

        if (email != null || incluirNulos)
            cv.put("EMAIL", email);

        if (cnpjcpf != null || incluirNulos)
            cv.put("CNPJCPF", cnpjcpf);

        if (rg != null || incluirNulos)
            cv.put("RG", rg);

        if (orgaoRg != null || incluirNulos)
            cv.put("ORGAO_RG", orgaoRg);

        if (dataEmissaoRg != null || incluirNulos)
            cv.put("DATA_EMISSAO_RG", dataEmissaoRg);

        if (sexo != null || incluirNulos)
            cv.put("SEXO", sexo);

        if (inscrEstadual != null || incluirNulos)
            cv.put("INSCR_ESTADUAL", inscrEstadual);

        if (inscrMunicipal != null || incluirNulos)
            cv.put("INSCR_MUNICIPAL", inscrMunicipal);

        if (tipoPessoa != null || incluirNulos)
            cv.put("TIPO_PESSOA", tipoPessoa);

        if (logradouro != null || incluirNulos)
            cv.put("LOGRADOURO", logradouro);

        if (numero != null || incluirNulos)
            cv.put("NUMERO", numero);

        if (complemento != null || incluirNulos)
            cv.put("COMPLEMENTO", complemento);

        if (cep != null || incluirNulos)
            cv.put("CEP", cep);

        if (bairro != null || incluirNulos)
            cv.put("BAIRRO", bairro);

        if (fone1 != null || incluirNulos)
            cv.put("FONE1", fone1);

        if (fone2 != null || incluirNulos)
            cv.put("FONE2", fone2);

        if (celular != null || incluirNulos)
            cv.put("CELULAR", celular);

        if (contato != null || incluirNulos)
            cv.put("CONTATO", contato);

        if (cdSituacaoCliente != null || incluirNulos)
            cv.put("CD_SITUACAO_CLIENTE", cdSituacaoCliente);

        return db.update("CLIENTES", cv, "ID_CLIENTE=?", new String[]{Integer.toString(idCliente)});
    }

    /**
     * Changes only ID_CIDADE, the key that the read queries use to join CIDADES and, through it,
     * UFS.
     */
    public static int atualizarCidade(int idCliente, int idCidade) throws SQLiteException
    {
        ContentValues cv = new ContentValues();

        cv.put("ID_CIDADE", idCidade);

        return db.update("CLIENTES", cv, "ID_CLIENTE=?", new String[]{Integer.toString(idCliente)});
    }

    /**
     * Lists status codes with their descriptions, sorted by description; these are the same codes,
     * such as 'ATV', that listar filters on.
     */
    public static Cursor listarSituacao() throws SQLiteException
    {
        return db.rawQuery("SELECT CD_SITUACAO_CLIENTE, DESCRICAO FROM SITUACOES_CLIENTES ORDER BY DESCRICAO", null);
    }

    /**
     * Returns the number of rows deleted, which is 0 when no client has that id.
     */
    public static int excluir(int idCliente) throws SQLiteException
    {
        return db.delete("CLIENTES", "ID_CLIENTE=?", new String[]{Integer.toString(idCliente)});
    }

    /**
     * Unlike ChavesPixDB.contar, errors propagate here. The moveToFirst result is not checked
     * because COUNT(*) always yields exactly one row.
     */
    public static int contar() throws SQLiteException
    {
        Cursor c = db.rawQuery("SELECT COUNT(*) QTDE FROM CLIENTES", null);
        c.moveToFirst();
        int qtde = c.getInt(c.getColumnIndex("QTDE"));
        c.close();

        return qtde;
    }
}
