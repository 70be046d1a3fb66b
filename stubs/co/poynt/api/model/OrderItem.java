// Stand-in for the Poynt API model: one cart line shown on the customer's second screen.
package co.poynt.api.model;

public class OrderItem {
    private String name;
    private Long unitPrice;
    private Float quantity;

    public void setName(String name) { this.name = name; }

    public void setUnitPrice(Long unitPrice) { this.unitPrice = unitPrice; }

    public void setQuantity(Float quantity) { this.quantity = quantity; }
}
