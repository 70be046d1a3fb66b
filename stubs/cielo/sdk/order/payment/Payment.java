// Stand-in for the Cielo LIO Order Manager SDK: a card payment made on an order.
package cielo.sdk.order.payment;

public class Payment {
    private final long amount;
    private final String authCode;
    private final String brand;
    private final String requestDate;

    public Payment(long amount, String authCode, String brand, String requestDate) {
        this.amount = amount;
        this.authCode = authCode;
        this.brand = brand;
        this.requestDate = requestDate;
    }

    public String getAuthCode() { return authCode; }

    public String getBrand() { return brand; }

    /** When the payment was asked, in epoch milliseconds; the app keeps it as the NSU. */
    public String getRequestDate() { return requestDate; }
}
