package com.fenvevo.merchant.reader.location;

import android.app.Activity;
import android.location.Location;

/**
 * Gives the reader the device's location: checks that location services are on, and scans for
 * and caches a fix.
 */
public interface LocationManager
{
    /**
     * Reports through aListener whether location can be used. With an activity, a fixable problem
     * may be offered to the user to fix; the answer then comes to the activity.
     */
    void areLocationServicesEnabled(LocationStatusListener aListener, Activity aActivity);

    void endLocationScanning();

    /**
     * The cached fix, or the provider's last one when nothing is cached; may be null.
     */
    Location getLatestLocation();

    boolean hasRecentLocation();

    void requestLocationUpdates();

    /**
     * Scans unless a fix is cached; aForceUpdate scans anyway.
     */
    void startLocationScanning(boolean aForceUpdate);
}
