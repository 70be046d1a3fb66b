package com.fenvevo.merchant.reader.location;

import android.util.Log;

import javax.inject.Inject;

/**
 * Records the location-services checks, so that a malfunction can be traced in the log.
 */
public class LocationServicesHealthTracker
{
    private static final String TAG = "LocationServicesHealth";

    @Inject
    public LocationServicesHealthTracker()
    {
    }

    public void reportCheckingLocationServices()
    {
        Log.i(TAG, "Checking location services");
    }
}
