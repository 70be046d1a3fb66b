/*
 * Keeps one shared manager per process that binds to a peripheral service and holds, per
 * peripheral type string, a list of status listeners and a list of peripherals. getManager builds
 * the shared instance with a context and starts binding; getLocalManager builds one with no
 * context and no binding, and Scanner(Parcel) uses it. Binding resolves a fixed action to exactly
 * one installed service and turns it into an explicit intent. While connected, the service proxy
 * and bound flag are read directly by Scanner; on disconnect both are cleared and binding starts
 * again. getPeripheralsByType creates the built-in cash drawer and scanner on first request and
 * links them back to this manager.
 */
package com.solralio.peripherals;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.solralio.utilities.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PeripheralManager {

    // INTENT/BROADCAST NAMES
    /**
     * Broadcast Action: Sent when a {@link Peripheral}'s status has changed.
     * Status will be passed as an extra.
     */
    public static final String ACTION_PERIPHERAL_STATUS_CHANGED = "com.solralio.peripherals.intent.action.PERIPHERAL_STATUS_CHANGED";
    /**
     * String containing the ID of the peripheral that changed
     */
    public static final String EXTRA_PERIPHERAL_ID = "com.solralio.peripherals.intent.extra.PERIPHERAL_ID";
    /**
     * Extra containing the peripheral's new status.
     */
    public static final String EXTRA_PERIPHERAL_STATUS = "com.solralio.peripherals.intent.extra.PERIPHERAL_STATUS";
    /**
     * An extra containing a peripheral type indicator.
     */
    public static final String EXTRA_PERIPHERAL_TYPE = "com.solralio.peripherals.intent.extra.PERIPHERAL_TYPE";

    /**
     * Intent Category: Used as a Category Name for setting up Intent Filters
     * for receiving broadcasts / Intents from the Peripheral Service.
     */
    public static final String CATEGORY_PERIPHERAL_EVENT = "com.solralio.peripherals.intent.category.EVENT";

    /**
     * Listener lists keyed by peripheral type; getListeners(String) creates an empty list on a
     * miss, so no type ever yields null.
     */
    private final HashMap<String, ArrayList<PeripheralStatusListener>> mListeners;

    private static final String TAG = "PeripheralManager";

    // Managed by getManager and getLocalManager
    private static PeripheralManager _instance;
    /**
     * Static and replaced on every getManager call, so only the most recent caller's connection
     * gets the forwarded connect and disconnect events, whichever call created the instance.
     */
    private static ServiceConnection mServiceConnectionCallback;

    /**
     * Filled on demand by getPeripheralsByType; each list stored here is the same object handed
     * back to callers.
     */
    private final HashMap<String, ArrayList<Peripheral>> mPeripherals;
    /**
     * Application context, or null for an instance created through getLocalManager.
     */
    private final Context mContext;

    // AIDL Generated interface object
    IPeripheralService mService;

    /**
     * Package-private so Scanner can test it before every remote call.
     */
    boolean mServiceBound = false;

    public static PeripheralManager getManager(Context context, ServiceConnection serviceConnection) {
        // Log.initialize takes an Application, so the application context is cast; this runs on
        // every call, not just the first.
        Log.initialize(((Application) context.getApplicationContext()));
        Log.i(PeripheralManager.TAG, "SDK VFITS getManager " + context.getPackageName());
        // get the manager (always returns the same instance)
        mServiceConnectionCallback = serviceConnection;
        // Only the first call's context is kept; later calls change just the connection callback.
        if (_instance == null) {
            _instance = new PeripheralManager(context);
        }
        return _instance;
    }

    /**
     * If no manager exists yet, this one has a null context and never binds, so getContext returns
     * null and mServiceBound stays false.
     */
    static PeripheralManager getLocalManager() {
        if (_instance == null) {
            _instance = new PeripheralManager(null, false);
        }
        return _instance;
    }

    private PeripheralManager(Context context) {
        this(context, true);
    }

    /**
     * Binding starts only when a context is given and startService is true; the public path always
     * passes true.
     */
    private PeripheralManager(Context context, boolean startService) {
        mListeners = new HashMap<>(4);
        mPeripherals = new HashMap<>(4);
        if (context != null) {
            this.mContext = context.getApplicationContext();
            if (startService) {
                startService();
            }
        } else {
            mContext = null;
        }
    }

    /**
     * bindService requires an explicit intent on current Android versions, so the action is first
     * resolved to one component. If resolution fails nothing is bound, and bind errors are logged
     * rather than thrown.
     */
    private void startService() {
        ServiceConnection _mServiceConnection;
        Intent serviceIntent = new Intent();
        serviceIntent.setAction("com.solralio.peripherals.service.IPeripheralService");
        Intent intent = createExplicitFromImplicitIntent(mContext, serviceIntent);
        if (intent != null) {
            // mServiceConnection is declared lower down, but Java runs field initializers before
            // the constructor body, so it is already set when the constructor calls this method.
            _mServiceConnection = mServiceConnection;
            try {
                mContext.bindService(intent, _mServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException | IllegalStateException ex) {
                Log.e(TAG, "Unable to bind to peripheral service.", ex);
            }
        }
    }

    /**
     * Returns null unless exactly one service matches: zero matches and several matches are both
     * logged and make startService skip binding. The copy keeps the action and adds the component.
     */
    private static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        List<ResolveInfo> resolveInfos;
        ResolveInfo serviceInfo = null;
        Intent explicitIntent = null;
        PackageManager pm = context.getPackageManager();
        resolveInfos = pm.queryIntentServices(implicitIntent, 0);
        // Make sure only one match was found
        if (resolveInfos != null && resolveInfos.size() == 1) {
            serviceInfo = resolveInfos.get(0);
            // Get component info and create ComponentName
            String packageName = serviceInfo.serviceInfo.packageName;
            String className = serviceInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // Create a new intent with explicit component
            explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
        } else {
            Log.e(TAG, "createExplicitFromImplicitIntent Query intent service failed.");
        }
        return explicitIntent;
    }

    /**
     * No duplicate check: a listener added twice for the same type is notified twice per status
     * change.
     */
    public boolean addListener(PeripheralStatusListener l, String type) {
        Log.d(TAG, "SDK VFITS addListener for " + type + ".");
        List<PeripheralStatusListener> listeners = getListeners(type);
        return listeners.add(l);
    }

    /**
     * Removes only the first occurrence and returns false if it was not registered; an unknown
     * type still gets an empty list stored.
     */
    public boolean removeListener(PeripheralStatusListener l, String type) {
        Log.d(TAG, "SDK VFITS removeListener for " + type + ".");
        List<PeripheralStatusListener> listeners = getListeners(type);
        return listeners.remove(l);
    }

    /**
     * Returns the stored list itself, so changes made by the caller persist. Example: the first
     * "CASH_DRAWER" request stores a list holding CashDrawer id 1; later requests return that same
     * list and add nothing. Any other type gets an empty list that is kept.
     */
    public List<Peripheral> getPeripheralsByType(String type) {
        ArrayList<Peripheral> peripherals;

        Log.d(TAG, "SDK VFITS getPeripheralsByType for " + type + ".");
        peripherals = getPeripherals().get(type);
        if (peripherals == null) {
            peripherals = new ArrayList<>();
            getPeripherals().put(type, peripherals);
        }
        // A null type is stored under the null key, then the string switch throws
        // NullPointerException.
        switch (type) {
            case "CASH_DRAWER":
                if (peripherals.size() == 0) {
                    CashDrawer builtinCashDrawer = new CashDrawer(1);
                    builtinCashDrawer.setPeripheralManager(this);
                    peripherals.add(builtinCashDrawer);
                }
                break;
            case Scanner.PERIPHERAL_TYPE:
                if (peripherals.size() == 0) {
                    Scanner builtinScanner = new Scanner(1);
                    // setPeripheralManager registers the scanner's broadcast receivers on
                    // getContext(), so this path needs a manager built with a context.
                    builtinScanner.setPeripheralManager(this);
                    peripherals.add(builtinScanner);
                }

                break;
            default:
        }
        return peripherals;
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Creates and stores an empty list on a miss, so Scanner.broadcastStatusChange can iterate it
     * without a null check.
     */
    List<PeripheralStatusListener> getListeners(String peripheralType) {
        ArrayList<PeripheralStatusListener> listeners = getListeners().get(peripheralType);
        if (listeners == null) {
            listeners = new ArrayList<>();
            getListeners().put(peripheralType, listeners);
        }
        return listeners;
    }

    /**
     * The listeners map, to be manipulated internally.
     *
     * @return The map of listeners, by peripheral type
     */
    private HashMap<String, ArrayList<PeripheralStatusListener>> getListeners() {
        return mListeners;
    }

    private HashMap<String, ArrayList<Peripheral>> getPeripherals() {
        return mPeripherals;
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "SDK VFITS onServiceConnected");
            mService = IPeripheralService.Stub.asInterface(service);
            // Set before the caller's callback is forwarded, so that callback already sees the
            // service as bound.
            mServiceBound = true;
            if (mServiceConnectionCallback != null) {
                mServiceConnectionCallback.onServiceConnected(className, service);
            }

            //Call the initialize cash drawer API
            try {
                // Runs on every connection, including reconnections after a disconnect; a remote
                // failure is only logged.
                mService.initializeCashDrawer();
            } catch (RemoteException e) {
                Log.e(TAG, "Exception in initializeCashDrawer", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "SDK VFITS onServiceDisconnected");
            mServiceBound = false;
            mService = null;
            if (mServiceConnectionCallback != null) {
                mServiceConnectionCallback.onServiceDisconnected(className);
            }
            // Binds again through the same resolution; if resolution now fails, mServiceBound
            // stays false.
            startService();
        }
    };
}
