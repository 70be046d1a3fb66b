// Stand-in for the Cielo LIO Order Manager SDK: an order, its items and the payments made on it.
package cielo.orders.domain;

import java.util.ArrayList;
import java.util.List;

import cielo.sdk.order.payment.Payment;

public class Order {
    private final String id;
    private final String reference;
    private final List<Payment> payments = new ArrayList<>();
    private long price;
    private String status = "DRAFT";

    public Order(String id, String reference) {
        this.id = id;
        this.reference = reference;
    }

    public void addItem(String sku, String name, long unitPrice, int quantity, String unitOfMeasure) {
        price += unitPrice * quantity;
    }

    public String getId() { return id; }

    /** Sum of the items, in cents. */
    public long getPrice() { return price; }

    public List<Payment> getPayments() { return payments; }

    /** DRAFT, ENTERED, PAID or CANCELED. */
    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public void markAsPaid() { status = "PAID"; }

    public void cancel() { status = "CANCELED"; }
}
