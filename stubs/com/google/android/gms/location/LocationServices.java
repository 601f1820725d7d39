// Stand-in for Google Play services' LocationServices: the fused location API answering from the last location handed to it.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {

        private volatile Location lastLocation;

        /**
         * The last location known to the fused provider; null until one is set.
         */
        public Location getLastLocation(GoogleApiClient client) {
            checkConnected(client);
            return lastLocation == null ? null : new Location(lastLocation);
        }

        /**
         * Hands the fused provider a location, which later getLastLocation calls return.
         */
        public void setMockLocation(GoogleApiClient client, Location location) {
            checkConnected(client);
            lastLocation = location == null ? null : new Location(location);
        }

        private static void checkConnected(GoogleApiClient client) {
            if (client == null || !client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }
}
