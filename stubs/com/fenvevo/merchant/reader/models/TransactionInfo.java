// Stand-in for the card-reader SDK: the result of a checkout, returned in the extra "tx-info".
package com.fenvevo.merchant.reader.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

public class TransactionInfo implements Parcelable {
    private final BigDecimal amount;
    private final String transactionCode;
    private final Card card;

    public TransactionInfo(BigDecimal amount, String transactionCode, String cardType) {
        this.amount = amount;
        this.transactionCode = transactionCode;
        this.card = new Card(cardType);
    }

    public BigDecimal getAmount() { return amount; }

    public String getTransactionCode() { return transactionCode; }

    public Card getCard() { return card; }

    public static class Card {
        private final String type;

        Card(String type) {
            this.type = type;
        }

        /** The card brand, e.g. VISA. */
        public String getType() { return type; }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(amount.toString());
        out.writeString(transactionCode);
        out.writeString(card.type);
    }

    public static final Creator<TransactionInfo> CREATOR = new Creator<TransactionInfo>() {
        @Override
        public TransactionInfo createFromParcel(Parcel in) {
            return new TransactionInfo(new BigDecimal(in.readString()), in.readString(), in.readString());
        }

        @Override
        public TransactionInfo[] newArray(int size) { return new TransactionInfo[size]; }
    };
}
