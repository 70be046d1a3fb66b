/*
 * Shows one cash-register session passed in through the launching intent. It displays the opening
 * and closing times and the operator, then one table row per fiscal note with its net total. It
 * also shows sums per payment type, plus supply, withdrawal and session totals. Tapping send opens
 * a signature dialog; confirming it moves the drawn view into the report layout, renders that
 * layout to a PNG file, then opens an e-mail dialog that hands the file to Util.sendMail. Both
 * dialogs and the file are kept in fields so onDestroy can dismiss the dialogs and delete the
 * file.
 */
package br.com.melsatix.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import br.com.melsatix.R;
import br.com.melsatix.db.EmissoresDB;
import br.com.melsatix.db.MovimentosDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class MovimentoActivity extends ActivityDefault {
    /**
     * Intent extra key under which the caller puts a serializable MovimentosDB.Movimento; onCreate
     * reads it back with getSerializable.
     */
    public static final String MOVIMENTO = "br.com.melsatix.MOVIMENTO";
    private Dialog dialog;
    private Dialog dialogDraw;
    /**
     * Session being shown; set in onCreate and read again by sendEmail to build the file name and
     * the mail body.
     */
    private MovimentosDB.Movimento m;
    /**
     * PNG written by sendEmail; kept so the e-mail dialog can attach it and onDestroy can delete
     * it.
     */
    private File movimentoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movimento);

        Bundle b = getIntent().getExtras();
        if (b != null)
            m = (MovimentosDB.Movimento) b.getSerializable(MOVIMENTO);

        // Dates are sliced by fixed positions, so dtAbertura must hold at least 16 characters laid
        // out as yyyy-MM-ddTHH:mm; that layout is rearranged to dd/MM/yyyy, HH:mm.
        if (m != null) {
            String dtAbertura =
                    m.dtAbertura.substring(8, 10) + "/" + m.dtAbertura.substring(5, 7) + "/" + m.dtAbertura.substring(0, 4) + ", " +
                            m.dtAbertura.substring(11, 16);
            // A null closing time is shown as the em_aberto string; a non-null one is sliced the
            // same way as the opening time.
            String dtFechamento = getResources().getString(R.string.em_aberto);
            if (m.dtFechamento != null)
                dtFechamento =
                        m.dtFechamento.substring(8, 10) + "/" + m.dtFechamento.substring(5, 7) + "/" + m.dtFechamento.substring(0, 4) +
                                ", " + m.dtFechamento.substring(11, 16);
            String nomeOperador = getResources().getString(R.string.nao_informado);
            if (m.nomeOperador != null)
                nomeOperador = m.nomeOperador;

            ((TextView) findViewById(R.id.abertura_data)).setText(dtAbertura);
            ((TextView) findViewById(R.id.fechamento_data)).setText(dtFechamento);
            ((TextView) findViewById(R.id.operador_text)).setText(nomeOperador);
        }

        TableLayout table2Layout = findViewById(R.id.table2);
        table2Layout.setBackgroundResource(R.color.list_background);

        float totalDinheiro = 0f;
        float totalCheque = 0f;
        float totalCartao = 0f;
        float totalPix = 0f;

        // Each entry of m.notas is a note id, looked up twice: once for its display row and once
        // for its payment records.
        for (int i : m.notas) {
            Cursor n = NotasFiscaisDB.obter(i);
            n.moveToFirst();

            // Model "9999" notes have no number/series to show
            String num = "-";
            // Otherwise number and series are joined with a dash, so NUMERO 123 with SERIE "1"
            // shows as "123-1".
            if (!n.getString(n.getColumnIndex("MODELO")).equals("9999"))
                num = n.getInt(n.getColumnIndex("NUMERO")) + "-" + n.getString(n.getColumnIndex("SERIE"));
            String nome = n.getString(n.getColumnIndex("C_NOME"));
            if (nome == null)
                nome = getResources().getString(R.string.consumidor_nao_informado);
            // The row shows the net value VALOR_TOTAL minus DESCONTO plus ACRESCIMO; for example
            // 100 - 10 + 5 shows 95 after Util.formatMoney.
            String total = Util.formatMoney(
                    n.getFloat(n.getColumnIndex("VALOR_TOTAL")) - n.getFloat(n.getColumnIndex("DESCONTO")) +
                            n.getFloat(n.getColumnIndex("ACRESCIMO")));

            // Every value needed from this row is already copied into locals, so the cursor can be
            // closed before the views are built.
            n.close();

            TableRow tr = new TableRow(this);
            int padding1 = getResources().getDimensionPixelSize(R.dimen.dp1);
            int padding4 = getResources().getDimensionPixelSize(R.dimen.dp4);
            int padding12 = getResources().getDimensionPixelSize(R.dimen.dp12);

            TableRow.LayoutParams trNumeroLP = new TableRow.LayoutParams();
            // The 1dp bottom margin on each white cell lets the table's list_background show
            // through as a thin line between rows.
            trNumeroLP.setMargins(0, 0, 0, padding1);

            TextView trNumero = new TextView(this);
            trNumero.setLayoutParams(trNumeroLP);
            trNumero.setPadding(0, padding4, 0, padding4);
            trNumero.setGravity(Gravity.LEFT);
            trNumero.setText(num);
            trNumero.setTextColor(getColorById(R.color.default_nome));
            trNumero.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp14));
            trNumero.setBackgroundResource(R.color.white);

            TableRow.LayoutParams trNomeLP = new TableRow.LayoutParams();
            trNomeLP.setMargins(0, 0, 0, padding1);
            // Weight 1 makes the name column take the width left over by the number and total
            // columns; with single-line ellipsizing, long names are cut with an ellipsis.
            trNomeLP.weight = 1f;

            TextView trNome = new TextView(this);
            trNome.setLayoutParams(trNomeLP);
            trNome.setPadding(padding12, padding4, padding12, padding4);
            trNome.setSingleLine();
            trNome.setEllipsize(TextUtils.TruncateAt.END);
            trNome.setLines(1);
            trNumero.setGravity(Gravity.LEFT);
            trNome.setText(nome);
            trNome.setTextColor(getColorById(R.color.default_nome));
            trNome.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp14));
            trNome.setBackgroundResource(R.color.white);

            TableRow.LayoutParams trTotalLP = new TableRow.LayoutParams();
            trTotalLP.setMargins(0, 0, 0, padding1);

            TextView trTotal = new TextView(this);
            trTotal.setLayoutParams(trTotalLP);
            trTotal.setPadding(0, padding4, 0, padding4);
            trTotal.setGravity(Gravity.RIGHT);
            trTotal.setText(total);
            trTotal.setTextColor(getColorById(R.color.default_nome));
            trTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp14));
            trTotal.setBackgroundResource(R.color.white);

            tr.addView(trNumero);
            tr.addView(trNome);
            tr.addView(trTotal);

            table2Layout.addView(tr);

            // Payment type codes are bucketed: DNR to cash, CHQ to cheque, PIX and CTD both to
            // Pix, and any other code to card. A note paid 50 DNR plus 30 of another code adds 50
            // to cash and 30 to card.
            Cursor nf = NotasFiscaisDB.listarFormaPagamento(i);
            while (nf.moveToNext()) {
                String tipo = nf.getString(nf.getColumnIndex("TP_FORMA_PAGAMENTO"));
                float valor = nf.getFloat(nf.getColumnIndex("VALOR"));

                if (tipo.equals("DNR"))
                    totalDinheiro += valor;
                else if (tipo.equals("CHQ"))
                    totalCheque += valor;
                else if (tipo.equals("PIX") || tipo.equals("CTD"))
                    totalPix += valor;
                else
                    totalCartao += valor;
            }

            nf.close();
        }

        // The grand total comes from payment records, not from the net totals in the note rows.
        // The bold total row is added only when this sum is positive, so a session with no
        // payments shows no total row.
        float total = totalDinheiro + totalCheque + totalCartao + totalPix;
        if (total > 0) {
            TableRow tr = new TableRow(this);
            int padding4 = getResources().getDimensionPixelSize(R.dimen.dp4);

            TableRow.LayoutParams trTotalLP = new TableRow.LayoutParams();
            // Both cells of the total row get weight 1 and split the row evenly, with the label on
            // the left and the value on the right.
            trTotalLP.weight = 1f;

            TextView trTotal = new TextView(this);
            trTotal.setLayoutParams(trTotalLP);
            trTotal.setPadding(0, padding4, 0, padding4);
            trTotal.setGravity(Gravity.LEFT);
            trTotal.setText(getResources().getString(R.string.total));
            trTotal.setTextColor(getColorById(R.color.default_nome));
            trTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp14));
            trTotal.setTypeface(trTotal.getTypeface(), Typeface.BOLD);
            trTotal.setBackgroundResource(R.color.white);

            TableRow.LayoutParams trValorLP = new TableRow.LayoutParams();
            trValorLP.weight = 1f;

            TextView trValor = new TextView(this);
            trValor.setLayoutParams(trValorLP);
            trValor.setPadding(0, padding4, 0, padding4);
            trValor.setGravity(Gravity.RIGHT);
            trValor.setText(Util.formatMoney(total));
            trValor.setTextColor(getColorById(R.color.default_nome));
            trValor.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.sp14));
            trValor.setTypeface(trValor.getTypeface(), Typeface.BOLD);
            trValor.setBackgroundResource(R.color.white);

            tr.addView(trTotal);
            tr.addView(trValor);

            table2Layout.addView(tr);
        }

        ((TextView) findViewById(R.id.total_dinheiro)).setText(Util.formatMoney(totalDinheiro));
        ((TextView) findViewById(R.id.total_cheque)).setText(Util.formatMoney(totalCheque));
        ((TextView) findViewById(R.id.total_cartao)).setText(Util.formatMoney(totalCartao));
        ((TextView) findViewById(R.id.total_pix)).setText(Util.formatMoney(totalPix));

        ((TextView) findViewById(R.id.total_suprimento)).setText(Util.formatMoney(MovimentosDB.obterSuprimento(m.idMovimento)));
        ((TextView) findViewById(R.id.total_sangria)).setText(Util.formatMoney(MovimentosDB.obterSangria(m.idMovimento)));
        ((TextView) findViewById(R.id.total_total)).setText(Util.formatMoney(m.total));

        // Drawing cache is turned on for the report layout here; sendEmail turns it on again
        // before rendering and off afterwards.
        RelativeLayout liveGraphView = findViewById(R.id.movimento);
        liveGraphView.setDrawingCacheEnabled(true);
        liveGraphView.buildDrawingCache(true);

        setListeners();
    }

    /**
     * Both title bar views share clickBack; the send button is guarded by oneClick so it acts only
     * when that returns true.
     */
    private void setListeners() {
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);
        findViewById(R.id.btn_enviar).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick())
                            onClickEmail();
                    }
                }
        );
    }

    private void onClickEmail() {
        // The signature frame is made visible while the dialog is up; the dismiss listener hides
        // it again whether the dialog closes by cancel, by OK or by back.
        findViewById(R.id.frm_assinatura).setVisibility(View.VISIBLE);

        dialogDraw = new Dialog(this);
        dialogDraw.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDraw.setContentView(R.layout.dialog_assinatura);

        // The dialog window's attributes are copied and then overridden, so the dialog spans the
        // full screen width and is as tall as its content.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = dialogDraw.getWindow();
        lp.copyFrom(window != null ? window.getAttributes() : null);
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        if (window != null)
            window.setAttributes(lp);

        // The signature view is captured here so the OK handler can pass it and its current parent
        // to sendEmail.
        final View draw = dialogDraw.findViewById(R.id.draw);

        dialogDraw.findViewById(R.id.dialog_btn_negative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick())
                            dialogDraw.dismiss();
                    }
                }
        );

        dialogDraw.findViewById(R.id.dialog_btn_ok).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick()) {
                            // sendEmail runs before dismiss, so the signature view has already
                            // left the dialog by the time the dismiss listener hides the frame.
                            sendEmail(draw, (ViewGroup) draw.getParent());
                            dialogDraw.dismiss();
                        }
                    }
                }
        );

        dialogDraw.setOnDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        findViewById(R.id.frm_assinatura).setVisibility(View.GONE);
                    }
                }
        );

        dialogDraw.show();
    }

    private void sendEmail(View draw, ViewGroup drawParent) {
        // A view can have only one parent, so the signature is detached from the dialog before it
        // is added to frm_assinatura, which places it inside the report layout rendered below.
        drawParent.removeView(draw);

        RelativeLayout frm_assinatura = findViewById(R.id.frm_assinatura);
        frm_assinatura.addView(draw);

        RelativeLayout liveGraphView = findViewById(R.id.movimento);
        liveGraphView.setDrawingCacheEnabled(true);
        liveGraphView.buildDrawingCache(true);
        // The bitmap matches the layout's current size at 4 bytes per pixel; drawing the layout
        // onto its canvas captures the report with the signature.
        Bitmap b = Bitmap.createBitmap(liveGraphView.getWidth(), liveGraphView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        liveGraphView.draw(c);
        c.save();
        liveGraphView.setDrawingCacheEnabled(false);

        // The file name uses '-' and '_' in place of '/' and ', ', and ':' becomes 'h' plus a
        // trailing 'm', so a time of 14:30 becomes 14h30m and the name holds no path separator or
        // colon.
        String dtAbertura =
                m.dtAbertura.substring(8, 10) + "-" + m.dtAbertura.substring(5, 7) + "-" + m.dtAbertura.substring(0, 4) + "_" +
                        m.dtAbertura.substring(11, 16).replace(':', 'h') + "m";
        // The closing-time part is appended, after "_-_", only when the session has been closed.
        String dtFechamento = "";
        if (m.dtFechamento != null)
            dtFechamento =
                    "_-_" + m.dtFechamento.substring(8, 10) + "-" + m.dtFechamento.substring(5, 7) + "-" + m.dtFechamento.substring(0, 4) +
                            "_" + m.dtFechamento.substring(11, 16).replace(':', 'h') + "m";
        // The name is made of the app name, the movimento string, the opening part and the
        // optional closing part.
        String anexo = getResources().getString(R.string.app_name) + "_" + getResources().getString(R.string.movimento) + "_" + dtAbertura +
                dtFechamento;

        FileOutputStream fos = null;
        // From Android 10 on, the file goes under the app-specific external files directory;
        // earlier versions use the root of external storage. Either way it sits in a subfolder
        // named after the app. If getExternalFilesDir returns null, no path is set here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File externalFile = getApplicationContext().getExternalFilesDir(null);
            if (externalFile != null)
                movimentoFile = new File(externalFile.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) +
                        "/" + anexo + ".png");
        } else {
            //noinspection deprecation
            movimentoFile =
                    new File(Environment.getExternalStorageDirectory().toString() + "/" + getResources().getString(R.string.app_name) +
                            "/" + anexo + ".png");
        }
        // The PNG is written only when the parent folder exists or was just created and the file
        // exists or was just created. If a check fails, nothing is written but the flow still
        // reaches the e-mail dialog. PNG is lossless, so the quality argument of 100 has no
        // effect.
        try {
            //noinspection ConstantConditions
            if (movimentoFile != null &&
                    (movimentoFile.getParentFile().mkdirs() || movimentoFile.getParentFile().isDirectory()) &&
                    (movimentoFile.exists() || movimentoFile.createNewFile())) {
                fos = new FileOutputStream(movimentoFile);
                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
        } catch (Exception e) {
            // On an exception the user is told, the signature view is taken back out of the report
            // layout and no e-mail dialog opens.
            toastLong(R.string.falha_anexo);
            frm_assinatura.removeView(draw);
            return;
        } finally {
            // The stream is closed on both the success and failure paths, and errors from close
            // are ignored.
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception ignored) {}
        }

        // The company's legal name is read from the emitter row for Util.idEmpresa and is used in
        // both the sign-off and the subject.
        Cursor e = EmissoresDB.obter(Util.idEmpresa);
        e.moveToFirst();
        final String rzemissor = e.getString(e.getColumnIndex("RAZAO_SOCIAL"));
        e.close();

        String body = "Prezado cliente.<br>" + "Segue em anexo o relat\u00f3rio de movimento de caixa realizado em ";

        try {
            // kk is the 1 to 24 hour field, and both the parser and the output format use it. If a
            // parse fails, the fallback text is appended, possibly after the opening date has
            // already been added.
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'kk:mm:ss", Util.locale);
            body += DateFormat.format("dd/MM/yyyy kk:mm:ss", parser.parse(m.dtAbertura));
            if (m.dtFechamento != null)
                body += " - " + DateFormat.format("dd/MM/yyyy kk:mm:ss", parser.parse(m.dtFechamento));
        } catch (ParseException pe) {
            body += "(Falha ao obter data)";
        }

        body += ".<br><br><br>";
        body += "Atenciosamente,<br>" + rzemissor + ".";

        final String subject = rzemissor + " - Movimento de Caixa";
        // The body is built as HTML with br tags and turned into the text sent in the mail through
        // Util.fromHtml and toString.
        final String mailText = Util.fromHtml(body).toString();

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_email);
        ((TextView) dialog.findViewById(R.id.dialog_mensagem)).setText(R.string.enviar_movimento_para);

        dialog.findViewById(R.id.dialog_btn_negative).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick())
                            dialog.dismiss();
                    }
                }
        );

        dialog.findViewById(R.id.dialog_btn_positive).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (oneClick()) {
                            // The address typed in the dialog is passed on as typed, together with
                            // the subject, the text and the PNG file.
                            String dest = ((TextView) dialog.findViewById(R.id.dialog_edit_desc)).getText().toString();
                            Util.sendMail(MovimentoActivity.this, dest, subject, mailText, movimentoFile);
                            dialog.dismiss();
                        }
                    }
                }
        );

        dialog.show();

        // The signature is removed from the report once the e-mail dialog is showing, so the
        // screen layout returns to its earlier state while the PNG keeps the signed copy.
        frm_assinatura.removeView(draw);
    }

    @Override
    public void onDestroy() {
        // Dismissing open dialogs before the activity goes away avoids leaking their windows. The
        // PNG is deleted so it lasts only as long as this activity, and the result of delete is
        // ignored.
        if (dialogDraw != null)
            dialogDraw.dismiss();
        if (dialog != null)
            dialog.dismiss();
        if (movimentoFile != null)
            //noinspection ResultOfMethodCallIgnored
            movimentoFile.delete();
        super.onDestroy();
    }
}
