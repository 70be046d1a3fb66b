/*
 * Gives the reader module the device's location through the fused location provider, and checks
 * whether the location settings allow it. A scan, started by startLocationScanning or
 * requestLocationUpdates, registers the one shared callback. That callback stores the first result
 * in mLatestLocation and removes itself, so each scan yields a single fix. getLatestLocation
 * returns that cached fix, or else polls tasks that have already completed.
 * areLocationServicesEnabled answers asynchronously through LocationStatusListener and may open a
 * resolution dialog on the given Activity. mIsUpdating prevents duplicate registrations and
 * duplicate removals.
 */
package com.fenvevo.merchant.reader.location;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Build;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvevo.analyticskit.RemoteConfig;
import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.reader.ReaderModuleCoreState;

import javax.inject.Inject;

public class GoogleLocationServicesManager implements LocationManager
{
    /**
     * 120000 ms; the same low-power interval is used for the settings check and for real updates.
     */
    private static final long LOCATION_SCAN_INTERVAL = 120000; //we scan every 2 minutes

    @Inject
    public RemoteConfig mRemoteConfiguration;

    @Inject public LocationServicesHealthTracker mLocationServicesHealthTracker;

    private LocationCallback mLocationCallback;

    private Location mLatestLocation;

    private boolean mIsUpdating;

    private FusedLocationProviderClient mFusedLocationProviderClient;
    private android.location.LocationManager mSystemLocationManager;
    private SettingsClient mSettingsClient;

    /**
     * Set when a resolution dialog is launched, so a later failure on Android Q can consult the
     * system providers instead of showing the dialog again.
     */
    private boolean mHasTriedResolvingLocationServicesFailure;

    @Inject
    public GoogleLocationServicesManager(SettingsClient aLocationSettingsClient, FusedLocationProviderClient aFusedLocationProviderClient, android.location.LocationManager aSystemLocationManager)
    {
        // Injection runs first, so mRemoteConfiguration and mLocationServicesHealthTracker are
        // filled before any method reads them.
        ReaderModuleCoreState.Instance().inject(this);

        mSettingsClient = aLocationSettingsClient;
        mFusedLocationProviderClient = aFusedLocationProviderClient;
        mSystemLocationManager = aSystemLocationManager;

        // The callback is built once, so the instance passed to requestLocationUpdates is the same
        // one that removeLocationUpdates later removes.
        setLocationCallback();
    }

    private LocationRequest buildRequest()
    {
        LocationRequest aPreparingRequest = new LocationRequest();

        aPreparingRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        aPreparingRequest.setInterval(LOCATION_SCAN_INTERVAL);

        return aPreparingRequest;
    }

