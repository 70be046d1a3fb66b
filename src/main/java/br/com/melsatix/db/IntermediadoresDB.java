/*
 * Stores, deletes and reads the intermediary (CNPJ and name) attached to a sale, keyed by ID_VENDA
 * in the INTERMEDIADORES table, through the static db handle.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class IntermediadoresDB {
	public static SQLiteDatabase db;

	public static int adicionarIntermediador(int idVenda, String cnpj,
			String nome) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("ID_VENDA", idVenda);
		values.put("CNPJ_INTERMEDIADOR", cnpj);
		values.put("NOME_INTERMEDIADOR", nome);
		// SQLiteDatabase.insert returns the new row id, or -1 on failure, and the result is
		// narrowed here to int.
		return (int) db.insert("INTERMEDIADORES", null, values);
	}

	/**
	 * Removes every intermediary row of the sale; finding no matching row is not an error.
	 */
	public static void removerIntermediador(int idVenda) throws SQLiteException {
		db.delete("INTERMEDIADORES", "ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
	}

	public static Cursor obterIntermediador(int idVenda) throws SQLiteException {
		return db.rawQuery(
				"SELECT CNPJ_INTERMEDIADOR,NOME_INTERMEDIADOR "
						+ "FROM INTERMEDIADORES WHERE ID_VENDA=?",
				new String[] { Integer.toString(idVenda) });
	}
}
