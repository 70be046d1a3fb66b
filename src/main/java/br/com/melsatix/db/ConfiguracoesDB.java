/*
 * Keeps string settings as key/value rows in the CONFIGURACOES SQLite table, with the key in
 * CD_CONFIGURACAO and the text in VALOR. The string constants below are the keys callers pass in.
 * Every method works through the shared static database handle, which must be assigned before any
 * call. obter reads one value, the two-argument form adds a fallback, and salvar either writes the
 * value (update, then insert if needed) or deletes the row when given null. SQLite errors are
 * printed and swallowed, so callers never see them.
 */
package br.com.melsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class ConfiguracoesDB {


	/**
	 * Shared handle used by every method here; nothing in this class opens or assigns it, so
	 * calling a method while it is null fails at the first query.
	 */
	public static SQLiteDatabase db;

	public static final String CFG_EMISSOR_WEB_SAVED = "emis.activated";
	public static final String CFG_POS_ANDROID_SERIAL_NUMBER = "pos.serialNumber";
	public static final String CFG_MODO_OPERACAO_PAGAMENTO = "pagto.modo";
	public static final String CFG_WEBVIEW_TOKEN = "webview";
	public static final String CFG_COMM_PREFERENCIAL = "comm.preferencial";
	public static final String CFG_LICEN_ACTIVATED = "licen.activated";
	public static final String CFG_BKP_RESTORED = "backup.restored";
	public static final String CFG_COMM_ETH = "eth";
	public static final String CFG_COMM_WIFI = "wifi";
	public static final String CFG_COMM_BLUETOOTH = "bt";
	public static final String CFG_COMM_GPRS = "gprs";
	public static final String CFG_EMV_AIDS = "pinpad.aid";
	public static final String CFG_COMM_PARMS_APN = "apn";
	public static final String CFG_COMM_PARMS_DNS1 = "dns1";
	public static final String CFG_COMM_PARMS_DNS2 = "dns2";
	public static final String CFG_COMM_PARMS_GATEWAY = "gtw";
	public static final String CFG_COMM_PARMS_IP = "ip";
	public static final String CFG_COMM_PARMS_MASCARA = "msk";
	public static final String CFG_COMM_PARMS_KEY = "key";
	public static final String CFG_COMM_PARMS_SSID = "ssid";
	public static final String CFG_COMM_PARMS_SENHA = "pwd";
	public static final String CFG_COMM_PARMS_PIN = "pin";
	public static final String CFG_COMM_PARMS_USUARIO = "user";
	public static final String CFG_EMPRESA_EMISSORA = "geral.empresaEmissora";
	public static final String CFG_DATAHORA_CONTINGENCIA_NFE = "contingencia.data";

	public static final String CFG_PROD_PARAMS_HOST = "produtos.host";
	public static final String CFG_PROD_PARAMS_URI = "produtos.uri";
	public static final String CFG_PROD_PARAMS_PORT = "produtos.port";
	public static final String CFG_PROD_PARAMS_ACTION = "produtos.action";
	public static final String CFG_PROD_LAST_SYNC = "prod.lastsync";

	public static final String CFG_BKP_PARAMS_HOST = "backup.host";
	public static final String CFG_BKP_PARAMS_URI = "backup.uri";
	public static final String CFG_BKP_PARAMS_PORT = "backup.port";
	public static final String CFG_BKP_PARAMS_ACTION = "backup.action";
	public static final String CFG_BKP_PARAMS_NAMESPACE = "backup.namespace";
	public static final String CFG_BKP_PARAMS_WINDOW_START = "backup.wndowstart";
	public static final String CFG_BKP_PARAMS_WINDOW_END = "backup.wndowend";
	public static final String CFG_BKP_PARAMS_WAIT_WINDOWS = "backup.waitwindows";
	public static final String CFG_BKP_PARAMS_INTERVAL = "backup.interval";
	public static final String CFG_BKP_PARAMS_LAST = "backup.lastexec";

	public static final String CFG_LICEN_PARAMS_URI = "licen.uri";
	public static final String CFG_LICEN_PARAMS_PORT = "licen.port";
	public static final String CFG_LICEN_PARAMS_ACTION = "licen.action";
	public static final String CFG_LICEN_PARAMS_HOST = "licen.host";
	public static final String CFG_LICEN_LAST_CHECK = "licen.lastcheck";


	public static final String CFG_BTN_PEDIDO = "btn.pedido";
	public static final String CFG_BTN_NOTA_EXTERNA = "nota.externa";

	public static final String COD_BTN_PEDIDO_HABILITAR = "CD3PDDHA";
	public static final String COD_BTN_PEDIDO_DESABILITAR = "CD4PDDDE";
	public static final String COD_BTN_NOTA_EXTERNA_HABILITAR = "CD1NTEHA";
	public static final String COD_BTN_NOTA_EXTERNA_DESABILITAR = "CD2NTEDE";

	public static final String CFG_CFE_SIGN_AC = "sing.ac";
	public static final String CFG_CFE_COD_ATIVACAO = "cod.ativacao";
	public static final String CFG_CFE_SESSION_NUMBER = "session.number";
	public static final String CFG_CFE_SOFTWARE_HOUSE = "software.house";
	public static final String CFG_CFE_IND_RAT_ISSQN = "indRatISSQN";
	public static final String CFG_CFE_C_REG_TRIB_ISSQN = "cRegTribISSQN";
	public static final String CFG_PASSWORD_OWNER = "password.owner";

	// configuraçoes da impressora
	public static final String IMPRESSORA_NOME = "impressora.nome";
	public static final String IMPRESSORA_MAC = "impressora.mac";

	public static final String AMBIENTE_TIPO = "ambiente.tipo";
	public static final String CFG_VENDA_INPUT_TYPE = "venda.input";

	public static final String CFOP_PADRAO = "cfop.padrao";

	public static final String CFG_LAST_EDITED_MODEL = "las.edi.mod";
	public static final String CFG_LAST_SEND_NOTAS = "last.send.notas";
	public static final String CFG_G700_UPDATE_SERIAL = "g700.updateSerial";
	public static final String FAVORITOS_VISIBILITY = "favoritos.visibility";

	/**
	 * An absent row and a stored empty string both read as "", so either one returns old. For
	 * example, obter("apn", "x") gives "x" until a non-empty value is saved, which means an empty
	 * setting cannot be told apart from an unset one.
	 */
	public static String obter(String chave, String old) {
		String r = obter(chave);
		if (!r.equals("")) {
			return r;
		}
		return old;
	}

	/**
	 * Returns "" when the key has no row or the query throws, so callers get no separate signal
	 * for an error.
	 */
	public static String obter(String chave) {
		String s = "";
		Cursor c = null;
		try {
			// The key is bound as a query parameter rather than concatenated into the SQL text.
			c = db.rawQuery("SELECT VALOR FROM CONFIGURACOES WHERE CD_CONFIGURACAO=?", new String[]{chave});
			// Only the first matching row is read; any later rows with the same key are ignored.
			if (c.moveToFirst()) {
				int col = c.getColumnIndex("VALOR");
				s = c.getString(col);
			}
		} catch (SQLiteException e) {

			// The exception is only printed, and s keeps its initial "", the same result as a
			// missing key.
			e.printStackTrace();
		} finally {
			// The cursor stays null if rawQuery threw before returning, so the null check is
			// needed before closing. Closing in finally releases the cursor on both the normal and
			// the error path.
			if (c != null) {
				try {
					c.close();
				} catch (SQLiteException se) {

					se.printStackTrace();
				}
			}

		}
		return s;
	}

	public static void salvar(String codigo, String valor) {
		try {
			// Passing null removes the setting, so later reads return "" and the two-argument
			// obter falls back to its default.
			if (valor == null) {
				db.delete("CONFIGURACOES", "CD_CONFIGURACAO=?", new String[]{codigo});
				return;
			}

			ContentValues cv;

			cv = new ContentValues();

			cv.put("VALOR", valor);

			// Runs as update-then-insert: qtd is the number of rows changed. The first save of a
			// key changes 0 rows and falls through to the insert, and a later save changes the
			// existing row instead of adding a duplicate.
			int qtd = db.update("CONFIGURACOES",
					cv,
					"CD_CONFIGURACAO=?",
					new String[]{codigo});
			if (qtd == 0) {
				cv = new ContentValues();

				cv.put("CD_CONFIGURACAO", codigo);
				cv.put("VALOR", valor);

				db.insert("CONFIGURACOES", null, cv);
			}
		} catch (SQLiteException e) {

			// Failures in delete, update or insert are printed and dropped, so the caller cannot
			// tell whether the value was stored.
			e.printStackTrace();
		}
	}
}
