/*
 * Represents the built-in camera barcode scanner as a Peripheral. setPeripheralManager attaches it
 * to the manager and registers a receiver for scan-data and scan-status broadcasts. Scan data
 * becomes STATUS_BARCODE_DETECTED with barcode and format attributes, and status broadcasts
 * replace mStatus; both go to every listener registered for the SCANNER type. initiateScan,
 * startSession and endSession first refresh mStatus from the bound service, and initiateScan then
 * turns the caller's attribute map into extras on an intent that starts the scan activity. Only
 * the id crosses a Parcel, and a rebuilt scanner takes the shared manager but registers no
 * receivers.
 */
package com.solralio.peripherals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Scanner extends Peripheral
{
    /**
     * Actions the receiver is registered for; the status action carries the new status under
     * BROADCAST_SCANNER_STATUS.
     */
    public static final String INTENT_SCANDATA = "com.swordfish.scandata";
    public static final String INTENT_SCANSTATUS = "com.swordfish.scanstatus";
    public static final String BROADCAST_SCANNER_STATUS = "ScannerStatus";

    /**
     * Extra keys for the intent built in initiateScan; BARCODE, FORMAT and TIME are instead read
     * from incoming scan-data broadcasts.
     */
    public static final String SINGLESCAN_EXTRA = "SingleScan";
    public static final String XPOS_EXTRA = "xpos";
    public static final String YPOS_EXTRA = "ypos";
    public static final String WIDTH_EXTRA = "width";
    public static final String HEIGHT_EXTRA = "height";
    public static final String FACING_EXTRA = "facing";
    public static final String LEDSTATE_EXTRA = "ledState";
    public static final String SWITCH_CAMERA_EXTRA = "switchcamera";
    public static final String BARCODE_EXTRA = "barcode";
    public static final String FORMAT_EXTRA = "format";
    public static final String TIME_EXTRA = "time";
    public static final String BEEP_EXTRA = "beep";

    public static final String PERIPHERAL_TYPE = "SCANNER";

    /**
     * Values placed in FACING_EXTRA by initiateScan.
     */
    public static final int REAR_CAMERA = 0;
    public static final int FRONT_CAMERA = 1;
    public static final int CAMERA_NOT_SET = -1;
    /**
     * String containing the status that indicates a {@link Scanner} is actively scanning.
     */
    public static final String STATUS_SCANNING = "com.solralio.peripherals.STATUS_SCANNING";
    /**
     * String containing the status that indicates a {@link Scanner} has detected a barcode.
     */
    public static final String STATUS_BARCODE_DETECTED = "com.solralio.peripherals.STATUS_BARCODE_DETECTED";
    /**
     * String containing the status that indicates a {@link Scanner} has been suspended.
     */
    public static final String STATUS_SUSPENDED = "com.solralio.peripherals.STATUS_SUSPENDED";

    /**
     * Key used for {@link Scanner}'s barcode data. If barcode is detected the value will contain the found barcode's
     * value as a {@link String}.
     */
    public static final String ATTRIBUTE_BARCODE = "com.solralio.peripherals.ATTRIBUTE_BARCODE";

    /**
     * Key used for {@link Scanner}'s barcode format. If barcode is detected the value will contain the detected barcode's
     * format as a {@link String}.
     */
    public static final String ATTRIBUTE_BARCODE_FORMAT = "com.solralio.peripherals.ATTRIBUTE_BARCODE_FORMAT";

    // ATTRIBUTE KEY CONSTANTS
    /**
     * Attribute Key for scan area limit
     */
    public static final String ATTRIBUTE_SCAN_AREA_LIMIT = "com.solralio.peripherals.ATTRIBUTE_SCAN_AREA_LIMIT";
    /**
     * Attribute Key for direction of camera used for scanning
     */
    public static final String ATTRIBUTE_SET_DIRECTION = "com.solralio.peripherals.ATTRIBUTE_SET_DIRECTION";
    /**
     * Attribute Key for the parent {@link Activity} or Fragment that launches the scan
     */
    public static final String ATTRIBUTE_DISPLAY_FEED_PARENT = "com.solralio.peripherals.ATTRIBUTE_DISPLAY_FEED_PARENT";
    /**
     * Attribute Key for continuous scan
     */
    public static final String ATTRIBUTE_CONTINUOUS_SCAN = "com.solralio.peripherals.ATTRIBUTE_CONTINUOUS_SCAN";
    /**
     * Attribute Key for activating the available light during scan
     */
    public static final String ATTRIBUTE_ACTIVATE_LIGHT = "com.solralio.peripherals.ATTRIBUTE_ACTIVATE_LIGHT";
    /**
     * Attribute Key for playing a sound upon detection of barcode
     */
    public static final String ATTRIBUTE_PLAY_SOUND = "com.solralio.peripherals.ATTRIBUTE_PLAY_SOUND";

    // CAPABILITY CONSTANTS
    /**
     * Capability set if a {@link Scanner} supports limiting the area of scan
     */
    public static final String CAPABILITY_LIMIT_SCAN_AREA = "com.solralio.peripherals.CAPABILITY_LIMIT_SCAN_AREA";
    /**
     * Capability set if a {@link Scanner} supports scanner direction
     */
    public static final String CAPABILITY_SET_SCAN_DIRECTION = "com.solralio.peripherals.CAPABILITY_SET_SCAN_DIRECTION";
    /**
     * Capability set if a {@link Scanner} supports scan feed display
     */
    public static final String CAPABILITY_DISPLAY_SCAN_FEED = "com.solralio.peripherals.CAPABILITY_DISPLAY_SCAN_FEED";
    /**
     * Capability set if a {@link Scanner} supports continuous scanning
     */
    public static final String CAPABILITY_CONTINUOUS_SCANNING = "com.solralio.peripherals.CAPABILITY_CONTINUOUS_SCANNING";
    /**
     * Capability set if a {@link Scanner} supports playing a sound upon detection of barcode
     */
    public static final String CAPABILITY_PLAY_SCAN_SOUND = "com.solralio.peripherals.CAPABILITY_PLAY_SCAN_SOUND";
    /**
     * Capability set if a {@link Scanner} supports activating the available lighting
     */
    public static final String CAPABILITY_ACTIVATE_LIGHT = "com.solralio.peripherals.CAPABILITY_LIGHT";

    final static String SCANNER_NAME = "Scanner";

    private static String TAG = "Scanner";

    public static final Parcelable.Creator<Scanner> CREATOR = new Parcelable.Creator<Scanner>()
    {
        public Scanner createFromParcel(Parcel c)
        {
            return new Scanner(c);
        }

        public Scanner[] newArray(int size)
        {
            return new Scanner[size];
        }
    };

    /**
     * Set by setPeripheralManager or the Parcel constructor; every status method dereferences it.
     */
    PeripheralManager manager;
    /**
     * The map from the most recent initiateScan that passed the ready check, returned by
     * getAttributes; null before that.
     */
    HashMap<String, Object> attributes = null;
    /**
     * Replaced by service reads in getUpdatedStatus and by status broadcasts.
     */
    private String mStatus = "com.solralio.peripherals.STATUS_DISCONNECTED";

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Branches on the two actions this receiver was registered for in
            // setPeripheralManager.
            if (intent.getAction().equals(Scanner.INTENT_SCANDATA))
            {
                scanData(intent);
            }
            else
            if (intent.getAction().equals(Scanner.INTENT_SCANSTATUS))
            {
                Log.d(TAG, "Update status");
                // Overwrites the local status without writing it back to the service, then
                // notifies listeners with no attributes.
                mStatus = intent.getStringExtra(Scanner.BROADCAST_SCANNER_STATUS);
                broadcastStatusChange(mStatus,null);
            }
        }
    };

    /**
     * Built-in scanners are created with id 1, and getId returns it as a string.
     */
    private int mId = 1;

    Scanner(int id)
    {
        mId = id;
    }

    /**
     * Restores only the id; getLocalManager returns the existing shared manager if there is one,
     * otherwise a context-less, unbound one.
     */
    Scanner(Parcel p)
    {
        readFromParcel(p);
        manager = PeripheralManager.getLocalManager();
    }

    public void readFromParcel(Parcel c)
    {
        mId = c.readInt();
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel p, int flags)
    {
        p.writeInt(mId);
    }

    public String getId()
    {
        return String.valueOf(mId);
    }

    public String getName()
    {
        return SCANNER_NAME;
    }

    public String getModel()
    {
        return null;
    }

    public String getConnectionType()
    {
        return "com.solralio.peripherals.BUILTIN_CONNECTION_TYPE";
    }

    public String getPeripheralType()
    {
        return PERIPHERAL_TYPE;
    }

    public String getHardwareId()
    {
        return null;
    }

    /**
     * Returns the current status after notifying listeners if it is not ready, an empty string if
     * no activity can be found from the parent attribute, and otherwise the ready status after
     * launching. The attribute map must not be null, and it is stored before the activity check.
     */
    public String initiateScan(HashMap<String, Object> attributes)
    {
        getUpdatedStatus();
        if(!mStatus.equals("com.solralio.peripherals.STATUS_READY"))
        {
            broadcastStatusChange(mStatus,null);
            return mStatus;
        }

        Log.d(TAG, " initiateScan:" + manager.mServiceBound);
        this.attributes = attributes;
        Rect scanLimit;
        boolean frontCamera;
        boolean switchCamera;
        boolean ledState;
        boolean beep;
        boolean continuousScan;
        // The parent may be an Activity, an AndroidX Fragment or a framework Fragment; a fragment
        // with no activity, or any other object, leads to the empty-string return.
        Object parent = attributes.get(ATTRIBUTE_DISPLAY_FEED_PARENT);
        Activity activity = null;
        if(parent instanceof Activity) {
            activity = (Activity) parent;
        } else if (parent instanceof Fragment) {
            activity = ((Fragment) parent).getActivity();
        } else if (parent instanceof android.app.Fragment) {
            activity = ((android.app.Fragment) parent).getActivity();
        }
        if (activity == null) {
            return "";
        }
        scanLimit = (Rect) attributes.get(ATTRIBUTE_SCAN_AREA_LIMIT);
        if(scanLimit == null) {
            // With the default Rect(550, 50, 0, 0), the width is 0 - 550 = -550 and the height is
            // 0 - 50 = -50, so only x 550 and y 50 are sent.
            scanLimit = new Rect(550, 50, 0, 0);
        }
        // The value is cast to int, so a stored value that is not an Integer throws
        // ClassCastException; a missing key means 2.
        int cameraID = attributes.containsKey(ATTRIBUTE_SET_DIRECTION) ? (int) attributes.get(ATTRIBUTE_SET_DIRECTION) : 2;
        // Traced: 1 gives rear without switch; 2 (the default) rear with switch; 3 front without
        // switch; 4 front with switch; any other value, such as 0, front without switch.
        frontCamera = (cameraID != 1 && cameraID != 2) ;
        switchCamera = (cameraID == 2 || cameraID == 4);
        ledState = attributes.containsKey(ATTRIBUTE_ACTIVATE_LIGHT) ? (boolean) attributes.get(ATTRIBUTE_ACTIVATE_LIGHT) : true;
        continuousScan = attributes.containsKey(ATTRIBUTE_CONTINUOUS_SCAN) ? (boolean) attributes.get(ATTRIBUTE_CONTINUOUS_SCAN) : true;
        beep = attributes.containsKey(ATTRIBUTE_PLAY_SOUND) ? (boolean) attributes.get(ATTRIBUTE_PLAY_SOUND) : false;

        Log.d(TAG, "direction: " + cameraID + "  activateLight:" + ledState +
                " playSound:" +beep + " continuousScan:" + continuousScan);
        Intent intent = new Intent("com.solralio.swordfish.zbar.scan");
        // The scan activity receives single-scan mode, the inverse of continuous.
        intent.putExtra(Scanner.SINGLESCAN_EXTRA, !continuousScan);
        intent.putExtra(Scanner.XPOS_EXTRA, scanLimit.left);
        intent.putExtra(Scanner.YPOS_EXTRA, scanLimit.top);
        int scannerSizeWidth = scanLimit.right - scanLimit.left;
        int scannerSizeHeight = scanLimit.bottom - scanLimit.top;
        // Size extras are sent only when both are positive; for example, Rect(100, 200, 500, 400)
        // sends width 400 and height 200.
        if (scannerSizeHeight > 0 && scannerSizeWidth > 0) {
            intent.putExtra(Scanner.WIDTH_EXTRA, scannerSizeWidth);
            intent.putExtra(Scanner.HEIGHT_EXTRA, scannerSizeHeight);
        }
        intent.putExtra(Scanner.FACING_EXTRA, frontCamera?Scanner.FRONT_CAMERA:Scanner.REAR_CAMERA);
        intent.putExtra(Scanner.LEDSTATE_EXTRA, ledState);
        intent.putExtra(Scanner.SWITCH_CAMERA_EXTRA, switchCamera);
        intent.putExtra(Scanner.BEEP_EXTRA, beep);
        // Launched from the caller's activity; if no activity handles the action, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(intent);
        // This is the ready status read before launch; later changes arrive through the status
        // broadcast.
        return mStatus;
    }

    /**
     * Converts codes 0 through 16 with ScannerBarcodeFormat.barcodeToString, giving one string per
     * code in code order.
     */
    public List<String> getSupportedBarcodeFormats(){
        List<String> barcodeFormats = new ArrayList<>();
        for (int i = 0; i < 17; i++) {
            barcodeFormats.add(ScannerBarcodeFormat.barcodeToString(i));
        }
        return barcodeFormats;
    }

    public String getStatus()
    {
        return mStatus;
    }

    public boolean isBuiltinCamera()
    {
        // For scanner, this returns if the onboard camera is being used. This always returns true.
        return true;
    }

    /**
     * True only when the refreshed status is ready; when the service is unbound, the cached
     * mStatus decides.
     */
    public boolean startSession()
    {
        getUpdatedStatus();
        Log.d(TAG, "startSession...." + mStatus);
        if(mStatus.equals("com.solralio.peripherals.STATUS_READY"))
        {
            return true;
        }
        return false;
    }

    /**
     * Only notifies listeners, with busy if scanning and otherwise ready; neither mStatus nor the
     * service is changed.
     */
    public boolean endSession()
    {
        getUpdatedStatus();
        Log.d(TAG, "Scanner status:"+mStatus);
        if(mStatus.equals(STATUS_SCANNING))
        {
            broadcastStatusChange("com.solralio.peripherals.STATUS_BUSY", null);
            return false;
        }
        broadcastStatusChange("com.solralio.peripherals.STATUS_READY",null);
        return true;
    }

    /**
     * Each listed capability is true and any other string is false; a null capability throws
     * NullPointerException in the switch.
     */
    public boolean isCapable(String capability)
    {
        switch(capability)
        {
            case CAPABILITY_LIMIT_SCAN_AREA:
            case CAPABILITY_SET_SCAN_DIRECTION:
            case CAPABILITY_DISPLAY_SCAN_FEED:
            case CAPABILITY_CONTINUOUS_SCANNING:
            case CAPABILITY_PLAY_SCAN_SOUND:
            case CAPABILITY_ACTIVATE_LIGHT:
                return true;
            default:
                return false;
        }
    }

    public HashMap<String, Object> getAttributes()
    {
        return this.attributes;
    }

    /**
     * The same receiver is registered once for each action, which needs a manager with a non-null
     * context.
     */
    void setPeripheralManager(PeripheralManager pMgr) {
        this.manager = pMgr;
        manager.getContext().registerReceiver(mBroadcastReceiver, new IntentFilter(Scanner.INTENT_SCANDATA));
        manager.getContext().registerReceiver(mBroadcastReceiver, new IntentFilter(Scanner.INTENT_SCANSTATUS));
    }

    /**
     * Keeps the previous mStatus when the service is unbound or the remote call fails.
     */
    private void getUpdatedStatus()
    {
        Log.d(TAG, " getUpdatedStatus...");
        if(manager.mServiceBound) {
            try {
                mStatus = manager.mService.getScannerStatus();
                Log.d(TAG, " getUpdatedStatus..mStatus:." + mStatus);
            } catch (RemoteException e) {
                Log.e(TAG, "Exception in getScannerStatus", e);
            }
        }
    }

    /**
     * Pushes the local mStatus to the service only while bound; a remote failure is only logged.
     */
    private void updateStatus() {
        if(manager.mServiceBound) {
            try {
                manager.mService.setScannerStatus(mStatus);
            } catch (RemoteException e) {
                Log.e(TAG, "Exception in setScannerStatus", e);
            }
        }
    }

    private void scanData(Intent intent)
    {
        String barcode = intent.getStringExtra(Scanner.BARCODE_EXTRA);
        // A missing format or time becomes -1; the format still goes through barcodeToString, and
        // the time is only logged.
        int format = intent.getIntExtra(Scanner.FORMAT_EXTRA, -1);
        int time = intent.getIntExtra(Scanner.TIME_EXTRA, -1);
        Log.d(TAG, "scandata barcode:" + barcode + " format:" + format);
        Log.d(TAG + " PERFORMANCE", "scan time:" + time + " secs");
        // A fresh map for each scan, separate from the attributes field.
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(Scanner.ATTRIBUTE_BARCODE, barcode);
        attributes.put(Scanner.ATTRIBUTE_BARCODE_FORMAT, ScannerBarcodeFormat.barcodeToString(format));
        broadcastStatusChange(Scanner.STATUS_BARCODE_DETECTED,attributes);
    }
    private void broadcastStatusChange(String status, HashMap<String, Object> attributes)
    {
        List<PeripheralStatusListener> listeners;
        listeners = manager.getListeners(Scanner.PERIPHERAL_TYPE);
        Log.d(TAG, "broadcastStatusChange listeners:  "+listeners.size());
        // Iterates over a copy so a listener can add or remove listeners during its callback
        // without a ConcurrentModificationException.
        for (PeripheralStatusListener l : new ArrayList<>(listeners))
        {
            l.onStatusChanged(this, status, attributes);
        }
    }
}
