// Stand-in for the Cielo LIO Order Manager SDK: keeps the terminal's orders in {@link #orders}
// and approves each checkout for the amount asked (new authorisation code, card brand VISA).
package cielo.sdk.order;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import cielo.orders.domain.Credentials;
import cielo.orders.domain.Order;
import cielo.orders.domain.ResultOrders;
import cielo.sdk.order.cancellation.CancellationListener;
import cielo.sdk.order.payment.Payment;
import cielo.sdk.order.payment.PaymentError;
import cielo.sdk.order.payment.PaymentListener;

public class OrderManager {
    /** The terminal's order store, shared by every OrderManager as on a LIO. */
    public static final List<Order> orders = new ArrayList<>();

    private final Credentials credentials;
    private final Context context;

    public OrderManager(Credentials credentials, Context context) {
        this.credentials = credentials;
        this.context = context;
    }

    /**
     * Calls onServiceBound at once and connects to nothing, unlike the LIO SDK, which binds the
     * terminal's order service.
     */
    public void bind(Context context, ServiceBindListener listener) {
        listener.onServiceBound();
    }

    public void unbind() {
    }

    public Order createDraftOrder(String reference) {
        return new Order(UUID.randomUUID().toString(), reference);
    }

    public void placeOrder(Order order) {
        order.setStatus("ENTERED");
        updateOrder(order);
    }

    public void updateOrder(Order order) {
        synchronized (orders) {
            Order stored = find(order.getId());
            if (stored != null) {
                orders.set(orders.indexOf(stored), order);
            } else {
                orders.add(order);
            }
        }
    }

    /**
     * Approves at once, with no payment screen, a random six-digit code and brand VISA, where the
     * LIO SDK runs a card transaction.
     */
    public void checkoutOrder(String orderId, long amount, PaymentListener listener) {
        Order order = find(orderId);
        if (order == null) {
            listener.onError(new PaymentError("Order not found: " + orderId));
            return;
        }
        listener.onStart();
        String authCode = String.format(Locale.US, "%06d", new Random().nextInt(1000000));
        order.getPayments().add(new Payment(amount, authCode, "VISA", String.valueOf(System.currentTimeMillis())));
        listener.onPayment(order);
    }

    public ResultOrders retrieveOrders(int pageSize, int page) {
        synchronized (orders) {
            int from = (int) Math.min(orders.size(), (long) pageSize * page);
            int to = (int) Math.min(orders.size(), (long) from + pageSize);
            return new ResultOrders(new ArrayList<>(orders.subList(from, to)));
        }
    }

    public void cancelOrder(Context context, String orderId, Payment payment, CancellationListener listener) {
        Order order = find(orderId);
        if (order == null || !order.getPayments().contains(payment)) {
            listener.onError(new PaymentError("Payment not found on order " + orderId));
        } else {
            listener.onSuccess(order);
        }
    }

    private static Order find(String orderId) {
        synchronized (orders) {
            for (Order order : orders) {
                if (order.getId().equals(orderId)) {
                    return order;
                }
            }
            return null;
        }
    }
}
