/*
 * Shared static values for the library, none of them final, so any code can reassign them: the two
 * bytes appended after an outgoing message, log levels compared against a threshold, millisecond
 * durations built from second and minute units, a retry message, and pipe-delimited command codes.
 */
package tanca.libsat;

/**
 * Classe de Constantes
 */
public class CONSTANTS {
    /* ASCII */
    public static byte EOF = 0x3;
    /**
     * 0x007C is the ASCII pipe character and fits in a byte without a cast.
     */
    public static byte PIPE = 0x007C;

    /* Log Level */
    public static int ERRO = 0;
    /**
     * A higher number means more verbose logging: a message is written when its level is at or
     * below the threshold, so INFO (2) admits all three.
     */
    public static int WARN = 1;
    public static int INFO = 2;

    /* Tempo */
    public static int MINUTO = 1000 * 60;
    /**
     * All durations are in milliseconds: MINUTO is 60000 and SEGUNDO is 1000.
     */
    public static int SEGUNDO = 1000;

    /**
     * 100 seconds, which is 100000 ms.
     */
    public static int TEMPO_LOCK = (SEGUNDO * 100);
    public static int TIMER_CANCELAMENTO = (SEGUNDO * 1);
    public static String TENTE_NOVAMENTE = "SAT em processamento. Tente novamente.";

    /* SAT e Cx */
    public static int TIMER_ATIVARSAT = (MINUTO * 5);

    public static int TIMER_ICPBRASIL = (MINUTO * 5);
    public static int TIMER_VENDA = (SEGUNDO * 5);
    public static int TIMER_CONSULTARSAT = (SEGUNDO * 2);
    public static int TIMER_TESTEFIMAFIM = (SEGUNDO * 20);
    public static int TIMER_CONSULTARSTATUS = (SEGUNDO * 2);
    public static int TIMER_CONSULTARNUMEROSESSAO = (SEGUNDO * 20);
    public static int TIMER_CONFIGURARREDE = (SEGUNDO * 20);
    public static int TIMER_ASSOCIARASSINATURA = (SEGUNDO * 20);
    public static int TIMER_ATUALIZARSOFTWARE = (SEGUNDO * 30);
    public static int TIMER_EXTRAIRLOGS = (SEGUNDO * 20);
    public static int TIMER_BLOQUEARSAT = (MINUTO * 5);
    public static int TIMER_DESBLOQUEARSAT = (SEGUNDO * 20);
    public static int TIMER_TROCARCODIGOATIVACAO = (SEGUNDO * 20);



    /**
     * Each code is a two-digit number between pipes, running from |01| to |15|.
     */
    public static String kAtivarSat = "|01|",
    kComunicarCertificadoICPBRASIL = "|02|",kEnviarDadosVenda = "|03|",kCancelarUltimaVenda = "|04|",
    kConsultarSAT = "|05|",kTesteFimAFim = "|06|",kConsultarStatusOperacional = "|07|",kConsultarNumeroSessao = "|08|",
    kConfigurarInterfaceDeRede = "|09|",kAssociarAssinatura = "|10|",kAtualizarSoftwareSAT = "|11|",kExtrairLogs = "|12|",
    kBloquearSAT = "|13|",kDesbloquearSAT = "|14|",kTrocarCodigoDeAtivacao = "|15|";

}
