// Stand-in for the Rede SmartRede SDK: the receipt data of an approved payment.
package rede.smartrede.sdk;

import android.os.Parcel;

public class Receipt {
    private final String auto;
    private final String issueName;

    Receipt(String auto, String issueName) {
        this.auto = auto;
        this.issueName = issueName;
    }

    /** Authorisation code. */
    public String getAUTO() { return auto; }

    /** Card brand. */
    public String getIssueName() { return issueName; }

    void writeTo(Parcel out) {
        out.writeString(auto);
        out.writeString(issueName);
    }

    static Receipt readFrom(Parcel in) {
        return new Receipt(in.readString(), in.readString());
    }
}