    private void setLocationCallback()
    {
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult aLocationResult)
            {
                if (aLocationResult != null)
                {
                    // Takes the newest location in the batch, then unregisters; another scan is
                    // needed before any further fix arrives.
                    mLatestLocation = aLocationResult.getLastLocation();
                    stopLocationUpdates();
                }
            }
        };
    }

    private void stopLocationUpdates()
    {
        if (mIsUpdating)
        {
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            mIsUpdating = false;
        }
    }

    /**
     * Never waits on a task: if availability is not yet complete or not available, or the
     * last-location task has not succeeded, it returns the current mLatestLocation unchanged.
     */
    private Location updateLatestLocation()
    {
        Task<LocationAvailability> aLocationAvailabilityTask = mFusedLocationProviderClient.getLocationAvailability();

        if (aLocationAvailabilityTask.isComplete() && aLocationAvailabilityTask.getResult().isLocationAvailable())
        {
            Task<Location> aLastLocationTask = mFusedLocationProviderClient.getLastLocation();

            if (aLastLocationTask.isSuccessful())
            {
                mLatestLocation = aLastLocationTask.getResult();
            }
        }

        return mLatestLocation;
    }

    @Override
    public void areLocationServicesEnabled(LocationStatusListener aListener, Activity aActivity)
    {
        // Health reporting happens only when the remote config flag is on; the settings check runs
        // either way.
        if (mRemoteConfiguration.boolForIdentifier("location_services_malfunction_reporting_enabled"))
        {
            mLocationServicesHealthTracker.reportCheckingLocationServices();
        }

        LocationSettingsRequest aBuildedRequest = new LocationSettingsRequest.Builder().addLocationRequest(buildRequest()).build();

        Task<LocationSettingsResponse> aCheckingLocationSettingsTask = mSettingsClient.checkLocationSettings(aBuildedRequest);

        aCheckingLocationSettingsTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>()
        {
            @Override
            public void onSuccess(LocationSettingsResponse aLocationSettingsResponse)
            {
                // On success the second argument is always false.
                aListener.onStatus(aLocationSettingsResponse.getLocationSettingsStates().isLocationUsable(), false);
            }
        });

        aCheckingLocationSettingsTask.addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception aException)
            {
                aException.getMessage();

                if (aActivity != null && aException instanceof ResolvableApiException)
                {
                    // On Q, a second resolvable failure after a dialog was already tried is
                    // checked against the system providers; if any is enabled, the flag resets and
                    // location is reported usable with no new dialog.
                    if (mHasTriedResolvingLocationServicesFailure && Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
                    {
                        if (SystemLocationServicesUtils.getEnabledProviders(mSystemLocationManager).isEmpty() == false)
                        {
                            mHasTriedResolvingLocationServicesFailure = false;
                            aListener.onStatus(true, false);
                            return;
                        }
                    }

                    boolean aResolutionFailed = false;
                    try
                    {
                        // The flag is set before launching, so the next failure knows a dialog was
                        // attempted; request code 10 comes back with the Activity's result.
                        mHasTriedResolvingLocationServicesFailure = true;
                        ResolvableApiException aException1 = (ResolvableApiException)aException;
                        aException1.startResolutionForResult(aActivity, 10);
                    }
                    catch (IntentSender.SendIntentException aIntentSenderException)
                    {
                        Log.e("Could not show dialog " + aIntentSenderException.getMessage());
                        aResolutionFailed = true;
                    }
                    finally
                    {
                        // Runs whether or not the launch threw, so a shown dialog reports (false,
                        // false) and a failed launch reports (false, true); the user's later
                        // choice is not reported here.
                        aListener.onStatus(false, aResolutionFailed);
                    }
                }
                else
                {
                    // With no Activity, or an error that cannot be resolved, the check reports
                    // unusable and unresolvable.
                    aListener.onStatus(false, true);
                }
            }
        });
    }

    @Override
    public void endLocationScanning()
    {
        stopLocationUpdates();
    }

    @Override
    public Location getLatestLocation()
    {
        // Returns the cached fix if there is one; otherwise it tries a non-blocking poll, which
        // may still return null.
        return mLatestLocation == null ? updateLatestLocation() : mLatestLocation;
    }

    public LocationCallback getLocationCallback()
    {
        return mLocationCallback;
    }

    @Override
    public boolean hasRecentLocation()
    {
        // There is no age check: any stored location counts, however old.
        return mLatestLocation != null;
    }

    @Override
    public void requestLocationUpdates()
    {
        if (mIsUpdating)
        {
            return; //already updating, no need to re-request
        }

        // The flag is set before the asynchronous request and is cleared only by
        // stopLocationUpdates.
        mIsUpdating = true;
        LocationRequest request = buildRequest();
        // A null Looper makes the provider deliver callbacks on the calling thread's looper.
        mFusedLocationProviderClient.requestLocationUpdates(request, mLocationCallback, null);
    }

    @Override
    public void startLocationScanning(boolean aForceUpdate)
    {
        // A forced call always requests updates. Unforced, it requests only while no fix is
        // stored: with mLatestLocation set, startLocationScanning(false) does nothing.
        if (aForceUpdate)
        {
            requestLocationUpdates();
            return;
        }

        if (hasRecentLocation())
        {
            return;
        }

        requestLocationUpdates();
    }
}
