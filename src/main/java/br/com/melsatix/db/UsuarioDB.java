/*
 * Reads and writes the USUARIO table through a static database handle that callers must assign
 * first: salvarLogado inserts a row with LOGADO set to 1 and the given APPATIVADO value, and
 * atualizar rewrites APPATIVADO on every row where LOGADO is 1.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class UsuarioDB {

	public static SQLiteDatabase db;
	
	public static Cursor obter() throws SQLiteException {
		return db.rawQuery("SELECT * FROM USUARIO ",null);
	}
	public static void salvarLogado(int appAtivado) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("LOGADO", 1);
		values.put("APPATIVADO", appAtivado);
		db.insert("USUARIO", null, values);
	}
	public static void atualizar(int appAtivado) throws SQLiteException {
		ContentValues values = new ContentValues();
		values.put("APPATIVADO", appAtivado);
		db.update("USUARIO",values,"LOGADO=?",new String[]{"1"});
	}
}
