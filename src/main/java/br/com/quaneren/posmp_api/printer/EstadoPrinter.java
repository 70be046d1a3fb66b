/*
 * Process-wide mutable string state kept in static fields. limpar resets every field to an empty
 * string, and nothing here synchronizes access across threads.
 */
package br.com.quaneren.posmp_api.printer;

public class EstadoPrinter {

    public static String token_IPrinter = "";
    public static String token_IPrinter_Listener = "";
    public static String token_DeviceServer = "";
    public static String strPackage = "";
    public static String strAction = "";
    public static String modeloTerminal = "";

    public static void limpar() {
        token_DeviceServer = "";
        token_IPrinter = "";
        token_IPrinter_Listener = "";
        strAction = "";
        strPackage = "";
        modeloTerminal = "";
    }
}
