package br.com.melsatix;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

import br.com.melsatix.db.ConfiguracoesDB;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.gui.ActivityDefault;
import br.com.melsatix.gui.FimActivity;
import br.com.melsatix.gui.OrcamentoActivity;
import br.com.melsatix.gui.ProcessoActivity;
import br.com.melsatix.util.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that drive the app's screens: each test starts on a fresh install (the
 * process-wide database handle and emitter id that ActivityDefault keeps are dropped, so the
 * first screen opens the new database as the app does on its first start).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        Security.addProvider(new Provider("AndroidX509", "1", "Android's X509 key manager factory") {
            {
                put("KeyManagerFactory.X509", X509KeyManagers.class.getName());
            }
        });
    }

    /**
     * The "X509" key manager factory that Android's TLS provider offers (Util.loadCertificate asks for it);
     * with Robolectric's Conscrypt off the JDK's serves, which calls it NewSunX509.
     */
    public static final class X509KeyManagers extends KeyManagerFactorySpi {
        private final KeyManagerFactory jdk;

        public X509KeyManagers() throws Exception {
            jdk = KeyManagerFactory.getInstance("NewSunX509");
        }

        @Override
        protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            jdk.init(ks, password);
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            jdk.init(spec);
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            return jdk.getKeyManagers();
        }
    }

    @Before
    public void freshInstall() throws Exception {
        Field db = ActivityDefault.class.getDeclaredField("db");
        db.setAccessible(true);
        db.set(null, null);
        Util.idEmpresa = 0;
        NotasFiscaisDB.tipoAmbiente = NotasFiscaisDB.AMBIENTE_PRODUCAO;
        // The emission waits for ProcessoActivity's instance; a stale one of an earlier test must not stand in.
        Field processo = ProcessoActivity.class.getDeclaredField("instance");
        processo.setAccessible(true);
        processo.set(null, null);
        // FileProvider keeps each authority's roots, which name an earlier test's directories.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // MainActivity keeps the next stock upload's time process-wide: none scheduled by an earlier test.
        ActivityDefault.calendar = null;
    }

    /**
     * Ends the background work a test's screens leave running, as the end of the app's process does:
     * MainActivity's product sync sleeps 15 minutes in a pool thread until the screen pauses, and
     * enough of them fill AsyncTask's pool, so a later test's tasks would never run.
     */
    @After
    public void endBackgroundWork() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().startsWith("AsyncTask #")) thread.interrupt();
    }

    /**
     * Closes this test's screens that listen for network printers (FimActivity and OrcamentoActivity
     * hold port 9100 until onDestroy), so a later test's screen gets the port.
     */
    @After
    public void closePrinterScreens() throws Exception {
        ActivityThread thread = ActivityThread.currentActivityThread();
        Field records = ActivityThread.class.getDeclaredField("mActivities");
        records.setAccessible(true);
        Field activity = ActivityThread.ActivityClientRecord.class.getDeclaredField("activity");
        activity.setAccessible(true);
        for (Object record : new ArrayList<>(((Map<?, ?>) records.get(thread)).values())) {
            Activity screen = (Activity) activity.get(record);
            if ((screen instanceof FimActivity || screen instanceof OrcamentoActivity) && !screen.isDestroyed())
                thread.getInstrumentation().callActivityOnDestroy(screen);
        }
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Starts the screen that {@code from} asked for last, with the intent it gave. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + expected.getSimpleName() + " but was " + next,
                next != null && next.getComponent().getClassName().equals(expected.getName()));
        return start(expected, next);
    }

    /**
     * Plays the other app that {@code from} started last for a result: runs its stand-in activity
     * on that request and hands the stand-in's answer back to {@code from}, which it returns.
     */
    protected static Intent answer(Activity from, Class<? extends Activity> standIn) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertTrue("no request for " + standIn.getSimpleName(), request != null);
        Activity other = Robolectric.buildActivity(standIn, new Intent(request.intent)).setup().get();
        Intent result = shadowOf(other).getResultIntent();
        shadowOf(from).receiveResult(request.intent, shadowOf(other).getResultCode(), result);
        idle();
        return result;
    }

    /** Clicks as a user does: a second later than the last click (ActivityDefault.oneClick). */
    protected static void click(Activity screen, int id) {
        assertTrue("view " + screen.getResources().getResourceEntryName(id) + " is enabled",
                screen.findViewById(id).isEnabled());
        click(screen.findViewById(id));
    }

    /** The same for a view found otherwise (a dialog's button, a list's row, a menu entry). */
    protected static void click(View view) {
        assertTrue(view.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        idle();
    }

    /** Chooses the row at {@code position} of a list, a second after the last click. */
    protected static void item(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        idle();
    }

    /** Selects the row of a cursor-backed spinner whose column holds value. */
    protected static void select(Spinner spinner, String column, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            Cursor c = (Cursor) spinner.getItemAtPosition(i);
            if (value.equals(c.getString(c.getColumnIndex(column)))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        fail(value + " not in " + column);
    }

    /** Types into a view of the dialog on screen (none: 0) and clicks its button. */
    protected static void reply(int edit, String text, int button) {
        if (edit != 0) ((TextView) ShadowDialog.getLatestDialog().findViewById(edit)).setText(text);
        click(ShadowDialog.getLatestDialog().findViewById(button));
    }

    /** The message of the dialog on screen, or "" when it has none. */
    protected static String dialogText() {
        TextView mensagem = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_mensagem);
        return mensagem == null ? "" : mensagem.getText().toString();
    }

    /** The intent the app handed to the chooser it started last. */
    protected static Intent shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The content of a file the app shared. */
    protected static String read(Uri uri) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
        idle();
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The first column of the first row the query gives, or null. */
    protected static String value(String sql, String... args) {
        Cursor c = ConfiguracoesDB.db.rawQuery(sql, args);
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    protected static void config(String key, String value) {
        ConfiguracoesDB.salvar(key, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done} holds (background tasks post their results there). */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }
}
