// Stand-in for Google Play services' location on the device, reached through the play-services
// clients the code is given (SettingsClient, FusedLocationProviderClient): the settings check
// succeeds with location usable while {@link #enabled} holds, and fails with a resolvable error
// (RESOLUTION_REQUIRED, whose resolution opens the system's location settings) when it does not;
// each update request is answered with one fix, {@link #location}, on the request's looper (the
// caller's when none). The live requests are in {@link FusedLocation#requests}.
package standin.device;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleLocationServices {
    public static volatile boolean enabled = true;
    public static volatile Location location;

    public static class SettingsCheck extends SettingsClient {
        private final Context context;

        public SettingsCheck(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
            if (!enabled) {
                PendingIntent settings = PendingIntent.getActivity(context, 0,
                        new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)));
            }
            LocationSettingsResponse response = new LocationSettingsResponse();
            response.setResult(new LocationSettingsResult(Status.RESULT_SUCCESS,
                    new LocationSettingsStates(true, true, true, true, true, true)));
            return Tasks.forResult(response);
        }
    }

    public static class FusedLocation extends FusedLocationProviderClient {
        public final List<LocationCallback> requests = Collections.synchronizedList(new ArrayList<LocationCallback>());

        public FusedLocation(Context context) {
            super(context);
        }

        @Override
        public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
            requests.add(callback);
            final Location fix = location;
            if (enabled && fix != null) {
                new Handler(looper != null ? looper : Looper.myLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (requests.contains(callback)) {
                            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
                        }
                    }
                });
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeLocationUpdates(LocationCallback callback) {
            requests.remove(callback);
            return Tasks.forResult(null);
        }
    }
}
