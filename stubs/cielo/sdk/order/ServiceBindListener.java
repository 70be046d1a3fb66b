// Stand-in for the Cielo LIO Order Manager SDK: the outcome of OrderManager.bind.
package cielo.sdk.order;

public interface ServiceBindListener {
    void onServiceBound();

    void onServiceBoundError(Throwable throwable);

    void onServiceUnbound();
}
