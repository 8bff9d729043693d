// Stand-in for Google Play services' LocationServices: API, and FusedLocationApi.getLastLocation,
// which hands on to Android's LocationManager for the newest last known location of its providers.
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api<Void> API = new Api<>("LocationServices.API");

    public static final FusedLocationProvider FusedLocationApi = new FusedLocationProvider();

    private LocationServices() {
    }

    public static final class FusedLocationProvider {
        private FusedLocationProvider() {
        }

        /**
         * The newest (by time) of LocationManager.getLastKnownLocation over all its providers, or
         * null when none has one. Without a location permission it throws SecurityException, as the
         * device does.
         */
        public Location getLastLocation(GoogleApiClient client) {
            Context context = client.getContext();
            if (!granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    && !granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                throw new SecurityException("Client must have ACCESS_FINE_LOCATION or "
                        + "ACCESS_COARSE_LOCATION permission to get the last location.");
            }
            LocationManager manager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return null;
            }
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }

        private static boolean granted(Context context, String permission) {
            return context.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        }
    }
}
