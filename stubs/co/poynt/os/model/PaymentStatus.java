// Stand-in for the Poynt OS SDK: the states a collected payment comes back in.
package co.poynt.os.model;

public enum PaymentStatus {
    COMPLETED, CANCELED, FAILED, VOIDED, DECLINED, HOLD, REFUNDED
}
