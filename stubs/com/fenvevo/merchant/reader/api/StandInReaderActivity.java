// Stand-in for the card-reader SDK's login and checkout screens. Login answers 1 (or 11 when
// already logged in); checkout answers 6 when nobody is logged in, otherwise approves the total
// asked: result 1 with a TransactionInfo (new transaction code, card type VISA) in "tx-info".
package com.fenvevo.merchant.reader.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvevo.merchant.reader.models.TransactionInfo;

import java.math.BigDecimal;
import java.util.UUID;

public class StandInReaderActivity extends Activity {
    static final String ACTION_LOGIN = "com.fenvevo.merchant.reader.api.LOGIN";
    static final String ACTION_CHECKOUT = "com.fenvevo.merchant.reader.api.CHECKOUT";
    static final String EXTRA_AFFILIATE_KEY = "affiliate-key";
    static final String EXTRA_TOTAL = "total";
    static final String EXTRA_CURRENCY = "currency";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (ACTION_LOGIN.equals(getIntent().getAction())) {
            setResult(SumUpAPI.loggedIn ? 11 : 1, result);
            SumUpAPI.loggedIn = true;
        } else if (!SumUpAPI.loggedIn) {
            setResult(6, result);
        } else {
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
            BigDecimal total = new BigDecimal(getIntent().getStringExtra(EXTRA_TOTAL));
            result.putExtra("tx-info", new TransactionInfo(total, code, "VISA"));
            setResult(1, result);
        }
        finish();
    }
}
