/*
 * Waits, through a static once-per-second polling loop, until the fused location provider delivers
 * a fix that is accurate enough. startLocationServices builds and connects one shared
 * GoogleApiClient on first use, and its listener stores every fix in lastLocation. start_loop then
 * reschedules itself on the main thread each second: it requests updates once the client is
 * connected and reports a status string through eachSecond, until a fix's accuracy beats the
 * threshold or the cancel flag is seen. All state is static, so concurrent callers share one
 * client, listener and set of flags.
 */
package com.elrolor.turckrfid2;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.nordalio.api.Util;

import java.util.Locale;

public class UgiLocation {

    /**
     * Radius in meters, the same unit Location.getAccuracy reports, that a caller can pass as
     * desiredAccuracy.
     */
    public static final int DEFAULT_DESIRED_ACCURACY_METERS = 100;

    private static final boolean LOG_LOCATION = false;

    /**
     * Written only by the listener; it stays null until the first fix, and stopLocationServices
     * does not clear it.
     */
    private static Location lastLocation;
    /**
     * Created once and reused by later starts; connect() returns before the connection is made,
     * which is why start_loop polls isConnected.
     */
    private static GoogleApiClient googleApiClient;
    private static LocationListener locationListener;
    /**
     * True while updates are registered with the provider; it prevents a second registration and
     * tells stop and cancel whether a removal is needed.
     */
    private static boolean calledRequestLocationUpdates;
    /**
     * Read only on the loop's next tick, so a cancel takes effect within about a second.
     */
    private static boolean doCancel;

    /**
     * Called on each tick that does not end the loop, with a localized status message.
     */
    public interface StartLocationServicesEachSecond {
        void exec(String status);
    }
    /**
     * Called once when the loop ends: true when an accurate fix arrived, false when cancelled.
     */
    public interface StartLocationServicesCompletion {
        void exec (boolean success);
    }
    public static void startLocationServices(
            final int desiredAccuracy,
            final StartLocationServicesCompletion completion,
            final StartLocationServicesEachSecond eachSecond) {
        calledRequestLocationUpdates = false;
        // Clearing the flag here discards any cancel issued before this start.
        doCancel = false;

        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(ElrolorRfidApp.app()).addApi(LocationServices.API).build();
            googleApiClient.connect();
            // The listener only records the fix; accuracy is judged by the loop, not here.
            locationListener = location -> lastLocation = location;
        }

        start_loop(desiredAccuracy, completion, eachSecond);
    }

    private static void start_loop(
            final int desiredAccuracy,
            final StartLocationServicesCompletion completion,
            final StartLocationServicesEachSecond eachSecond) {
        // Updates are removed before the completion fires, so the caller gets false with no
        // registration left behind.
        if (doCancel) {
            if (calledRequestLocationUpdates) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                calledRequestLocationUpdates = false;
            }
            completion.exec(false);
        } else {
            // The status starts at waiting-for-service and is refined as the connection and a fix
            // become available.
            String statusMessage = ElrolorRfidApp.app().getString(R.string.LocationWaitingForService);
            if (googleApiClient.isConnected()) {
                statusMessage = ElrolorRfidApp.app().getString(R.string.LocationWaitingForValidity);
                // Updates are requested only once per start, on the first tick after the client
                // connects.
                if (!calledRequestLocationUpdates) {
                    calledRequestLocationUpdates = true;
                    LocationRequest locationRequest = LocationRequest.create();
                    // With a 500 ms interval, each one-second tick sees up to about two fresh
                    // fixes.
                    locationRequest.setInterval(500);  // update frequency
                    locationRequest.setFastestInterval(500); // don't go faster than this, to save battery
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                    try {
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    } catch (SecurityException se) {
                        // go again without a priority
                        locationRequest = LocationRequest.create();
                        locationRequest.setInterval(500);  // update frequency
                        locationRequest.setFastestInterval(500); // don't go faster than this, to save battery
                        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
                    }
                } // if (!calledRequestLocationUpdates)

                Location location = getLocation();
                // The comparison is strict: with desiredAccuracy 100, a 100.0 m fix keeps waiting
                // and a 99.5 m fix succeeds. On success no further tick is scheduled, but updates
                // stay registered until stopLocationServices.
                if (null != location && location.getAccuracy() < desiredAccuracy) {
                    completion.exec(true);
                    return;
                } else {
                    if (null != location) {
                        // looking for less than X meter accuracy selected by user
                        statusMessage = String.format(ElrolorRfidApp.app().getString(R.string.LocationWaitingForAccuracy),
                                location.getAccuracy(), desiredAccuracy);
                    }
                }
            }

            eachSecond.exec(statusMessage);

            // Rescheduling through a delayed post, rather than a loop, keeps the main thread free
            // between ticks.
            Util.runOnMainThreadDelayed(1000, () -> start_loop(desiredAccuracy, completion, eachSecond));
        }
    }
    /**
     * Only sets the flag; the running loop then removes updates and reports false.
     */
    public static void cancelStartLocationServices() {
        doCancel = true;
    }
    /**
     * Does nothing when no updates are registered; the last fix remains readable through
     * getLocation.
     */
    public static void stopLocationServices() {
        if (calledRequestLocationUpdates) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
            calledRequestLocationUpdates = false;
        }
    }
    /**
     * Reports whether updates are registered, not whether a fix has arrived or is accurate.
     */
    public static boolean isLocationServicesStarted() {
        return calledRequestLocationUpdates;
    }

    public static Location getLocation() {
        return lastLocation;
    }

    /**
     * location must not be null; the output looks like "51.5074,-0.1278".
     */
    public static String getLatLongString(Location location) {
        // A fixed English locale keeps the decimal point, so the lat/long split stays unambiguous.
        return String.format(Locale.ENGLISH, "%.4f,%.4f", location.getLatitude(), location.getLongitude());
    }

    /**
     * Accepts null, so it can log before any fix exists; the output looks like "gps: lat: 51.5074,
     * long: -0.1278, alt: 35, acc: 12".
     */
    public static String debugLocationString(Location location) {
        if (null == location)
            return "(null)";
        else
            return String.format(Locale.ENGLISH,"%s: lat: %.4f, long: %.4f, alt: %.0f, acc: %.0f",
                    location.getProvider(), location.getLatitude(), location.getLongitude(),
                    location.getAltitude(), location.getAccuracy());
    }
}
