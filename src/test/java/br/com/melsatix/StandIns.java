package br.com.melsatix;

import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import standin.Sefaz;
import standin.StandInServer;

/**
 * Starts the stand-in servers the app's outside calls reach through the hosts file (see build/standin.sh
 * and surefire's argLine): the HTTPS stand-in (stubs/standin) on 443 and GreenMail for SMTP on the mail
 * host's port 587. They run once per JVM: each Robolectric sandbox has its own copy of these classes, so
 * the sandbox that calls start last owns the ports, and its server's state is the one its tests see. Each
 * call also puts the server's certificate in the app's files directory, where the SEFAZ trust store is read.
 */
public class StandIns {

    private static final String OWNER = "standin.owner";
    private static final String KEYSTORE = "target/standin/server.p12";
    private static GreenMail mail;
    private static final Runnable STOP = () -> {
        StandInServer.stop();
        mail.stop();
    };

    public static synchronized void start(Context context) throws Exception {
        Object owner = System.getProperties().get(OWNER);
        if (owner != STOP) {
            if (owner != null)
                ((Runnable) owner).run();
            StandInServer.start(KEYSTORE, "standin", 443);
            mail = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
            mail.start();
            // The account the app sends from, with the password its MailTask gives.
            mail.setUser(context.getString(R.string.app_mail_comprovante), "SMTP_PASSWORD_PLACEHOLDER");
            System.getProperties().put(OWNER, STOP);
        }
        // Each test is a fresh install numbering its notes from 1 again: the SEFAZ forgets earlier tests' notes.
        Sefaz.notes.clear();
        Sefaz.voided.clear();
        Files.copy(Paths.get("target/standin/server.pem"), new File(context.getFilesDir(), "standin.pem").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Runs {@code r} with the HTTPS stand-in down: every host it answers for is unreachable. */
    public static <T> T down(Callable<T> r) throws Exception {
        StandInServer.stop();
        try {
            return r.call();
        } finally {
            StandInServer.start(KEYSTORE, "standin", 443);
        }
    }

    /** The mail the app sent. */
    public static GreenMail mail() {
        return mail;
    }
}
