/*
 * Picks one printer implementation for the running terminal and shares it as a process-wide
 * singleton. getInstance compares Build.MODEL with the model constants and fills the shared
 * EstadoPrinter fields that the chosen class and PrinterListener read. It then builds or reuses
 * the instance field. Callers drive the returned object through the abstract print, open, close,
 * eject and printServiceConnection methods, and each subclass supplies their behaviour.
 */
package br.com.quaneren.posmp_api.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public abstract class Printer {
    /**
     * Error codes handed to PrinterListener.onError; PrinterGertec, PrinterIngenico and
     * PrinterNewland map their own device status codes onto these two values.
     */
    public static final int ERRO_DESCONHECIDO = 0;
    public static final int ERRO_SEM_PAPEL = 1;
    /**
     * Model strings are compared with String.equals in getInstance, so spelling and case must
     * match Build.MODEL exactly.
     */
    public static final String MODELO_INGENICO_A8 = "APOS A8OVS";
    public static final String MODELO_INGENICO_DX8000 = "DX8000";
    public static final String MODELO_X990 = "X990";
    public static final String MODELO_PAX_A920 = "A920";
    public static final String MODELO_PAX_A910 = "A910";
    public static final String MODELO_VSP = "Veloh Smart";
    public static final String MODELO_CARBON_10 = "Solralio Carbon-10";
    public static final String MODELO_CARBON_8 = "Solralio Carbon-08";
    public static final String MODELO_ELGIN = "EP5855";

    public static final String MODELO_GERTEC_700 = "GPOS700";
    public static final String MODELO_N910 = "N910";

    /**
     * Action and package names used to bind the vendor device services; getInstance copies the
     * X990 or Ingenico pair into EstadoPrinter, and since these fields are not final they can be
     * reassigned before that happens.
     */
    public static String ACTION_VX990 = "com.vfi.smartpos.device_service";
    public static String PACKAGE_VX990 = "com.vfi.smartpos.deviceservice";
    public static String ACTION_APOS8 = "com.usdk.apiservice";
    public static String PACKAGE_APOS8 = "com.usdk.apiservice";


    /**
     * Set by getInstance, which is synchronized on the Printer class; the field itself is public
     * and not volatile.
     */
    public static Printer instance;

    /**
     * Every call clears EstadoPrinter and records the model again. On X990 a new PrinterSolralio
     * is built on every call. Other models build their printer once and then return the cached
     * instance. An unlisted model returns whatever instance already holds, which is null if
     * nothing was built before.
     */
    public synchronized static Printer getInstance(Context context) {

        EstadoPrinter.limpar();
        // All model branches below test this stored value, not Build.MODEL directly.
        EstadoPrinter.modeloTerminal = Build.MODEL;

        if (EstadoPrinter.modeloTerminal.equals(MODELO_X990)) {

            EstadoPrinter.strAction = ACTION_VX990;
            EstadoPrinter.strPackage = PACKAGE_VX990;
            // PrinterListener.Stub attaches, checks and writes its interface token from
            // token_IPrinter_Listener, so this value decides what listener token the X990 path
            // uses.
            EstadoPrinter.token_DeviceServer = "com.vfi.smartpos.deviceservice.aidl.IDeviceService";
            EstadoPrinter.token_IPrinter = "com.vfi.smartpos.deviceservice.aidl.IPrinter";
            EstadoPrinter.token_IPrinter_Listener = "com.vfi.smartpos.deviceservice.aidl.PrinterListener";

            instance = new PrinterSolralio(context);
        } else {
            // The Ingenico action, package and tokens are set on every call, because limpar()
            // clears them each time and the constructor reads them.
            if (EstadoPrinter.modeloTerminal.equals(MODELO_INGENICO_A8) ||
                    EstadoPrinter.modeloTerminal.equals(MODELO_INGENICO_DX8000)) {
                // For example, with Build.MODEL "DX8000" the first call sets these fields and
                // builds a PrinterIngenico; a second call sets the fields again and returns that
                // same object.
                EstadoPrinter.strAction = ACTION_APOS8;
                EstadoPrinter.strPackage = PACKAGE_APOS8;
                EstadoPrinter.token_DeviceServer = "com.usdk.apiservice.aidl.UDeviceService";
                EstadoPrinter.token_IPrinter = "com.usdk.apiservice.aidl.printer.UPrinter";
                EstadoPrinter.token_IPrinter_Listener = "com.usdk.apiservice.aidl.printer.OnPrintListener";
            }
            // Only the first call for these models builds a printer. Later calls skip this whole
            // block.
            if (instance == null) {
                if (EstadoPrinter.modeloTerminal.equals(MODELO_PAX_A920) ||
                        EstadoPrinter.modeloTerminal.equals(MODELO_PAX_A910)
                ) {
                    instance = new PrinterPax(context);
                } else if (EstadoPrinter.modeloTerminal.equals(MODELO_INGENICO_A8) ||
                        EstadoPrinter.modeloTerminal.equals(MODELO_INGENICO_DX8000)) {
                    instance = new PrinterIngenico(context);
                }else if(EstadoPrinter.modeloTerminal.equals(MODELO_GERTEC_700)){
                    instance = new PrinterGertec(context);
                }else if(EstadoPrinter.modeloTerminal.equals(MODELO_N910)){
                    instance = new PrinterNewland(context);
                }else if(EstadoPrinter.modeloTerminal.equals(MODELO_VSP)) {
                    instance = new PrinterPerto(context);
                }
                else if(EstadoPrinter.modeloTerminal.equals(MODELO_ELGIN)) {
                    instance = new PrinterElgin(context);
                }

            }
        }

        return instance;
    }

    /**
     * In PrinterElgin, PrinterGertec and PrinterIngenico the print methods start a new thread and
     * return at once, while PrinterNewland prints on the calling thread.
     */
    abstract public void print(Bitmap bitmap);

    /**
     * The listener gets onFinish, or onError with ERRO_SEM_PAPEL or ERRO_DESCONHECIDO; the Elgin,
     * Gertec and Ingenico versions accept a null listener and then report nothing.
     */
    abstract public void print(Bitmap bitmap, PrinterListener printerListener);

    abstract public void print(String string);

    abstract public void print(String string, PrinterListener printerListener);

    abstract public void print(Bitmap bitmap, String text, int fontSize);

    abstract public void open();

    abstract public void close();

    abstract public void eject();

    /**
     * Binds a vendor device service where a subclass needs one; PrinterIngenico calls it from its
     * own constructor.
     */
    abstract public void printServiceConnection();
}
