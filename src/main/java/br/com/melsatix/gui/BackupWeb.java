/*
 * Uploads local database rows to a configurable HTTPS backup service in JSON chunks and records
 * each outcome in local settings. available decides from stored settings whether a full run is
 * due. execute sends every row of two fixed tables, while executeDispatch sends only sales-related
 * rows dated since its last confirmed send. Both append one wrapped row at a time, post when the
 * row array reaches the size limit or a query's last row, and carry the server's backup id into
 * the next header. A closing status post ends each run, and only its success advances the stored
 * timestamp.
 */
package br.com.melsatix.gui;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.RelatoriosBackupsDB;
import br.com.melsatix.util.MelsatixKeyPin;
import br.com.melsatix.util.Util;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Envia o backup das tabelas ao servidor em posts parciais. O primeiro post usa 'backupId' 0 e os seguintes usam o 'BackupId'
 * devolvido pelo servidor. Se o servidor não devolver um 'BackupId' > 0 o backup é interrompido.
 * O resultado de cada execução é registrado localmente em RelatoriosBackupsDB.
 */
class BackupWeb {

  /**
   * Counted in characters of the serialized row array only, not of the whole post; the row that
   * crosses the limit is still included, so a chunk can exceed it by up to one row.
   */
  private static final int CONTENT_MAXLEN = 1000;
  /**
   * Tables sent in full by execute, each under the key BACKUPS_ plus its name.
   */
  private static final String[] tables = {"CLIENTES", "MODELOS_NOTAS_FISCAIS"};

