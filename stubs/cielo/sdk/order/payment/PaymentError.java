// Stand-in for the Cielo LIO Order Manager SDK: why a payment or a cancellation failed.
package cielo.sdk.order.payment;

public class PaymentError {
    private final String description;

    public PaymentError(String description) {
        this.description = description;
    }

    public String getDescription() { return description; }
}
