// Stand-in for the card-reader SDK: the SDK's start-up with the app's context.
package com.fenvevo.merchant.reader.api;

import android.content.Context;

public class SumUpState {
    static Context context;

    public static void init(Context context) {
        SumUpState.context = context.getApplicationContext();
    }
}
