// Stand-in for the Cielo LIO SDK: the outcome of PrinterManager.printImage.
package cielo.sdk.order;

public interface PrinterListener {
    void onPrintSuccess();

    void onError(Throwable throwable);

    void onWithoutPaper();
}
