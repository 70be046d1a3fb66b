// Stand-in for the Poynt OS SDK: the payment request sent with "poynt.intent.action.COLLECT_PAYMENT"
// and returned, with its status, by the terminal (here co.poynt.os.StandInCollectPaymentActivity).
package co.poynt.os.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Payment implements Parcelable {
    private String referenceId;
    private long amount;
    private String currency;
    private boolean disableTip;
    private boolean cashOnly;
    private PaymentStatus status;

    public Payment() {
    }

    public void setReferenceId(String referenceId) { this.referenceId = referenceId; }

    public void setAmount(long amount) { this.amount = amount; }

    public void setCurrency(String currency) { this.currency = currency; }

    public void setDisableTip(boolean disableTip) { this.disableTip = disableTip; }

    public void setCashOnly(boolean cashOnly) { this.cashOnly = cashOnly; }

    public PaymentStatus getStatus() { return status; }

    public void setStatus(PaymentStatus status) { this.status = status; }

    @Override
    public int describeContents() { return 0; }

    /**
     * Parcels only these six fields, while the Poynt Payment class carries many more, such as its
     * transactions and tip amounts.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(referenceId);
        out.writeLong(amount);
        out.writeString(currency);
        out.writeInt(disableTip ? 1 : 0);
        out.writeInt(cashOnly ? 1 : 0);
        out.writeString(status == null ? null : status.name());
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            Payment p = new Payment();
            p.referenceId = in.readString();
            p.amount = in.readLong();
            p.currency = in.readString();
            p.disableTip = in.readInt() == 1;
            p.cashOnly = in.readInt() == 1;
            String s = in.readString();
            p.status = s == null ? null : PaymentStatus.valueOf(s);
            return p;
        }

        @Override
        public Payment[] newArray(int size) { return new Payment[size]; }
    };
}
