/*
 * Reads and writes rows of the CHAVES_PIX table through the shared static db handle, which must be
 * assigned before use because every method dereferences it. A lookup by content returns a filled
 * ChavePix, while the other reads return raw cursors that the caller must close. Listing renames
 * ID_CHAVE as _id, the column name that Android cursor adapters need. Writes return the new row id
 * or the number of rows affected.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class ChavesPixDB
{
    /**
     * Holds one CHAVES_PIX row copied out of a cursor, so the cursor can be closed before the
     * caller uses the values.
     */
    public static class ChavePix
    {
        public int idChave;
        public String descricao;
        public String conteudo;
    }

    public static SQLiteDatabase db;

    public static ChavePix obterPeloConteudo(String conteudo) throws SQLiteException
    {
        Cursor c = db.rawQuery("SELECT * FROM CHAVES_PIX WHERE CONTEUDO=? ",
                new String[]{conteudo});

        ChavePix ch = null;

        // Only the first matching row is read, and null is returned when no key has exactly this
        // content.
        if (c.moveToFirst())
        {
            ch = new ChavePix();

            ch.idChave = c.getInt(c.getColumnIndex("ID_CHAVE"));
            ch.descricao = c.getString(c.getColumnIndex("DESCRICAO"));
            ch.conteudo = c.getString(c.getColumnIndex("CONTEUDO"));
        }

        c.close();

        return ch;
    }

    public static Cursor obter(int idChave) throws SQLiteException
    {
        return db.rawQuery("SELECT * FROM CHAVES_PIX WHERE ID_CHAVE=? ",
                new String[]{Integer.toString(idChave)});
    }

    /**
     * A null nome lists every key; otherwise nome matches anywhere in the description or the
     * content, so "loja" becomes "%loja%" and is bound to both placeholders.
     */
    public static Cursor listar(String nome) throws SQLiteException
    {
        String sql = "SELECT ID_CHAVE _id, DESCRICAO, CONTEUDO FROM CHAVES_PIX ";

        ArrayList<String> params = new ArrayList<>();

        if (nome != null)
        {
            sql += "WHERE ";
            sql += "(DESCRICAO LIKE ? OR CONTEUDO LIKE ?) ";

            nome = "%" + nome + "%";

            params.add(nome);
            params.add(nome);
        }

        Cursor c;

        // With no filter the SQL has no placeholders, so null selection args are passed.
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
     * Any failure is printed and reported as 0 rather than thrown, including the
     * NullPointerException raised when db has not been set.
     */
    public static int contar()
    {
        int qtde = 0;

        try
        {
            Cursor c = db.rawQuery("SELECT COUNT(*) QTDE FROM CHAVES_PIX ", null);

            if (c.moveToFirst())
                qtde = c.getInt(c.getColumnIndex("QTDE"));

            c.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return qtde;
    }

    public static int cadastrar(String descricao, String conteudo) throws SQLiteException
    {
        ContentValues cv = new ContentValues();

        cv.put("DESCRICAO", descricao);
        cv.put("CONTEUDO", conteudo);

        // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so callers receive -1
        // after the cast.
        long idChave = db.insert("CHAVES_PIX", null, cv);

        return (int) idChave;
    }

    public static int atualizar(int idChave, String descricao, String conteudo) throws SQLiteException
    {
        ContentValues cv = new ContentValues();

        cv.put("DESCRICAO", descricao);
        cv.put("CONTEUDO", conteudo);

        // Returns the number of rows changed, which is 0 when no key has that id.
        return db.update("CHAVES_PIX", cv, "ID_CHAVE=?", new String[]{Integer.toString(idChave)});
    }

    public static int excluir(int idChave) throws SQLiteException
    {
        return db.delete("CHAVES_PIX", "ID_CHAVE=?", new String[]{Integer.toString(idChave)});
    }
}
