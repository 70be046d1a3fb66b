// Stand-in for the Poynt OS SDK: the service components the app binds and the intent that names one.
package co.poynt.os.model;

import android.content.ComponentName;
import android.content.Intent;

public class Intents {

    public static final ComponentName COMPONENT_POYNT_BUSINESS_SERVICE =
            new ComponentName("co.poynt.services", "co.poynt.services.PoyntBusinessService");
    public static final ComponentName COMPONENT_POYNT_SESSION_SERVICE =
            new ComponentName("co.poynt.services", "co.poynt.services.PoyntSessionService");
    public static final ComponentName COMPONENT_POYNT_SECOND_SCREEN_SERVICE =
            new ComponentName("co.poynt.services", "co.poynt.services.PoyntSecondScreenService");
    public static final ComponentName COMPONENT_POYNT_RECEIPT_PRINTING_SERVICE =
            new ComponentName("co.poynt.services", "co.poynt.services.PoyntReceiptPrintingService");

    public static Intent getComponentIntent(ComponentName component) {
        return new Intent().setComponent(component);
    }
}
