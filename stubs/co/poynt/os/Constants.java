// Stand-in for the Poynt OS SDK: only the account constant the app asks a token for.
package co.poynt.os;

import android.accounts.Account;

public class Constants {

    public static class Accounts {
        /** The account that makes the Poynt account manager ask who is logging in. */
        public static final Account POYNT_UNKNOWN_ACCOUNT = new Account("poynt_unknown_account", "com.poynt");
    }
}
