// Stand-in for the Rede SmartRede SDK: the states a payment comes back in.
package rede.smartrede.sdk;

public enum PaymentStatus {
    AUTHORIZED, CANCELED, FAILED, VOIDED, DECLINED, HOLD, REFUNDED
}
