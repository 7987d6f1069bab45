package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for Google Play services' LocationServices (play-services-location). The fused
 * provider lives in the Play services app, which can't run here, so FusedLocationApi hands on to
 * android.location.LocationManager: high accuracy asks the GPS and network providers, any other
 * priority the network provider. Fixes arrive on the main thread; the newest last known fix of
 * those providers is handed on first, as the fused provider does. Under Robolectric a run or test
 * supplies fixes through ShadowLocationManager.simulateLocation. Without the location permission
 * LocationManager throws SecurityException, as the real API does.
 */
public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {

        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            LocationManager locationManager = locationManager(client);
            List<String> providers = new ArrayList<>();
            if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY)
                providers.add(LocationManager.GPS_PROVIDER);
            providers.add(LocationManager.NETWORK_PROVIDER);
            providers.retainAll(locationManager.getAllProviders());

            android.location.LocationListener androidListener = listener::onLocationChanged;
            Location newest = null;
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, request.getFastestInterval(), 0,
                        androidListener, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (newest == null || last.getTime() > newest.getTime()))
                    newest = last;
            }
            listeners.put(listener, androidListener);
            if (newest != null) {
                final Location first = newest;
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listeners.get(listener) == androidListener)
                        listener.onLocationChanged(first);
                });
            }
        }

        @Override
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener androidListener = listeners.remove(listener);
            if (androidListener != null)
                locationManager(client).removeUpdates(androidListener);
        }

        private LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    };
}
