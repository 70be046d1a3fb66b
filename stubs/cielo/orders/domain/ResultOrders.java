// Stand-in for the Cielo LIO Order Manager SDK: one page of the terminal's orders.
package cielo.orders.domain;

import java.util.List;

public class ResultOrders {
    private final List<Order> results;

    public ResultOrders(List<Order> results) {
        this.results = results;
    }

    public List<Order> getResults() { return results; }
}
