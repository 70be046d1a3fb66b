/*
 * Manages sessions of an issuing company: opening and closing them, tracking operators, recording
 * supply and withdrawal entries, and reporting totals. A session stays open while DT_FECHAMENTO is
 * null. abrir inserts a session, and fechar stamps its closing time once. listar builds a
 * Movimento for each session, summing the non-cancelled invoices issued between its opening and
 * closing times plus its supply-minus-withdrawal balance. The balance methods combine
 * obterPagamentos, obterSuprimento and obterSangria, and each runs its own query through the
 * static db handle.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.com.melsatix.util.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class MovimentosDB {
    public static SQLiteDatabase db;


    /**
     * Serializable summary of one session, built by listar. notas holds the ids of the invoices
     * counted, and total is their sum plus the session's supply-minus-withdrawal balance.
     */
    public static class Movimento implements Serializable {
        private static final long serialVersionUID = 1L;
        public int idMovimento;
        public String dtAbertura;
        public String dtFechamento;
        public ArrayList<Integer> notas = new ArrayList<Integer>();
        public String nomeOperador;
        public float total;
    }

    /**
     * Finds the company's session that has no closing time. The LEFT JOIN keeps sessions without
     * an operator, whose operator columns then read null. The INNER JOIN drops sessions whose
     * company has no EMPRESAS_EMISSORAS row.
     */
    public static Cursor obterAberto(int idEmpresa) {
        return db.rawQuery(
                "SELECT M.ID_MOVIMENTO,M.DT_ABERTURA,M.DT_FECHAMENTO,M.ID_EMPRESA,"
                        + "M.ID_OPERADOR,O.LOGIN,O.SENHA,O.NOME,O.TELEFONE,O.CELULAR,O.EMAIL,O.IND_BLOQUEADO "
                        + "FROM MOVIMENTOS M "
                        + "INNER JOIN EMPRESAS_EMISSORAS E ON M.ID_EMPRESA=E.ID_EMPRESA "
                        + "LEFT JOIN OPERADORES O ON M.ID_OPERADOR=O.ID_OPERADOR "
                        + "WHERE M.ID_EMPRESA=? AND DT_FECHAMENTO IS NULL",
                new String[]{"" + idEmpresa});
    }

    /**
     * A zero operator id or a null token leaves that column out of the insert. Returns the new row
     * id, or -1 on failure.
     */
    public static int abrir(int idEmpresa, int idOperador, String token) {
        ContentValues values = new ContentValues();
        values.put("DT_ABERTURA", Util.dataPadrao(new Date()));
        values.put("ID_EMPRESA", idEmpresa);
        if (idOperador != 0)
            values.put("ID_OPERADOR", idOperador);
        if (token != null)
            values.put("TOKEN", token);
        return (int) db.insert("MOVIMENTOS", null, values);
    }

    /**
     * The DT_FECHAMENTO IS NULL guard means a session can only be closed once. A second call on
     * the same session updates no row and returns false, and so does an unknown id.
     */
    public static boolean fechar(int idMovimento) {
        ContentValues values = new ContentValues();
        values.put("DT_FECHAMENTO", Util.dataPadrao(new Date()));
        return 0 < db
                .update("MOVIMENTOS",
                        values,
                        "ID_MOVIMENTO=? AND DT_FECHAMENTO IS NULL",
                        new String[]{"" + idMovimento});
    }

    public static int inserirOperador(String login, String senha, String nome,
                                      String telefone, String celular, String email, int bloqueado) {
        ContentValues values = new ContentValues();
        values.put("LOGIN", login);
        values.put("SENHA", senha);
        values.put("NOME", nome);
        values.put("TELEFONE", telefone);
        values.put("CELULAR", celular);
        values.put("EMAIL", email);
        values.put("IND_BLOQUEADO", bloqueado);
        return (int) db.insert("OPERADORES", null, values);
    }

    /**
     * Looks the operator up by name. If none exists, it inserts one that uses the name as both
     * login and name and is not blocked, then queries again so the returned cursor holds that row.
     */
    public static Cursor obterOperador(String nome) {
        Cursor c = db
                .rawQuery(
                        "SELECT ID_OPERADOR,LOGIN,SENHA,TELEFONE,CELULAR,EMAIL,IND_BLOQUEADO "
                                + "FROM OPERADORES WHERE NOME=? ",
                        new String[]{nome});
        if (c.getCount() == 0) {
            c.close();
            inserirOperador(nome, null, nome, null, null, null, 0);
            c = db.rawQuery(
                    "SELECT ID_OPERADOR,LOGIN,SENHA,TELEFONE,CELULAR,EMAIL,IND_BLOQUEADO "
                            + "FROM OPERADORES WHERE NOME=? ",
                    new String[]{nome});
        }
        return c;
    }

    public static int contarOperadores() {
        Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) QTDE FROM OPERADORES WHERE IND_BLOQUEADO=0 ",
                null);
        // COUNT(*) always yields one row, so moveToFirst needs no check. Only operators with
        // IND_BLOQUEADO=0 are counted.
        cursor.moveToFirst();
        int ret = cursor.getInt(cursor.getColumnIndex("QTDE"));
        cursor.close();
        return ret;
    }

    public static ArrayList<Movimento> listar(int idEmpresa, String dtInicio,
                                              String dtFim) {
        ArrayList<String> args = new ArrayList<String>();
        args.add("" + idEmpresa);
        String sql = "SELECT ID_MOVIMENTO, DT_ABERTURA, DT_FECHAMENTO, ID_EMPRESA, NOME FROM MOVIMENTOS M LEFT JOIN OPERADORES O ON O.ID_OPERADOR = M.ID_OPERADOR WHERE M.ID_EMPRESA=? ";
        // Both date bounds are optional and are compared as stored text against DT_ABERTURA. Each
        // non-null bound appends its clause and its argument in matching order.
        if (dtInicio != null) {
            sql += "AND M.DT_ABERTURA >= ? ";
            args.add(dtInicio);
        }
        if (dtFim != null) {
            sql += "AND M.DT_ABERTURA <= ? ";
            args.add(dtFim);
        }
        sql += "ORDER BY ID_MOVIMENTO DESC";
        ArrayList<Movimento> lista = new ArrayList<Movimento>();
        Cursor cursor = db.rawQuery(sql, args.toArray(new String[]{}));
        while (cursor.moveToNext()) {
            Movimento movimento = new Movimento();
            movimento.idMovimento = cursor.getInt(cursor
                    .getColumnIndex("ID_MOVIMENTO"));
            movimento.dtAbertura = cursor.getString(cursor
                    .getColumnIndex("DT_ABERTURA"));
            movimento.dtFechamento = cursor.getString(cursor
                    .getColumnIndex("DT_FECHAMENTO"));
            movimento.nomeOperador = cursor.getString(cursor
                    .getColumnIndex("NOME"));

            // Obter notas emitidas
            sql = "SELECT ID_NOTA_FISCAL, TOTAL FROM NOTAS_FISCAIS NF INNER JOIN "
                    + "(SELECT ID_VENDA, SUM(VALOR_TOTAL)-"
                    + "IFNULL(SUM(DESCONTO),0)+IFNULL(SUM(ACRESCIMO),0) TOTAL "
                    + "FROM VENDAS_DETALHES GROUP BY ID_VENDA ) VD "
                    + "ON VD.ID_VENDA = NF.ID_VENDA "
                    + "WHERE NF.DT_EMISSAO >= ? AND NF.IND_CANCELADA = 0 ";
            // Where data between Data Abertura e Data Fechamento
            args = new ArrayList<String>();
            // Each invoice total comes from its sale details: the sum of VALOR_TOTAL, minus summed
            // DESCONTO, plus summed ACRESCIMO, with missing discounts or surcharges counted as 0.
            // For example, 100 in values with a 10 discount and no surcharge gives 90.
            args.add(movimento.dtAbertura);
            // An open session has no closing time, so it counts every non-cancelled invoice issued
            // from its opening onward.
            if (movimento.dtFechamento != null) {
                sql += "AND NF.DT_EMISSAO <= ? ";
                args.add(movimento.dtFechamento);
            }

            Cursor c = db.rawQuery(sql, args.toArray(new String[]{}));
            c.moveToFirst();
            while (!c.isAfterLast()) {
                movimento.total += c.getFloat(c.getColumnIndex("TOTAL"));
                movimento.notas.add(c.getInt(c.getColumnIndex("ID_NOTA_FISCAL")));
                c.moveToNext();
            }
            c.close();
            // Adds this session's supply minus withdrawal. For example, invoices of 90 with 50
            // supplied and 20 withdrawn give a total of 120.
            movimento.total += obterSaldo(movimento.idMovimento);
            lista.add(movimento);
        }
        cursor.close();
        return lista;
    }

    /**
     * Reads the session's opening and closing times, then sums VALOR over the payments that
     * NotasFiscaisDB.listarPagamentos returns for that span and whose TP_FORMA_PAGAMENTO is DNR.
     * The session row must exist, because its columns are read right after moveToFirst.
     */
    public static float obterPagamentos(int idMovimento) {

        Cursor cursor = db
                .rawQuery(
                        "SELECT DT_ABERTURA, DT_FECHAMENTO, ID_EMPRESA FROM MOVIMENTOS WHERE ID_MOVIMENTO = ? ",
                        new String[]{"" + idMovimento});
        cursor.moveToFirst();
        String dtAbertura = cursor.getString(cursor
                .getColumnIndex("DT_ABERTURA"));
        String dtFechamento = cursor.getString(cursor
                .getColumnIndex("DT_FECHAMENTO"));
        cursor.close();
        Cursor c = NotasFiscaisDB.listarPagamentos(dtAbertura, dtFechamento,
                false);
        float total = 0;
        while (c.moveToNext()) {
            if ("DNR".equals(c.getString(c.getColumnIndex("TP_FORMA_PAGAMENTO")))) {
                total += c.getFloat(c.getColumnIndex("VALOR"));
            }
        }
        c.close();
        return total;
    }

    /*
     * Ir para o caixa do total de Reforço E Devolução
     */
    public static int suprimento(int idMovimento, float valor, String data) {
        ContentValues values = new ContentValues();
        values.put("ID_MOVIMENTO", idMovimento);
        values.put("VALOR", valor);
        values.put("DATA", data);
        return (int) db.insert("SUPRIMENTO", null, values);
    }

    public static float obterSuprimento(int idMovimento) {
        Cursor cursor;
        // A zero id sums the entries of all sessions; any other id sums only that session's
        // entries. IFNULL turns an empty sum into 0, so entries of 50 and 25.5 give 75.5, and no
        // entries give 0.
        if (idMovimento != 0) {
            String sql = "SELECT ROUND(IFNULL(SUM(VALOR),0),2) TOTAL FROM SUPRIMENTO ";
            sql += "WHERE ID_MOVIMENTO = ?";
            cursor = db.rawQuery(sql, new String[]{"" + idMovimento});
        } else {
            cursor = db.rawQuery(
                    "SELECT ROUND(IFNULL(SUM(VALOR),0),2) TOTAL FROM SUPRIMENTO ",
                    null);
        }
        cursor.moveToFirst();
        float ret = cursor.getFloat(cursor.getColumnIndex("TOTAL"));
        cursor.close();
        return ret;
    }

    /*
     * Retirar do caixa do total de Reforço E Devolução
     */
    public static int sangria(int idMovimento, float valor, String data) {
        ContentValues values = new ContentValues();
        values.put("ID_MOVIMENTO", idMovimento);
        values.put("VALOR", valor);
        values.put("DATA", data);
        // Works like suprimento but writes to SANGRIA; obterSangria later subtracts these amounts
        // from the balance.
        return (int) db.insert("SANGRIA", null, values);
    }

    public static float obterSangria(int idMovimento) {
        Cursor cursor;
        // Mirrors obterSuprimento: a zero id sums every session, and no rows yield 0.
        if (idMovimento != 0) {
            String sql = "SELECT ROUND(IFNULL(SUM(VALOR),0),2) TOTAL FROM SANGRIA ";
            sql += "WHERE ID_MOVIMENTO = ?";
            cursor = db.rawQuery(sql, new String[]{"" + idMovimento});
        } else {
            cursor = db.rawQuery(
                    "SELECT ROUND(IFNULL(SUM(VALOR),0),2) TOTAL FROM SANGRIA ",
                    null);
        }
        cursor.moveToFirst();
        float ret = cursor.getFloat(cursor.getColumnIndex("TOTAL"));
        cursor.close();
        return ret;
    }

    /**
     * Supply minus withdrawal: 100 supplied and 30 withdrawn give 70. An id of 0 spans all
     * sessions.
     */
    public static float obterSaldo(int idMovimento) {
        return obterSuprimento(idMovimento) - obterSangria(idMovimento);
    }

    /**
     * Adds the payments from obterPagamentos to the balance: 200 paid, 100 supplied and 30
     * withdrawn give 270.
     */
    public static float obterSaldoDinheiro(int idMovimento) {
        return obterPagamentos(idMovimento) + obterSuprimento(idMovimento)
                - obterSangria(idMovimento);
    }
}
