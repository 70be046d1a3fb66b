// Stand-in for the Rede SmartRede SDK: the payment sent with "rede.smartrede.sdk.COLLECT_PAYMENT"
// and returned, with status and receipt, by the Rede app (here StandInPaymentActivity).
package rede.smartrede.sdk;

import android.os.Parcel;
import android.os.Parcelable;

public class Payment implements Parcelable {
    private String referenceId;
    private long amount;
    private String currency;
    private FlexTipoPagamento paymentType;
    private int installments;
    private PaymentStatus status;
    private Receipt receipt;

    public Payment() {
    }

    public void setReferenceId(String referenceId) { this.referenceId = referenceId; }

    public void setAmount(long amount) { this.amount = amount; }

    public void setCurrency(String currency) { this.currency = currency; }

    public void setPaymentType(FlexTipoPagamento paymentType) { this.paymentType = paymentType; }

    public void setInstallments(int installments) { this.installments = installments; }

    public PaymentStatus getStatus() { return status; }

    void setStatus(PaymentStatus status) { this.status = status; }

    public Receipt getReceipt() { return receipt; }

    void setReceipt(Receipt receipt) { this.receipt = receipt; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(referenceId);
        out.writeLong(amount);
        out.writeString(currency);
        out.writeString(paymentType == null ? null : paymentType.name());
        out.writeInt(installments);
        out.writeString(status == null ? null : status.name());
        out.writeInt(receipt == null ? 0 : 1);
        if (receipt != null) {
            receipt.writeTo(out);
        }
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            Payment p = new Payment();
            p.referenceId = in.readString();
            p.amount = in.readLong();
            p.currency = in.readString();
            String type = in.readString();
            p.paymentType = type == null ? null : FlexTipoPagamento.valueOf(type);
            p.installments = in.readInt();
            String s = in.readString();
            p.status = s == null ? null : PaymentStatus.valueOf(s);
            if (in.readInt() == 1) {
                p.receipt = Receipt.readFrom(in);
            }
            return p;
        }

        @Override
        public Payment[] newArray(int size) { return new Payment[size]; }
    };
}