  private static final String BKP_PARAMS_DEFAULT_HOST = "https://www.backup-host.example";
  private static final String BKP_PARAMS_DEFAULT_URI = "/api/backup/";
  private static final String BKP_PARAMS_DEFAULT_PORT = "443";
  private static final String BKP_PARAMS_DEFAULT_INTERVAL = "24";
  private static final String BKP_PARAMS_DEFAULT_WINDOW_START = "0700";
  private static final String BKP_PARAMS_DEFAULT_WINDOW_END = "0900";
  private static final String BKP_PARAMS_DEFAULT_ACTION = "savebackupwithtoken";
  private static final String BKP_PARAMS_DEFAULT_ACTION_STATUS = "updatebackupstatus";
  /**
   * Layout of backup.lastexec and of report times; kk is the 1-24 hour, and there is no separator
   * between day and hour, so available parses the setting with this same pattern.
   */
  private static SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-ddkk:mm:ss", Util.locale);
  /**
   * Header timestamp and executeDispatch range bound; its fixed-width layout matches SQLite
   * DATETIME output, so text comparison in the queries follows time order.
   */
  private static SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Util.locale);
  /**
   * Time of day as a number for the window check; with kk the hour after midnight prints as 24, so
   * 00:30 gives 2430.
   */
  private static SimpleDateFormat sdf3 = new SimpleDateFormat("kkmm", Util.locale);

  /**
   * Returns true when a full backup is due. With no stored last run it only seeds backup.lastexec
   * with now and returns false, so the first backup waits a full interval. After that, more whole
   * hours than the interval (default 24) must have passed, and the time must fall in the window,
   * or else backup.waitwindows must hold 2 or more, which is then reset to 0. Any exception, such
   * as an unparsable stored value, yields false.
   */
  static boolean available() {
    try {
      String lastExec = ConfiguracoesDB.obter("backup.lastexec");
      if (lastExec.equals("")) {
        ConfiguracoesDB.salvar("backup.lastexec", sdf1.format(new Date()));
        return false;
      }
      Date currentDate = new Date();
      Date lastExecDate = sdf1.parse(lastExec);
      // Integer division truncates to whole hours: 25h59m gives 25. The comparison below is
      // strict, so with interval 24 at least 25 whole hours are needed.
      int countHoursLastExec = (int) ((currentDate.getTime() - lastExecDate.getTime()) / (60 * 1000) / 60);
      int intervalHours = Integer.parseInt(ConfiguracoesDB.obter("backup.interval", BKP_PARAMS_DEFAULT_INTERVAL));
      if (countHoursLastExec > intervalHours) {
        int currentTime = Integer.parseInt(sdf3.format(currentDate));
        int windowStart = Integer.parseInt(ConfiguracoesDB.obter("backup.wndowstart", BKP_PARAMS_DEFAULT_WINDOW_START));
        int windowEnd = Integer.parseInt(ConfiguracoesDB.obter("backup.wndowend", BKP_PARAMS_DEFAULT_WINDOW_END));

        // Inclusive integer bounds: 07:30 formats as 0730, parses to 730 and passes 700 <= 730 <=
        // 900.
        if (currentTime >= windowStart && currentTime <= windowEnd) {
          return true;
        } else {
          // Read without a default, so if this setting does not hold a number the parse throws and
          // the method returns false.
          if (Integer.parseInt(ConfiguracoesDB.obter("backup.waitwindows")) >= 2) {
            ConfiguracoesDB.salvar("backup.waitwindows", "0");
            return true;
          }
        }
      }
    } catch (Exception e) { /* empty */ }
    return false;
  }

  /**
   * @param context  Usado na conexão segura com o servidor.
   * @param serie    Faz parte da composição do post.
   * @param cnpjCpf  Faz parte da composição do post.
   *
   * @return True se o backup for concluído; o resultado é registrado em RelatoriosBackupsDB.
   */
  static boolean execute(Context context, String serie, String cnpjCpf) {
    // Endereço do servidor configurável.
    String BKP_PARAMS_HOST = ConfiguracoesDB.obter("backup.host", BKP_PARAMS_DEFAULT_HOST);
    String BKP_PARAMS_URI = ConfiguracoesDB.obter("backup.uri", BKP_PARAMS_DEFAULT_URI);
    String BKP_PARAMS_ACTION = ConfiguracoesDB.obter("backup.action", BKP_PARAMS_DEFAULT_ACTION);
    String BKP_PARAMS_PORT = ConfiguracoesDB.obter("backup.port", BKP_PARAMS_DEFAULT_PORT);
    // With defaults this is the host, ':443', '/api/backup/' and the action name; the status URL
    // below reuses host, port and URI, but its action is fixed, not read from settings.
    String urlBackup = BKP_PARAMS_HOST + ':' + BKP_PARAMS_PORT + BKP_PARAMS_URI + BKP_PARAMS_ACTION;
    String urlStatus = BKP_PARAMS_HOST + ':' + BKP_PARAMS_PORT + BKP_PARAMS_URI + BKP_PARAMS_DEFAULT_ACTION_STATUS;

    // Stays 0 until the first accepted post, so an error before that is reported with id 0.
    int backupId = 0;
    try {
      JSONObject jsonObjectPost = new JSONObject();
      jsonObjectPost.put("aplicacao", "BACKUP_MELSATIX");
      jsonObjectPost.put("versao", "1.01.28");
      jsonObjectPost.put("data", sdf2.format(new Date()));
      jsonObjectPost.put("serie", serie);
      jsonObjectPost.put("cnpjCpf", cnpjCpf);
      // Read from the webview setting, which post clears when the server reports the user as
      // unauthenticated.
      jsonObjectPost.put("token", ConfiguracoesDB.obter("webview"));
      // 0 marks the first chunk; later headers carry the id the server returned.
      jsonObjectPost.put("backupId", 0);
      JSONArray jsonArrayPost = new JSONArray();

      for (String tabela : tables) {
        String sql = "SELECT * FROM " + tabela;
        String tableBackup = "BACKUPS_" + tabela;
        // Unfiltered query; rows are sent in cursor order.
        Cursor cursor = ConfiguracoesDB.db.rawQuery(sql, null);
        while (cursor.moveToNext()) {
          String []columns = cursor.getColumnNames();
          JSONObject jsonObjectTabela = new JSONObject();
          for (String col : columns) {
            // Colunas omitidas do backup.
            if (col.equals("QTDE_ESTOQUE") ||
                col.equals("QTDE_ESTOQUE_ANTERIOR") ||
                col.equals("ESTOQUE_MIN") ||
                col.equals("ESTOQUE_MAX") ||
                col.equals("TIPO_ITEM_SPED") ||
                col.equals("DATA_ESTOQUE") ||
                col.equals("TOTALIZADOR_PARCIAL") ||
                col.equals("ECF_ICMS_ST") ||
                col.equals("CODIGO_BALANCA") ||
                col.equals("PAF_P_ST") ||
                col.equals("HASH_TRIPA") ||
                col.equals("HASH_INCREMENTO") ||
                col.equals("ID_VENDA") ||
                col.equals("QR_CODE") ||
                col.equals("PORCENTAGEM")) {
              continue;
            }
            // Every value is read as a string; Android's JSONObject.put removes the key when the
            // value is null, so null columns are absent from the row object.
            String value = cursor.getString(cursor.getColumnIndex(col));
            jsonObjectTabela.put(col, value);
          }
          // Each array element is an object whose single key is the backup table name, e.g.
          // BACKUPS_CLIENTES, holding one row.
          jsonArrayPost.put(new JSONObject().put(tableBackup, jsonObjectTabela));
          int contentLength = jsonArrayPost.toString().length();

          // Quando o 'conteúdo' atingir 'CONTENT_MAXLEN' ou a navegação estiver no fim da tabela, realizar post.
          if (contentLength >= CONTENT_MAXLEN || cursor.isLast()) {
            jsonObjectPost.put("tabelas", jsonArrayPost);
            Status status = post(context, urlBackup, jsonObjectPost.toString());
            // post turns connection errors, non-200 replies and a missing BackupId into 0, so this
            // branch covers all of them.
            if (status.backupId > 0) {
              backupId = status.backupId;
              /**
               * Remontar post.
               */
              jsonObjectPost = new JSONObject();
              jsonObjectPost.put("aplicacao", "BACKUP_MELSATIX");
              jsonObjectPost.put("versao", "1.01.28");
              jsonObjectPost.put("data", sdf2.format(new Date()));
              jsonObjectPost.put("serie", serie);
              jsonObjectPost.put("cnpjCpf", cnpjCpf);
              jsonObjectPost.put("token", ConfiguracoesDB.obter("webview"));
              jsonObjectPost.put("backupId", backupId);
              jsonArrayPost = new JSONArray();
            } else {
              // The run ends here without updating backup.lastexec, so the next available check
              // still measures from the old last run.
              RelatoriosBackupsDB.salvar(backupId, 0, sdf1.format(new Date()),
                  "Erro durante a execução do backup");
              cursor.close();
              return false;
            }
          }
        }
        cursor.close();
      }

      /**
       * Informar ao servidor o fim do backup.
       */
      JSONObject jsonStatus = new JSONObject();
      // If both tables were empty, no chunk was posted and this sends id 0.
      jsonStatus.put("backupId", backupId);
      jsonStatus.put("status", "OK");
      Status status = post(context, urlStatus, jsonStatus.toString());
      // Only confirmation of the closing post counts as success; the report and backup.lastexec
      // share one timestamp.
      if (status.backupId > 0) {
        String lastExecNew = sdf1.format(new Date());
        ConfiguracoesDB.salvar("backup.lastexec", lastExecNew);
        RelatoriosBackupsDB.salvar(backupId, 1, lastExecNew, "Backup executado com sucesso");
        return true;
      }
    } catch (JSONException e) { /* empty */ }
    RelatoriosBackupsDB.salvar(backupId, 0, sdf1.format(new Date()), "Erro durante a execução do backup");
    return false;
  }

  /**
   * Sends one JSON body by HTTPS POST and maps the JSON reply to Status. Any exception, including
   * a non-200 reply, becomes a Status with id 0 and a connection-failure text, so callers test
   * only backupId > 0.
   */
  private static Status post(Context context, String urlWeb, String post) {
    try {
      ActivityDefault.setProxy();
      URL url = new URL(urlWeb);
      HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
      // The socket factory built from the context replaces the default one for this connection.
      con.setSSLSocketFactory(new MelsatixKeyPin(context));
      // Setting basic post request
      con.setRequestProperty("Content-Type", "application/json");
      con.setRequestProperty("Accept", "application/json");
      con.setRequestMethod("POST");
      // 15-second limit on waiting for response data; no connect timeout is set here.
      con.setReadTimeout(15000);
      // Send post request
      con.setDoOutput(true);
      // getBytes uses the platform default charset, UTF-8 on Android.
      byte[] postDataBytes = post.getBytes();
      DataOutputStream wr = new DataOutputStream(con.getOutputStream());
      wr.write(postDataBytes, 0, postDataBytes.length);
      wr.flush();
      wr.close();
      // Any other code goes to the catch below and becomes the failure Status.
      if (con.getResponseCode() != 200) {
        throw new Exception();
      }
      InputStreamReader reader = new InputStreamReader(con.getInputStream());
      Status status;
      try {
        // Gson fills only the Status and BackupId keys; the finally closes the stream and
        // disconnects even if parsing throws.
        status = new Gson().fromJson(reader, Status.class);
      } finally {
        reader.close();
        con.disconnect();
      }
      // Quando 'usuario não autenticado' - zerar o 'webview'.
      if (status.status != null && status.status.equals("Usuário não autenticado")) {
        ConfiguracoesDB.salvar("webview", "");
      }
      // The server may omit BackupId; defaulting to 0 keeps the callers' > 0 comparison from
      // unboxing null.
      if (status.backupId == null) {
        status.backupId = 0;
      }
      return status;
    } catch (Exception e) {
      return new Status(0, "Falha de conexão.");
    }
  }

  /**
   * Reply shape: JSON keys Status and BackupId map to these fields; only post reads status, while
   * callers read backupId.
   */
  private static class Status {
    @SerializedName("Status") @Expose String status;
    @SerializedName("BackupId") @Expose Integer backupId;
    Status(Integer backupId, String status) {
      this.backupId = backupId;
      this.status = status;
    }
  }

  /**
   * Sends notes, items, payments and payment attributes dated from the last confirmed send up to
   * now, chunked as in execute. It writes no report, ignores every exception, and advances
   * last.send.notas only when at least one chunk was accepted and the closing status post
   * succeeds.
   */
  static void executeDispatch(Context context, String serie, String cnpjCpf) {
    String url, urlStatus;
    // Endereço do servidor configurável.
    String BKP_PARAMS_HOST = ConfiguracoesDB.obter("backup.host", BKP_PARAMS_DEFAULT_HOST);
    String BKP_PARAMS_URI = ConfiguracoesDB.obter("backup.uri", BKP_PARAMS_DEFAULT_URI);
    String BKP_PARAMS_ACTION = ConfiguracoesDB.obter("backup.action", BKP_PARAMS_DEFAULT_ACTION);
    String BKP_PARAMS_PORT = ConfiguracoesDB.obter("backup.port", BKP_PARAMS_DEFAULT_PORT);
    url = BKP_PARAMS_HOST + ':' + BKP_PARAMS_PORT + BKP_PARAMS_URI + BKP_PARAMS_ACTION;
    urlStatus = BKP_PARAMS_HOST + ':' + BKP_PARAMS_PORT + BKP_PARAMS_URI + BKP_PARAMS_DEFAULT_ACTION_STATUS;
    // Set by any accepted chunk; without it no closing status post is sent.
    boolean isSend = false;
    try {
      JSONObject jsonObjectPost = new JSONObject();
      jsonObjectPost.put("aplicacao", "BACKUP_MELSATIX");
      jsonObjectPost.put("versao", "1.01.28");
      jsonObjectPost.put("data", sdf2.format(new Date()));
      jsonObjectPost.put("serie", serie);
      jsonObjectPost.put("cnpjCpf", cnpjCpf);
      jsonObjectPost.put("token", ConfiguracoesDB.obter("webview"));
      jsonObjectPost.put("backupId", 0);
      JSONArray jsonArrayPost = new JSONArray();
      final String[] tables = {"NOTAS_FISCAIS", "VENDAS_DETALHES", "PAGAMENTOS", "ATRIBUTOS_PAGAMENTOS"};
      Cursor cursor;
      String sql, tableBackup;
      int backupId = 0;
      // The default sorts before any real timestamp, so the first run covers all history.
      String dtUltimaNota = ConfiguracoesDB.obter("last.send.notas", "0000-00-00 00:00:00");
      // Captured once, so every table uses the same upper bound and this exact value is what gets
      // saved at the end.
      String dtNow = sdf2.format(new Date());
      for (String tabela : tables) {
        switch (tabela) {
          // Each query is a UNION ALL of two selects with the same columns: one dates the note
          // from DT_EMISSAO, the other from the STATUS_PROTOCOLO text after a space, both in local
          // time; only sales with status FIM or CAN qualify.
          case "VENDAS_DETALHES":
            // On KITKAT and below the text after the last space is taken with REPLACE and RTRIM;
            // newer versions take the text after the first space with INSTR, so for 'A B C' the
            // first gives 'C' and the second 'B C'.
            sql =
              "SELECT NF.ID_NOTA_FISCAL, VD.*, DATETIME(NF.DT_EMISSAO, 'LOCALTIME') AS DT_NOTA  FROM VENDAS_DETALHES VD INNER JOIN NOTAS_FISCAIS NF ON VD.ID_VENDA=NF.ID_VENDA INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA WHERE DT_NOTA BETWEEN ? AND ? AND (V.CD_STATUS_VENDA = 'FIM' OR V.CD_STATUS_VENDA = 'CAN') UNION ALL " +
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                  "SELECT NF.ID_NOTA_FISCAL, VD.*, DATETIME(REPLACE(STATUS_PROTOCOLO, RTRIM(STATUS_PROTOCOLO, REPLACE(STATUS_PROTOCOLO, ' ', '' ) ), ''),'LOCALTIME' ) AS DT_NOTA " :
                  "SELECT NF.ID_NOTA_FISCAL, VD.*, DATETIME(SUBSTR(STATUS_PROTOCOLO, INSTR(STATUS_PROTOCOLO, ' ')+1), 'LOCALTIME') AS DT_NOTA ") +
                "FROM VENDAS_DETALHES VD INNER JOIN NOTAS_FISCAIS NF ON VD.ID_VENDA=NF.ID_VENDA INNER JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA WHERE DT_NOTA BETWEEN ? AND ? AND (V.CD_STATUS_VENDA = 'FIM' OR V.CD_STATUS_VENDA = 'CAN')";
            // Items are sent under a backup name that differs from their source table.
            tableBackup = "BACKUPS_NOTAS_FISCAIS_DETALHES";
          break;
          case "NOTAS_FISCAIS":
            // Left joins keep notes whose sale has no client; CNPJCPF is then null and dropped
            // from the row object.
            sql =
              "SELECT CL.CNPJCPF, NF.*, DATETIME(DT_EMISSAO, 'LOCALTIME') AS DT_NOTA FROM NOTAS_FISCAIS NF LEFT JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA LEFT JOIN CLIENTES CL ON V.ID_CLIENTE=CL.ID_CLIENTE WHERE DT_NOTA BETWEEN ? AND ? AND NF.ID_VENDA IN (SELECT ID_VENDA FROM VENDAS WHERE CD_STATUS_VENDA = 'FIM' OR CD_STATUS_VENDA = 'CAN') UNION ALL " +
              (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                "SELECT CL.CNPJCPF, NF.*, DATETIME(REPLACE(STATUS_PROTOCOLO, RTRIM(STATUS_PROTOCOLO, REPLACE(STATUS_PROTOCOLO, ' ', '' ) ), ''),'LOCALTIME' ) AS DT_NOTA " :
                "SELECT CL.CNPJCPF, NF.*, DATETIME(SUBSTR(STATUS_PROTOCOLO, INSTR(STATUS_PROTOCOLO, ' ')+1), 'LOCALTIME') AS DT_NOTA ") +
              "FROM NOTAS_FISCAIS NF LEFT JOIN VENDAS V ON NF.ID_VENDA=V.ID_VENDA LEFT JOIN CLIENTES CL ON V.ID_CLIENTE=CL.ID_CLIENTE WHERE DT_NOTA BETWEEN ? AND ? AND NF.ID_VENDA IN (SELECT ID_VENDA FROM VENDAS WHERE CD_STATUS_VENDA = 'FIM' OR CD_STATUS_VENDA = 'CAN')";
            tableBackup = "BACKUPS_" + tabela;
          break;
          case "PAGAMENTOS":
            sql =
              "SELECT NF.ID_NOTA_FISCAL, P.*, DATETIME(NF.DT_EMISSAO, 'LOCALTIME') AS DT_NOTA FROM PAGAMENTOS P, NOTAS_FISCAIS NF, VENDAS V WHERE DT_NOTA BETWEEN ? AND ? AND P.ID_VENDA = V.ID_VENDA AND V.ID_VENDA = NF.ID_VENDA AND (V.CD_STATUS_VENDA = 'FIM' OR V.CD_STATUS_VENDA = 'CAN') UNION ALL " +
              (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                "SELECT NF.ID_NOTA_FISCAL, P.*, DATETIME(REPLACE(STATUS_PROTOCOLO, RTRIM(STATUS_PROTOCOLO, REPLACE(STATUS_PROTOCOLO, ' ', '' ) ), ''),'LOCALTIME' ) AS DT_NOTA " :
                "SELECT NF.ID_NOTA_FISCAL, P.*, DATETIME(SUBSTR(STATUS_PROTOCOLO,INSTR(STATUS_PROTOCOLO, ' ')+1), 'LOCALTIME') AS DT_NOTA ") +
              "FROM PAGAMENTOS P, NOTAS_FISCAIS NF, VENDAS V WHERE DT_NOTA BETWEEN ? AND ? AND P.ID_VENDA = V.ID_VENDA AND V.ID_VENDA = NF.ID_VENDA AND (V.CD_STATUS_VENDA = 'FIM' OR V.CD_STATUS_VENDA = 'CAN')";
            tableBackup = "BACKUPS_NOTAS_FISCAIS_PAGAMENTOS";
          break;
          case "ATRIBUTOS_PAGAMENTOS":
            // Selects only the payment id, attribute type and value, plus the note id and raw
            // DT_EMISSAO; DT_NOTA serves the filter and is excluded below.
            sql =
              "SELECT NF.ID_NOTA_FISCAL, AP.ID_PAGAMENTO, AP.TP_ATRIBUTO_PAGAMENTO, AP.VALOR, NF.DT_EMISSAO, DATETIME(NF.DT_EMISSAO, 'LOCALTIME') AS DT_NOTA FROM ATRIBUTOS_PAGAMENTOS AP, PAGAMENTOS P, NOTAS_FISCAIS NF, VENDAS V WHERE DT_NOTA BETWEEN ? AND ? AND AP.ID_PAGAMENTO = P.ID_PAGAMENTO AND P.ID_VENDA = V.ID_VENDA AND V.ID_VENDA = NF.ID_VENDA AND (V.CD_STATUS_VENDA = 'FIM' OR V.CD_STATUS_VENDA = 'CAN') UNION ALL " +
              (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT ?
                "SELECT NF.ID_NOTA_FISCAL, AP.ID_PAGAMENTO, AP.TP_ATRIBUTO_PAGAMENTO, AP.VALOR, NF.DT_EMISSAO, DATETIME(REPLACE(STATUS_PROTOCOLO, RTRIM(STATUS_PROTOCOLO, REPLACE(STATUS_PROTOCOLO, ' ', '' ) ), ''),'LOCALTIME' ) AS DT_NOTA " :
                "SELECT NF.ID_NOTA_FISCAL, AP.ID_PAGAMENTO, AP.TP_ATRIBUTO_PAGAMENTO, AP.VALOR, NF.DT_EMISSAO, DATETIME(SUBSTR(STATUS_PROTOCOLO,INSTR(STATUS_PROTOCOLO, ' ')+1), 'LOCALTIME') AS DT_NOTA ") +
              "FROM ATRIBUTOS_PAGAMENTOS AP, PAGAMENTOS P, NOTAS_FISCAIS NF, VENDAS V WHERE DT_NOTA BETWEEN ? AND ? AND AP.ID_PAGAMENTO = P.ID_PAGAMENTO AND P.ID_VENDA = V.ID_VENDA AND V.ID_VENDA = NF.ID_VENDA AND (V.CD_STATUS_VENDA = 'FIM' OR V.CD_STATUS_VENDA = 'CAN')";
            tableBackup = "BACKUPS_NOTAS_FISCAIS_PAGAMENTOS_ATRIBUTOS";
          break;
          default:
            tableBackup = tabela;
            sql = null;
          break;
        }
        // Four placeholders, two per half of the union. BETWEEN is inclusive at both ends, so a
        // row stamped exactly at dtNow matches this run and, once dtNow is saved, the next one
        // too.
        cursor = ConfiguracoesDB.db.rawQuery(sql, new String[] {dtUltimaNota, dtNow, dtUltimaNota, dtNow});
        while (cursor.moveToNext()) {
          String []columns = cursor.getColumnNames();
          JSONObject jsonObjectTabela = new JSONObject();
          for (String col : columns) {
            // Colunas omitidas do backup.
            if (col.equals("QTDE_ESTOQUE") ||
                col.equals("QTDE_ESTOQUE_ANTERIOR") ||
                col.equals("ESTOQUE_MIN") ||
                col.equals("ESTOQUE_MAX") ||
                col.equals("TIPO_ITEM_SPED") ||
                col.equals("DATA_ESTOQUE") ||
                col.equals("TOTALIZADOR_PARCIAL") ||
                col.equals("ECF_ICMS_ST") ||
                col.equals("CODIGO_BALANCA") ||
                col.equals("PAF_P_ST") ||
                col.equals("HASH_TRIPA") ||
                col.equals("HASH_INCREMENTO") ||
                col.equals("ID_VENDA") ||
                col.equals("QR_CODE") ||
                col.equals("PORCENTAGEM") ||
                col.equals("DT_NOTA")) {
              continue;
            }
            // DT_NOTA is also in the exclusion list, since it exists only for the date filter.
            String value = cursor.getString(cursor.getColumnIndex(col));
            jsonObjectTabela.put(col, value);
          }
          jsonArrayPost.put(new JSONObject().put(tableBackup, jsonObjectTabela));
          if (jsonArrayPost.toString().length() >= CONTENT_MAXLEN || cursor.isLast()) {
            jsonObjectPost.put("tabelas", jsonArrayPost);
            Status status = post(context, url, jsonObjectPost.toString());
            // Each dispatch starts its header with id 0, so the server assigns a new backup id per
            // run.
            if (status.backupId > 0) {
              backupId = status.backupId;
              isSend = true;
              jsonObjectPost = new JSONObject();
              jsonObjectPost.put("aplicacao", "BACKUP_MELSATIX");
              jsonObjectPost.put("versao", "1.01.28");
              jsonObjectPost.put("data", sdf2.format(new Date()));
              jsonObjectPost.put("serie", serie);
              jsonObjectPost.put("cnpjCpf", cnpjCpf);
              jsonObjectPost.put("token", ConfiguracoesDB.obter("webview"));
              jsonObjectPost.put("backupId", backupId);
              jsonArrayPost = new JSONArray();
            } else {
              // Failure ends the run with no status post and no saved date, so the next run sends
              // the same range again, including chunks already accepted.
              cursor.close();
              return;
            }
          }
        }
        cursor.close();
      }
      if (isSend) {
        jsonObjectPost = new JSONObject();
        jsonObjectPost.put("backupId", backupId);
        jsonObjectPost.put("status", "OK");
        Status status = post(context, urlStatus, jsonObjectPost.toString());
        if (status.backupId > 0) {
          // If this post fails, the whole range is sent again on the next run.
          ConfiguracoesDB.salvar("last.send.notas", dtNow);
        }
      }
    } catch (Exception e) { /* empty */ }
  }
}
