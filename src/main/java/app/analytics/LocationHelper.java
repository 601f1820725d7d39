/*
 * Provides the device location through static state. initLocationClient builds and connects a
 * Google Play services location client, stores the system LocationManager and asks for a one-off
 * fix. getLastLocation prefers the fused provider's last fix when that client is connected and
 * fine-location permission is granted, and otherwise falls back to the LocationManager's best
 * enabled provider. Until initLocationClient has run with a non-null app context, the location
 * lookups return null; isLocationEnabled only reads the system setting and does not need it.
 */
package app.analytics;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import app.account.AppManager;
import app.util.StringUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

public class LocationHelper {

    private static GoogleApiClient apiClient;

    /**
     * Shared by getBestProvider and requestSingleUpdate, so both pick a provider that offers fine
     * accuracy.
     */
    private static final Criteria criteria;
    static {
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
    }
    private static LocationManager locationManager;

    public static boolean isLocationEnabled() {
        Context context = AppManager.appContext;
        if (context == null) return false;
        ContentResolver contentResolver = context.getContentResolver();
        // KitKat and later expose a single location mode; older releases list the allowed
        // providers as a string, where an empty or null string means none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(
                        contentResolver, Settings.Secure.LOCATION_MODE);
                return locationMode != Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                AppManager.recordException(e);
                return false;
            }
        } else {
            String locationProvider = Settings.Secure.getString(
                    contentResolver, Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return StringUtils.isNotEmpty(locationProvider);
        }
    }

    public static Location getLastLocation() {
        Location lastLocation = null;
        if (apiClient != null && apiClient.isConnected() &&
                ContextCompat.checkSelfPermission(
                        AppManager.appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
        }
        // The fused provider can return null even when connected and permitted, for example before
        // any fix exists, so the system provider is tried as well.
        if (lastLocation == null) {
            return LocationHelper.getLastKnownLocation();
        } else {
            return lastLocation;
        }
    }

    /**
     * Returns null when initLocationClient has not run, when no enabled provider meets the
     * criteria, or when fine-location permission is missing.
     */
    private static Location getLastKnownLocation() {
        if (locationManager == null) {
            return null;
        }
        // Passing true restricts the choice to providers that are currently enabled.
        String locationProvider = locationManager.getBestProvider(criteria, true);
        Location lastKnownLocation = null;
        if (locationProvider != null &&
                ContextCompat.checkSelfPermission(AppManager.appContext, Manifest.permission.ACCESS_FINE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED) {
            lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
        }
        return lastKnownLocation;
    }

    public static void requestLocationUpdate() {
        if (locationManager == null) return;
        // While the fused client is connected, getLastLocation reads from it, so no
        // system-provider fix is requested.
        if (apiClient != null && apiClient.isConnected()) return;
        if (StringUtils.isNotEmpty(locationManager.getBestProvider(criteria, true)) && ContextCompat
                .checkSelfPermission(AppManager.appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // The listener only logs the fix; nothing is stored in this class. Passing a null
            // looper delivers the callback on the calling thread's looper.
            locationManager.requestSingleUpdate(criteria, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        AppManager.logWithTag("LocationHelper", "Location updated: " +
                                location.getLatitude() + " " + location.getLongitude() + " " +
                                location.getAccuracy());
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                @Override
                public void onProviderEnabled(String provider) {

                }

                @Override
                public void onProviderDisabled(String provider) {

                }
            }, null);
        }
    }

    public static void initLocationClient() {
        // Only the first call made with an app context builds anything; later calls do nothing, so
        // the client is never replaced.
        if (apiClient == null && AppManager.appContext != null) {
            apiClient = new GoogleApiClient.Builder(AppManager.appContext)
                    .addApi(LocationServices.API)
                    .build();

            apiClient.connect();
            // The only place locationManager is set, so both fallbacks stay inactive until this
            // has run.
            locationManager = (LocationManager) AppManager.appContext
                    .getSystemService(Context.LOCATION_SERVICE);
            LocationHelper.requestLocationUpdate();
        }
    }
}
