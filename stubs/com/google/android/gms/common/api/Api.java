package com.google.android.gms.common.api;

/**
 * STAND-IN for Google Play services' Api (play-services-base), which can't be had here: only the
 * token GoogleApiClient.Builder.addApi takes, LocationServices.API.
 */
public final class Api {
}
