/*
 * Static SQLite helpers for the product catalogue: product queries return open Cursors over
 * PRODUTOS joined to UNIDADES_PRODUTOS, other queries cover favourites, units and origins, and
 * writes go through ContentValues. Every method uses the shared static db, which must be assigned
 * before the first call. Methods that return a Cursor leave closing it to the caller, while the
 * methods that return a number close their own cursors. atualizar and cadastrarOuAtualizar compute
 * the stored stock by reading the current row through obter before writing, so the two stock
 * columns hold both the last informed balance and the movement since then.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class ProdutosDB {

    /**
     * Shared connection for every method here; it stays null until assigned from outside, and any
     * call made before that fails when it is dereferenced.
     */
    public static SQLiteDatabase db;

    /**
     * Looks up one product by id; the WHERE uses the _id alias from the select list, which SQLite
     * resolves to P.ID_PRODUTO. Because of the inner join, a product whose ID_UNIDADE_PRODUTO has
     * no matching unit gives an empty cursor, the same as an unknown id.
     */
    public static Cursor obter(int idProduto) throws SQLiteException {

        String sql = "SELECT P.ID_PRODUTO _id," +
	        "P.CD_PRODUTO," +
            "P.GTIN," +
            "P.DESCRICAO," +
            "P.PRECO_UNITARIO," +
            "UN.NOME UN_NOME," +
            "UN.DESCRICAO UN_DESCRICAO," +
            "UN.PODE_FRACIONAR UN_PODE_FRACIONAR," +
            "P.ID_UNIDADE_PRODUTO," +
            "P.NCM," +
            "P.CEST, " +
            "P.TAXA_ICMS," +
            "P.TAXA_PIS," +
            "P.TAXA_COFINS," +
            "P.TAXA_IPI," +
            "P.TAXA_ISSQN," +
            "P.CST," +
            "P.CST_PIS," +
            "P.CST_COFINS," +
            "P.EX_TIPI," +
            "P.TP_SERVICO," +
            "P.CD_ORIGEM, " +
            "P.FCP, " +
	        "P.QTDE_ESTOQUE, " +
	        "QTDE_ESTOQUE_ANTERIOR " +
            "FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO " +
            "WHERE _id=?";

        // rawQuery binds only strings, so the id is passed as its decimal text, e.g. 42 becomes
        // "42".
        String[] selectionArgs = new String[]{ Integer.toString(idProduto) };

        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * The export column set differs from the lookup queries: it has no _id alias and no unit name
     * or stock columns, but it includes IAT and IPPT. The join still drops products whose unit row
     * is missing.
     */
    public static Cursor exportar() throws SQLiteException{

        String sql = "SELECT P.CD_PRODUTO," +
            "P.GTIN," +
            "P.DESCRICAO," +
            "P.PRECO_UNITARIO," +
            "P.ID_UNIDADE_PRODUTO," +
            "P.NCM," +
            "P.CEST, " +
            "P.TAXA_ICMS," +
            "P.TAXA_PIS," +
            "P.TAXA_COFINS," +
            "P.TAXA_IPI," +
            "P.TAXA_ISSQN," +
            "P.CST," +
            "P.CST_PIS," +
            "P.CST_COFINS," +
            "P.IAT," +
            "P.IPPT," +
            "P.EX_TIPI," +
            "P.TP_SERVICO," +
            "P.CD_ORIGEM " +
            "FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO";

        return db.rawQuery(sql, null);
    }

    /**
     * Exact match on either GTIN or CD_PRODUTO, with the same value bound to both placeholders;
     * the cursor can hold several rows if one product's GTIN equals another's code. CD_ORIGEM is
     * not among the selected columns here.
     */
    public static Cursor obterPorGTINouCodigo(String codigoOuGtin) throws SQLiteException {

        String sql = "SELECT P.ID_PRODUTO _id," +
	        "P.CD_PRODUTO," +
            "P.GTIN," +
            "P.DESCRICAO," +
            "P.PRECO_UNITARIO," +
            "UN.NOME UN_NOME," +
            "UN.DESCRICAO UN_DESCRICAO," +
            "UN.PODE_FRACIONAR UN_PODE_FRACIONAR," +
            "P.ID_UNIDADE_PRODUTO," +
            "P.NCM," +
            "P.CEST, " +
            "P.TAXA_ICMS," +
            "P.TAXA_PIS," +
            "P.TAXA_COFINS," +
            "P.TAXA_IPI," +
            "P.TAXA_ISSQN," +
            "P.CST," +
            "P.CST_PIS," +
            "P.CST_COFINS," +
            "P.EX_TIPI," +
            "P.TP_SERVICO, " +
            "P.FCP, " +
            "P.QTDE_ESTOQUE, " +
            "QTDE_ESTOQUE_ANTERIOR " +
            "FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO " +
            "WHERE GTIN=? OR CD_PRODUTO=?";

        String[] selectionArgs = new String[]{ codigoOuGtin, codigoOuGtin };

        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Prefix search on the product code: the appended % makes "12" match "12" and "123" but not
     * "012". A % or _ typed by the user also acts as a wildcard, and with no ORDER BY the row
     * order is whatever SQLite returns.
     */
    public static Cursor pesquisarPorCodigo(String codigo) throws SQLiteException {

        String sql = "SELECT P.ID_PRODUTO _id," +
	        "P.CD_PRODUTO," +
            "P.GTIN," +
            "P.DESCRICAO," +
            "P.PRECO_UNITARIO," +
            "UN.NOME UN_NOME," +
            "UN.DESCRICAO UN_DESCRICAO," +
            "UN.PODE_FRACIONAR UN_PODE_FRACIONAR," +
            "P.ID_UNIDADE_PRODUTO," +
            "P.NCM," +
            "P.CEST, " +
            "P.TAXA_ICMS," +
            "P.TAXA_PIS," +
            "P.TAXA_COFINS," +
            "P.TAXA_IPI," +
            "P.TAXA_ISSQN," +
            "P.CST," +
            "P.CST_PIS," +
            "P.CST_COFINS," +
            "P.EX_TIPI," +
            "P.TP_SERVICO," +
            "P.CD_ORIGEM, " +
            "P.FCP, " +
	        "P.QTDE_ESTOQUE, " +
	        "QTDE_ESTOQUE_ANTERIOR " +
            "FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO " +
            "WHERE CD_PRODUTO LIKE ?";

        String[] selectionArgs = new String[]{ codigo+"%"};

        return db.rawQuery(sql, selectionArgs);
    }

	/**
	 * Substring search in description or code, with the same %value% pattern bound to both LIKEs;
	 * results are sorted by description.
	 */
	public static Cursor pesquisarPorDescricao(String descricao) throws SQLiteException {

		String sql = "SELECT P.ID_PRODUTO _id," +
				"P.CD_PRODUTO," +
				"P.GTIN," +
				"P.DESCRICAO," +
				"P.PRECO_UNITARIO," +
				"UN.NOME UN_NOME," +
				"UN.DESCRICAO UN_DESCRICAO," +
				"UN.PODE_FRACIONAR UN_PODE_FRACIONAR," +
				"P.ID_UNIDADE_PRODUTO," +
				"P.NCM," +
				"P.CEST, " +
				"P.TAXA_ICMS," +
				"P.TAXA_PIS," +
				"P.TAXA_COFINS," +
				"P.TAXA_IPI," +
				"P.TAXA_ISSQN," +
				"P.CST," +
				"P.CST_PIS," +
				"P.CST_COFINS," +
				"P.EX_TIPI," +
				"P.TP_SERVICO," +
				"P.CD_ORIGEM, " +
				"P.FCP, " +
				"P.QTDE_ESTOQUE, " +
				"QTDE_ESTOQUE_ANTERIOR " +
				"FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO " +
				"WHERE P.DESCRICAO LIKE ? OR CD_PRODUTO LIKE ? " +
				"ORDER BY P.DESCRICAO";

		String[] selectionArgs = new String[]{ "%"+descricao+"%" , "%"+descricao+"%"};

		return db.rawQuery(sql, selectionArgs);
	}

    /**
     * Full listing without paging: an offset of 0 makes the other overload leave out the OFFSET
     * clause.
     */
    public static Cursor listar(String filtro) throws SQLiteException {
        return listar(filtro, 0);
    }

    /**
     * Builds the SQL step by step and collects bind values in listArgs in the order the ?
     * placeholders appear, so the filter values must be added before the offset. A null filtro
     * leaves out the WHERE. An empty string gives "%%", which matches every row where at least one
     * of code, GTIN or description is non-null.
     */
    public static Cursor listar(String filtro, int numRegPular) throws SQLiteException{

        ArrayList<String> listArgs = new ArrayList<String>();

        String sql = "SELECT P.ID_PRODUTO _id," +
	        "P.CD_PRODUTO," +
            "P.GTIN," +
            "P.DESCRICAO," +
            "P.PRECO_UNITARIO, " +
            "UN.DESCRICAO UN_DESCRICAO, " +
	        "P.ID_UNIDADE_PRODUTO, " +
            "P.NCM," +
            "P.CEST," +
            "P.TAXA_ICMS," +
            "P.TAXA_PIS," +
            "P.TAXA_COFINS," +
            "P.TAXA_IPI," +
            "P.TAXA_ISSQN," +
            "P.CST," +
            "P.CST_PIS," +
            "P.CST_COFINS," +
            "P.EX_TIPI," +
            "P.TP_SERVICO, " +
            "P.FCP, " +
            "P.QTDE_ESTOQUE, " +
            "QTDE_ESTOQUE_ANTERIOR, " +
	        "UN.PODE_FRACIONAR UN_PODE_FRACIONAR " +
            "FROM PRODUTOS P INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO ";

        if (filtro != null) {

            sql += "WHERE P.CD_PRODUTO LIKE ? OR P.GTIN LIKE ? OR P.DESCRICAO LIKE ? ";
            
            // Example: filtro "ab" becomes "%ab%" and is bound three times, once for each LIKE.
            String filtroFormatado = "%"+filtro+"%";
            listArgs.add(filtroFormatado);
            listArgs.add(filtroFormatado);
            listArgs.add(filtroFormatado);
        }

        // ORDER BY has to come before the LIMIT/OFFSET clause appended below.
        sql += "ORDER BY P.DESCRICAO ";

        if (numRegPular > 0) {

            // SQLite accepts OFFSET only after a LIMIT, and a negative LIMIT means no upper bound,
            // so this only skips rows. Example: filtro "ab" with numRegPular 20 gives the args
            // "%ab%", "%ab%", "%ab%", "20".
            sql += "LIMIT -1 OFFSET ?";

            listArgs.add( Integer.toString(numRegPular) );
        }


        // With neither filter nor offset there are no placeholders, so null is passed instead of
        // an empty array.
        if (listArgs.size() == 0) return db.rawQuery(sql, null);
        else return db.rawQuery(sql, listArgs.toArray(new String[]{}));
    }

    /**
     * Adds the product to FAVORITOS or removes it. When adding, it returns the new row id (-1 if
     * the insert fails), or 0 if the product is already a favourite. When removing, it returns how
     * many FAVORITOS rows were deleted, which is 0 if there were none.
     */
    public static int favoritar(int idProduto, boolean favoritar) {

        if (favoritar) {

            // The existence check reuses obterFavorito, whose inner joins count a FAVORITOS row
            // only if its product and that product's unit still exist.
            Cursor c = ProdutosDB.obterFavorito(idProduto);

            boolean bInserir = c.getCount() == 0;

            // The cursor is closed before the branch, so it is not left open whether or not an
            // insert follows.
            c.close();

            if (bInserir) {

                ContentValues cv = new ContentValues();
                cv.put("ID_PRODUTO", idProduto);

                return (int)db.insert("FAVORITOS", null, cv);
            }
            else return 0;
        }
        else {

            // Deletes every FAVORITOS row for this product, so a product listed more than once is
            // cleared completely.
            return db.delete("FAVORITOS", "ID_PRODUTO=?", new String[]{ "" + idProduto });
        }
    }

    /**
     * Returns the favourite row joined with its product and unit; an empty cursor means the
     * product is not a favourite, or its product or unit row is gone.
     */
    public static Cursor obterFavorito(int idProduto) {

        return db.rawQuery("SELECT F.ID_FAVORITO," +
                "P.ID_PRODUTO _id," +
	            "P.CD_PRODUTO, " +
                "P.GTIN," +
                "P.DESCRICAO," +
                "P.PRECO_UNITARIO," +
                "UN.NOME UN_NOME," +
                "UN.DESCRICAO UN_DESCRICAO," +
                "UN.PODE_FRACIONAR UN_PODE_FRACIONAR," +
                "P.ID_UNIDADE_PRODUTO," +
                "P.NCM," +
                "P.CEST, " +
                "P.TAXA_ICMS," +
                "P.TAXA_PIS," +
                "P.TAXA_COFINS," +
                "P.TAXA_IPI," +
                "P.TAXA_ISSQN," +
                "P.CST," +
                "P.CST_PIS," +
                "P.CST_COFINS," +
                "P.EX_TIPI," +
                "P.TP_SERVICO, " +
                "P.FCP, " +
                "P.QTDE_ESTOQUE, " +
                "QTDE_ESTOQUE_ANTERIOR " +
                "FROM FAVORITOS F " +
                "INNER JOIN PRODUTOS P ON F.ID_PRODUTO=P.ID_PRODUTO " +
                "INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO " +
                "WHERE P.ID_PRODUTO = ?", new String[]{ "" + idProduto });
    }

    /**
     * Lists all favourites with product details; there is no ORDER BY, so callers cannot rely on
     * the row order.
     */
    public static Cursor listarFavoritos() {

        String sql = "SELECT F.ID_FAVORITO," +
                "P.ID_PRODUTO _id," +
	            "P.CD_PRODUTO," +
                "P.GTIN," +
                "P.DESCRICAO," +
                "P.PRECO_UNITARIO," +
                "UN.NOME UN_NOME," +
                "UN.DESCRICAO UN_DESCRICAO," +
                "UN.PODE_FRACIONAR UN_PODE_FRACIONAR," +
                "P.ID_UNIDADE_PRODUTO," +
                "P.NCM," +
                "P.CEST, " +
                "P.TAXA_ICMS," +
                "P.TAXA_PIS," +
                "P.TAXA_COFINS," +
                "P.TAXA_IPI," +
                "P.TAXA_ISSQN," +
                "P.CST," +
                "P.CST_PIS," +
                "P.CST_COFINS," +
                "P.EX_TIPI," +
                "P.TP_SERVICO, " +
                "P.FCP, " +
                "P.QTDE_ESTOQUE, " +
                "QTDE_ESTOQUE_ANTERIOR " +
                "FROM FAVORITOS F " +
                "INNER JOIN PRODUTOS P ON F.ID_PRODUTO=P.ID_PRODUTO " +
                "INNER JOIN UNIDADES_PRODUTOS UN ON P.ID_UNIDADE_PRODUTO=UN.ID_UNIDADE_PRODUTO";

        return db.rawQuery(sql, null);
    }

    /**
     * Deletes a product in three steps. Sale detail rows are kept but get ID_PRODUTO set to NULL,
     * so none of them still points at the deleted id. Then the favourite entry is removed, and
     * finally the PRODUTOS row is deleted. Returns the number of product rows deleted, 0 for an
     * unknown id.
     */
    public static int excluir(int idProduto) throws SQLiteException{

        ContentValues cv = new ContentValues();
        cv.putNull("ID_PRODUTO");

        db.update("VENDAS_DETALHES", cv, "ID_PRODUTO=?", new String[]{ Integer.toString(idProduto) });

        ProdutosDB.favoritar(idProduto, false);

        return db.delete("PRODUTOS", "ID_PRODUTO=?", new String[]{ Integer.toString(idProduto) });
    }

    /**
     * Inserts a new product and returns its row id cast to int, or -1 when the insert fails. Null
     * strings and a unit id of 0 are left out, so those columns take their defaults. cst, cstPis,
     * cstCofins and cdOrigem are always put, so a null in any of them is written as NULL.
     * QTDE_ESTOQUE_ANTERIOR is not set here.
     */
    public static int cadastrar(String cdProduto, String gtin, String descricao, float precoUnitario, int idUnidadeProduto,
                            String ncm, String cest, float taxaIcms, float taxaPis, float taxaCofins, float taxaIpi,
                            float taxaIssqn, String cst, String cstPis, String cstCofins, String cdOrigem,
			                String exTipi, String tpServico, int valorFCP, float qtdeEstoque) throws SQLiteException {

        ContentValues cv = new ContentValues();
        if(cdProduto!=null) cv.put("CD_PRODUTO",cdProduto);
        if(gtin!=null) cv.put("GTIN",gtin);
        if(descricao!=null) cv.put("DESCRICAO",descricao);
        // Numeric fields are always written, so a value of 0 is stored as given rather than
        // skipped.
        cv.put("PRECO_UNITARIO",precoUnitario);
        if(idUnidadeProduto!=0) cv.put("ID_UNIDADE_PRODUTO",idUnidadeProduto);
        if(ncm!=null) cv.put("NCM",ncm);
        if(cest!=null) cv.put("CEST",cest);
        cv.put("TAXA_ICMS",taxaIcms);
        cv.put("TAXA_PIS",taxaPis);
        cv.put("TAXA_COFINS",taxaCofins);
        cv.put("TAXA_IPI",taxaIpi);
        cv.put("TAXA_ISSQN",taxaIssqn);
        cv.put("CST",cst);
        cv.put("CST_PIS",cstPis);
        cv.put("CST_COFINS",cstCofins);
        cv.put("CD_ORIGEM",cdOrigem);
        if(exTipi!=null) cv.put("EX_TIPI",exTipi);
        if(tpServico!=null) cv.put("TP_SERVICO",tpServico);
        cv.put("FCP", valorFCP);
	    cv.put("QTDE_ESTOQUE", qtdeEstoque);

        return (int)db.insert("PRODUTOS", null, cv);
    }

    /**
     * Updates an existing product by id and returns the number of rows changed. CD_PRODUTO is
     * never changed here, and unlike cadastrar the three CST fields are skipped when null, while
     * cdOrigem is always written. The stock passed in is treated as a freshly informed balance and
     * is reconciled in updateQtdeEstoque before the write.
     */
    public static int atualizar(int idProduto, String gtin, String descricao, float precoUnitario, int idUnidadeProduto,
                                    String ncm, String cest, float taxaIcms, float taxaPis, float taxaCofins, float taxaIpi,
                                    float taxaIssqn, String cst, String cstPis, String cstCofins, String cdOrigem,
                                    String exTipi, String tpServico, int valorFCP, float qtdeEstoque) throws SQLiteException {

        ContentValues cv = new ContentValues();
        if(gtin!=null) cv.put("GTIN",gtin);
        if(descricao!=null) cv.put("DESCRICAO",descricao);
        cv.put("PRECO_UNITARIO",precoUnitario);
        if(idUnidadeProduto!=0) cv.put("ID_UNIDADE_PRODUTO",idUnidadeProduto);
        if(ncm!=null) cv.put("NCM",ncm);
        if(cest!=null) cv.put("CEST",cest);
        cv.put("TAXA_ICMS",taxaIcms);
        cv.put("TAXA_PIS",taxaPis);
        cv.put("TAXA_COFINS",taxaCofins);
        cv.put("TAXA_IPI",taxaIpi);
        cv.put("TAXA_ISSQN",taxaIssqn);
        if(cst!=null) cv.put("CST",cst);
        if(cstPis!=null) cv.put("CST_PIS",cstPis);
        if(cstCofins!=null) cv.put("CST_COFINS",cstCofins);
        cv.put("CD_ORIGEM",cdOrigem);
        if(exTipi!=null) cv.put("EX_TIPI",exTipi);
        if(tpServico!=null) cv.put("TP_SERVICO",tpServico);
        cv.put("FCP", valorFCP);
	    // updateQtdeEstoque reads the row as it was before this update, so it must run before
	    // db.update. The informed balance itself is saved as QTDE_ESTOQUE_ANTERIOR for the next
	    // reconciliation.
	    cv.put("QTDE_ESTOQUE", updateQtdeEstoque(idProduto, qtdeEstoque));
	    cv.put("QTDE_ESTOQUE_ANTERIOR", qtdeEstoque);

        return db.update("PRODUTOS", cv, "ID_PRODUTO=?", new String[]{ Integer.toString(idProduto) });
    }
    /**
     * Inserts, or replaces by key, through CONFLICT_REPLACE: on a key clash SQLite deletes the old
     * row and inserts this one, so any column not put here goes back to its default instead of
     * keeping its old value. An idProduto of 0 is left out so that a new id is assigned. Returns
     * the row id, or -1 on failure.
     */
    public static int cadastrarOuAtualizar(int idProduto, String cdProduto, String gtin, String descricao, float precoUnitario,
                                int idUnidadeProduto, String ncm, String cest, float taxaIcms, float taxaPis,
                                float taxaCofins, float taxaIpi, float taxaIssqn, String cst, String cstPis,
                                String cstCofins, String cdOrigem, String exTipi, String tpServico, int valorFCP,
                                float qtdeEstoque) throws SQLiteException {

        ContentValues cv = new ContentValues();

        if(idProduto!=0) cv.put("ID_PRODUTO",idProduto);
        if(cdProduto!=null) cv.put("CD_PRODUTO",cdProduto);
        if(gtin!=null) cv.put("GTIN",gtin);
        if(descricao!=null) cv.put("DESCRICAO",descricao);
        cv.put("PRECO_UNITARIO",precoUnitario);
        if(idUnidadeProduto!=0) cv.put("ID_UNIDADE_PRODUTO",idUnidadeProduto);
        if(ncm!=null) cv.put("NCM",ncm);
        if(cest!=null) cv.put("CEST",cest);
        cv.put("TAXA_ICMS",taxaIcms);
        cv.put("TAXA_PIS",taxaPis);
        cv.put("TAXA_COFINS",taxaCofins);
        cv.put("TAXA_IPI",taxaIpi);
        cv.put("TAXA_ISSQN",taxaIssqn);
        if(cst!=null) cv.put("CST",cst);
        if(cstPis!=null) cv.put("CST_PIS",cstPis);
        if(cstCofins!=null) cv.put("CST_COFINS",cstCofins);
        cv.put("CD_ORIGEM",cdOrigem);
        if(exTipi!=null) cv.put("EX_TIPI",exTipi);
        if(tpServico!=null) cv.put("TP_SERVICO",tpServico);
        cv.put("FCP", valorFCP);
        // The stock reconciliation reads the existing row before the replace. When obter finds no
        // row, as for a new product, the informed balance is stored unchanged.
        cv.put("QTDE_ESTOQUE", updateQtdeEstoque(idProduto, qtdeEstoque));
	    cv.put("QTDE_ESTOQUE_ANTERIOR", qtdeEstoque);

        return (int)db.insertWithOnConflict("PRODUTOS", "ID_PRODUTO", cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * All units ordered by id; there is no join, so units that no product uses are included too.
     */
    public static Cursor listarUnidades() throws SQLiteException {

        String sql = "SELECT ID_UNIDADE_PRODUTO," +
                "NOME," +
                "DESCRICAO," +
                "PODE_FRACIONAR " +
                "FROM UNIDADES_PRODUTOS ORDER BY ID_UNIDADE_PRODUTO";

        return db.rawQuery(sql, null);
    }

    public static Cursor obterUnidadePorId(int idUnidadeProduto) throws SQLiteException {
        String sql = "SELECT ID_UNIDADE_PRODUTO," +
                "NOME," +
                "DESCRICAO," +
                "PODE_FRACIONAR " +
                "FROM UNIDADES_PRODUTOS WHERE ID_UNIDADE_PRODUTO = ? ";

        String[] selectionArgs = new String[]{ Integer.toString(idUnidadeProduto) };

        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * Exact match on DESCRICAO, unlike the LIKE searches on products.
     */
    public static Cursor obterUnidadePorDescricao(String descricao) throws SQLiteException {
        String sql = "SELECT ID_UNIDADE_PRODUTO," +
                "NOME," +
                "DESCRICAO," +
                "PODE_FRACIONAR " +
                "FROM UNIDADES_PRODUTOS WHERE DESCRICAO = ? ";

        String[] selectionArgs = new String[]{ descricao };

        return db.rawQuery(sql, selectionArgs);
    }

    public static Cursor listarOrigens() throws SQLiteException{

        String sql = "SELECT CD_ORIGEM," +
                "DESCRICAO," +
                "RESUMO " +
                "FROM ORIGENS_PRODUTOS ORDER BY CD_ORIGEM ";

        return db.rawQuery(sql, null);
    }

    /**
     * Exact lookup by origin code; the cursor is empty if no origin has that code.
     */
    public static Cursor obterOrigemPorCd(String cd) throws SQLiteException{

        String sql = "SELECT CD_ORIGEM," +
                "DESCRICAO," +
                "RESUMO " +
                "FROM ORIGENS_PRODUTOS WHERE CD_ORIGEM = ? ";

        String[] selectionArgs = new String[]{ cd };

        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * COUNT(*) always returns exactly one row, so moveToFirst succeeds and an empty table gives 0.
     */
    public static int contar() throws SQLiteException {
        String sql = "SELECT COUNT(*) QTDE FROM PRODUTOS";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int qtde = c.getInt(c.getColumnIndex("QTDE"));
        c.close();
        return qtde;
    }

    /**
     * Returns the length in characters of the longest product code; MAX gives NULL when the table
     * is empty or every CD_PRODUTO is NULL.
     */
    public static int obterTamanhoCodigo() throws SQLiteException{
        String sql = "SELECT MAX(LENGTH(CD_PRODUTO)) TAM_CODIGO FROM PRODUTOS";
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int tamanho = c.getInt(c.getColumnIndex("TAM_CODIGO"));
        c.close();
        return tamanho;
    }

    /**
     * Applies a relative change to every product's price, with percentual given as a fraction. For
     * example, 0.1 gives a factor of 1.1, so 12.50 becomes 13.75, and -0.05 gives 0.95. Results
     * are rounded to two decimals in SQL, and since there is no WHERE, all rows change.
     */
    public static void reajustarPrecos(float percentual) throws SQLiteException {
        db.execSQL("UPDATE PRODUTOS SET PRECO_UNITARIO=ROUND(PRECO_UNITARIO*?, 2) ",
                new Object[]{ percentual + 1 });
    }

    /**
     * Changes only the price of one product and leaves the other columns untouched, unlike
     * cadastrarOuAtualizar.
     */
    public static void alterarPreco(int idProduto, float precoUnitario) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("PRECO_UNITARIO", precoUnitario);
        db.update("PRODUTOS", cv, "ID_PRODUTO=?", new String[]{ Integer.toString(idProduto) });
    }

    /**
     * Despite the parameter name, the lookup is by CD_PRODUTO. Callers must pass an existing code,
     * because the value is read from the first row straight after moveToFirst.
     */
    public static float obterQtdeEstoque(String produtoGtin) throws SQLiteException {
        String sql = "SELECT QTDE_ESTOQUE FROM PRODUTOS WHERE CD_PRODUTO = ? ";
        Cursor c = db.rawQuery(sql, new String[]{ String.valueOf(produtoGtin) });
        c.moveToFirst();
        float qtdeEstoque = c.getFloat(c.getColumnIndex("QTDE_ESTOQUE"));
        c.close();
        return qtdeEstoque;
    }

    /**
     * Overwrites the current stock of every row with the given CD_PRODUTO. QTDE_ESTOQUE_ANTERIOR
     * is left as it is, so the difference counts as movement in the next updateQtdeEstoque.
     */
    public static void alterarQtdeEstoque(String produtoGtin, float saldo) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("QTDE_ESTOQUE", saldo);
        db.update("PRODUTOS", cv, "CD_PRODUTO=?", new String[]{ produtoGtin });
    }

    /**
     * Sets only the last informed balance, which updateQtdeEstoque compares against QTDE_ESTOQUE.
     */
    public static void alterarQtdeEstoqueAnterior(String produtoGtin, float saldo) throws SQLiteException {
        ContentValues cv = new ContentValues();
        cv.put("QTDE_ESTOQUE_ANTERIOR", saldo);
        db.update("PRODUTOS", cv, "CD_PRODUTO=?", new String[]{ produtoGtin });
    }

    // Desconta do novo saldo o que foi movimentado desde o último saldo informado
    private static float updateQtdeEstoque(int idProduto, float saldoQtde) {
        // obter is reused to read both stock columns; if the id has no row, or its unit is
        // missing, the informed balance is returned unchanged.
        Cursor cursor = obter(idProduto);
		if(cursor.moveToFirst()){
			float saldoAtualAux = cursor.getFloat(cursor.getColumnIndex("QTDE_ESTOQUE_ANTERIOR"));
            float saldoAtual = cursor.getFloat(cursor.getColumnIndex("QTDE_ESTOQUE"));
            // Example: a last informed balance of 10 and a current stock of 7 mean 3 units went
            // out since then, so a new informed 20 gives diferenca 3 and a stored stock of 17. If
            // the current stock rose to 12 instead, diferenca is -2 and 22 is stored. Equal values
            // pass the input through.
            if(saldoAtual!=saldoAtualAux){
                float diferenca = saldoAtualAux - saldoAtual;
                saldoQtde -= diferenca;
            }
		}
		cursor.close();
        return saldoQtde;
    }
}
