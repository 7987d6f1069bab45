package com.google.android.gms.common.api;

import android.content.Context;

/**
 * STAND-IN for Google Play services' GoogleApiClient (play-services-base). The real client
 * connects to the Play services app, which can't run here; this one only keeps the context and
 * counts as connected after connect(). Only the members UgiLocation calls.
 */
public class GoogleApiClient {

    private final Context context;
    private boolean connected;

    private GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
