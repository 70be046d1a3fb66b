/*
 * Appends timestamped, level-tagged lines to lib_tanca.log in the public Downloads directory and
 * skips messages more verbose than the configured threshold. Subclasses inherit Log and can move
 * the directory or change the threshold through the protected setters. Each call reopens the file
 * in append mode, so instances share one file unless one changes its directory.
 */
package tanca.libsat;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Classe de Debug
 */
public abstract class Debug {
    /**
     * Indexed by the message level, so a level outside 0..2 that passes the threshold check throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String[] levelLog = {"ERRO: ", "WARNING: ", "INFO: "};
    private static String lib_tanca = "lib_tanca.log";

    /* Atributos privados */
    private String debugDir;
    private int level;

    public Debug(int pLevel) {
        /* Definicao do Diretorio */
        debugDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        level = pLevel;
    }

    /* Metodo Principal de LOG */
    public void Log(int pLevel, String pMensage) {
        // With a threshold of WARN (1), ERRO (0) and WARN (1) messages are written and INFO (2) is
        // dropped.
        if (pLevel <= level) {
            /* Abrindo o arquivo de LOG */
            File log_file = new File(debugDir, Debug.lib_tanca);
            Date data_Atual = new Date();

            try {
                /*  Arquivo */
                FileWriter fw = new FileWriter(log_file, true);

                /* Escrevendo no Arquivo */
                BufferedWriter bw = new BufferedWriter(fw);
                try {
                    // Each entry is the level prefix, the Date.toString timestamp, ">> ", the
                    // message and CRLF.
                    bw.write(String.valueOf(levelLog[pLevel] + data_Atual.toString() + ">> " + pMensage + "\r\n"));
                } finally {
                    /* Fechando arquivo */
                    bw.close();
                }
            } catch (IOException E) {
                // Write failures are only printed, so Log never passes an IOException to its
                // caller.
                E.printStackTrace();
            }
        }
    }

    /* Métodos GETTERS e SETTERS */
    protected String getDebugDir() {
        return debugDir;
    }

    protected void setDebugDir(String pDebugDir) {
        debugDir = pDebugDir;
    }

    protected int getDebugLevel() {
        return level;
    }

    protected void setDebugLevel(int pLevel) {
        level = pLevel;
    }
}
