/*
 * Read-only SQLite queries over the CIDADES, UFS and PAISES tables. Each method returns an open
 * Cursor, which the caller must close. Every method uses the static db handle, so that handle must
 * be assigned before any call. The three single-city lookups share one joined column list with
 * prefixed aliases (C_, U_, P_). The list methods alias the key as _id, so their cursors fit
 * Android cursor adapters.
 */
package br.com.melsatix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class EnderecosDB {
	/**
	 * Shared database handle. It stays null until the caller assigns it, and any query made before
	 * then throws NullPointerException.
	 */
	public static SQLiteDatabase db;

	/**
	 * Joins city to state to country. Because the joins are inner joins, a city whose state or
	 * country row is missing yields an empty cursor.
	 */
	public static Cursor obterCidade(int idCidade) throws SQLiteException {
		// @formatter:off
		return db
				.rawQuery(
						"SELECT C.ID_CIDADE,"
								+ "C.NOME C_NOME,"
								+ "C.CD_IBGE C_CD_IBGE,"
								+ "U.ID_UF,U.UF,"
								+ "U.NOME U_NOME,"
								+ "U.CD_IBGE U_CD_IBGE,"
								+ "P.ID_PAIS,P.CD_PAIS,"
								+ "P.NOME P_NOME "
								+ "FROM CIDADES C INNER JOIN UFS U ON C.ID_UF=U.ID_UF "
								+ "INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS "
								+ "WHERE C.ID_CIDADE=? "
								+ "ORDER BY C.NOME,U.UF ",
						new String[] { Integer.toString(idCidade) });
		// @formatter:on
	}

	public static Cursor obterCidadePeloIBGE(String cdIbge)
			throws SQLiteException {
		// @formatter:off
		return db
				.rawQuery(
						"SELECT C.ID_CIDADE,"
								+ "C.NOME C_NOME,"
								+ "C.CD_IBGE C_CD_IBGE,"
								+ "U.ID_UF,U.UF,"
								+ "U.NOME U_NOME,"
								+ "U.CD_IBGE U_CD_IBGE,"
								+ "P.ID_PAIS,P.CD_PAIS,"
								+ "P.NOME P_NOME "
								+ "FROM CIDADES C INNER JOIN UFS U ON C.ID_UF=U.ID_UF "
								+ "INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS "
								+ "WHERE C.CD_IBGE=? "
								+ "ORDER BY C.NOME,U.UF ",
						new String[] { cdIbge });
		// @formatter:on
	}

	/**
	 * Matches on a substring: the name "rio" becomes the argument %rio%. Cities whose state has
	 * the code EX are left out.
	 */
	public static Cursor pesquisarNomeCidade(String nome) {
		// @formatter:off
		return db
				.rawQuery(
						"SELECT C.ID_CIDADE,"
								+ "C.NOME C_NOME,"
								+ "C.CD_IBGE C_CD_IBGE,"
								+ "U.ID_UF, U.UF,"
								+ "U.NOME U_NOME,"
								+ "U.CD_IBGE U_CD_IBGE,"
								+ "P.ID_PAIS,P.CD_PAIS,"
								+ "P.NOME P_NOME "
								+ "FROM CIDADES C INNER JOIN UFS U ON C.ID_UF=U.ID_UF "
								+ "INNER JOIN PAISES P ON U.ID_PAIS=P.ID_PAIS "
								+ "WHERE C.NOME LIKE ? AND U.UF<>'EX' ORDER BY C.NOME,U.UF ",
						new String[] { "%" + nome + "%" });
		// @formatter:on
	}

	/**
	 * A null uf drops the WHERE clause and passes null arguments, so every state is listed,
	 * ordered by name.
	 */
	public static Cursor listarUf(String uf, int idPais) throws SQLiteException {
		String sql = "SELECT U.ID_UF _id, U.UF UF, U.NOME NOME, U.CD_IBGE CD_IBGE FROM UFS U ";
		String[] parametros = null;
		if (uf != null) {
			sql += "WHERE U.UF LIKE ? ";
			parametros = new String[] { "%" + uf + "%" };
		}
		sql += "ORDER BY U.NOME";
		return db.rawQuery(sql, parametros);
	}

	public static Cursor listarCidade(String nome, int idUf)
			throws SQLiteException {
		String sql = "SELECT C.ID_CIDADE _id, C.NOME C_NOME, UF.UF U_UF FROM CIDADES C INNER JOIN UFS UF ON C.ID_UF=UF.ID_UF ";
		String[] parametros = null;
		if (nome != null) {
			sql += "WHERE C.NOME LIKE ? ";
			parametros = new String[] { "%" + nome + "%" };
		}
		sql += "ORDER BY C.NOME";
		return db.rawQuery(sql, parametros);
	}

	/**
	 * There are two overloads: this one filters by the numeric state key, and the other matches
	 * the state code exactly through a join with UFS.
	 */
	public static Cursor listarCidadePorUf(int idUf) throws SQLiteException {
		return db.rawQuery(
				"SELECT C.ID_CIDADE _id, C.NOME C_NOME FROM CIDADES C WHERE C.ID_UF=? ORDER BY C.NOME",
				new String[] { idUf + "" });
	}

	public static Cursor listarCidadePorUf(String uf) throws SQLiteException {
		return db.rawQuery(
				"SELECT C.ID_CIDADE _id, C.NOME C_NOME FROM CIDADES C INNER JOIN UFS UF ON C.ID_UF=UF.ID_UF WHERE UF.UF=? ORDER BY C.NOME",
				new String[] { uf });
	}

}
