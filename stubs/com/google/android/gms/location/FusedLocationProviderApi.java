package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * STAND-IN for Google Play services' FusedLocationProviderApi (play-services-location): only the
 * members UgiLocation calls. LocationServices.FusedLocationApi hands them on to LocationManager.
 */
public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
