// Stand-in for the accessibility mode service of the Solralio Carbon terminals: it receives
// "com.solralio.intent.action.REQUEST_ACCESSIBILITY_CHANGE", switches the terminal to the mode
// asked ({@link #mode}) and tells the apps with "com.solralio.intent.action.ACCESSIBILITY_CHANGED"
// carrying that mode. Register it for the request action with {@link #filter()}.
package standin.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.solralio.device.AccessibilityManager;

public class AccessibilityModeService extends BroadcastReceiver {
    public volatile String mode = AccessibilityManager.MODE_STANDARD;

    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(AccessibilityManager.ACTION_REQUEST_ACCESSIBILITY_CHANGE);
        filter.addCategory(AccessibilityManager.CATEGORY_ACCESSIBILITY);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent request) {
        if (!AccessibilityManager.requestIntentHasRequiredFields(request)) {
            return;
        }
        mode = request.getStringExtra(AccessibilityManager.EXTRA_MODE);
        Intent changed = new Intent(AccessibilityManager.ACTION_ACCESSIBILITY_CHANGED);
        changed.addCategory(AccessibilityManager.CATEGORY_ACCESSIBILITY);
        changed.putExtra(AccessibilityManager.EXTRA_MODE, mode);
        context.sendBroadcast(changed);
    }
}
