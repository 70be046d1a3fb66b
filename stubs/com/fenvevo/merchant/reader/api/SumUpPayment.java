// Stand-in for the card-reader SDK: the checkout request (total and currency).
package com.fenvevo.merchant.reader.api;

import java.math.BigDecimal;

public class SumUpPayment {
    final BigDecimal total;
    final Currency currency;

    private SumUpPayment(BigDecimal total, Currency currency) {
        this.total = total;
        this.currency = currency;
    }

    public enum Currency { BRL }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private BigDecimal total;
        private Currency currency;

        public Builder total(BigDecimal total) {
            this.total = total;
            return this;
        }

        public Builder currency(Currency currency) {
            this.currency = currency;
            return this;
        }

        public SumUpPayment build() {
            return new SumUpPayment(total, currency);
        }
    }
}
