/*
 * Records backup runs in RELATORIOS_BACKUPS and lists them by execution date, with optional date
 * bounds and an optional offset, through the shared static db.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import waba.util.SimpleStringUtils;

public class RelatoriosBackupsDB {

    public static SQLiteDatabase db;

    /**
     * Insert errors are printed and not rethrown, so callers get no return value or exception
     * either way.
     */
    public static void salvar(int idBackup, int status, String dtExecucao, String descricao) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("ID_BACKUP",idBackup);
            cv.put("STATUS",status);
            cv.put("DT_EXECUCAO",dtExecucao);
            cv.put("DESCRICAO",descricao);
            db.insert("RELATORIOS_BACKUPS", null, cv);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each non-empty bound adds one clause and its value in matching order; both bounds are
     * inclusive.
     */
    public static Cursor listar(String dtInicial, String dtFinal, int numRegPular) throws SQLiteException {

        ArrayList<String> clausulas = new ArrayList<String>();
        ArrayList<String> clausulasVals = new ArrayList<String>();

        if (!SimpleStringUtils.isEmpty(dtInicial)) {
            clausulas.add("DT_EXECUCAO >= ? ");
            clausulasVals.add(dtInicial);
        }

        if (!SimpleStringUtils.isEmpty(dtFinal)) {
            clausulas.add("DT_EXECUCAO <= ? ");
            clausulasVals.add(dtFinal);
        }

        String sql = "SELECT * FROM RELATORIOS_BACKUPS ";

        if (clausulas.size() > 0) {

            String sqlC = "SELECT * FROM RELATORIOS_BACKUPS " +
                    "WHERE ";

            // With both bounds this builds "WHERE DT_EXECUCAO >= ? and DT_EXECUCAO <= ? and ". The
            // trim then leaves the trailing space that comes before ORDER BY.
            for (String s : clausulas) sqlC += s + "and ";

            // remove o último "and "
            sql = sqlC.substring(0, sqlC.length() - 4);
        }

        sql += "ORDER BY DT_EXECUCAO ";

        // The offset is appended as a literal int, not bound. A LIMIT of -1 means no limit and is
        // needed because SQLite accepts OFFSET only after a LIMIT.
        if (numRegPular > 0) sql += "LIMIT -1 OFFSET " + numRegPular;

        return db.rawQuery(sql, clausulasVals.toArray(new String[clausulasVals.size()]));
    }

}
