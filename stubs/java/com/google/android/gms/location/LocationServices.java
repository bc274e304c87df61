// Stand-in for Google Play services' LocationServices: keeps the fused location API, which hands the platform LocationManager's fixes to the app's listener while its client is connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class LocationServices {

    private static final FusedProvider FUSED = new FusedProvider();

    public static final Api API = new Api() {
        @Override
        protected void onDisconnect(GoogleApiClient client) {
            FUSED.removeUpdates(client);
        }
    };

    public static final FusedLocationProviderApi FusedLocationApi = FUSED;

    private LocationServices() {
    }

    private static final class FusedProvider implements FusedLocationProviderApi {

        // For each client: the app's listener -> the platform listener forwarding to it.
        private final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> requests =
                new WeakHashMap<GoogleApiClient, Map<LocationListener, android.location.LocationListener>>();

        /**
         * Listens on every platform provider but the passive one, on the main looper, with no
         * minimum time or distance, so every fix the platform reports reaches the listener (the
         * request's priority and intervals are kept, not enforced).
         */
        @Override
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                        LocationListener listener) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager = locationManager(client);
            Map<LocationListener, android.location.LocationListener> forClient = requests.get(client);
            if (forClient == null) {
                forClient = new HashMap<LocationListener, android.location.LocationListener>();
                requests.put(client, forClient);
            }
            // A new request for the same listener replaces the old one.
            android.location.LocationListener old = forClient.remove(listener);
            if (old != null) {
                manager.removeUpdates(old);
            }
            android.location.LocationListener forwarder = new Forwarder(listener);
            for (String provider : manager.getAllProviders()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    continue;
                }
                // A missing permission is swallowed per provider, whereas Play services throws
                // SecurityException to the caller.
                try {
                    manager.requestLocationUpdates(provider, 0L, 0f, forwarder, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // no permission for this provider: it gives no fixes
                } catch (IllegalArgumentException e) {
                    // provider went away: it gives no fixes
                }
            }
            forClient.put(listener, forwarder);
        }

        synchronized void removeUpdates(GoogleApiClient client) {
            Map<LocationListener, android.location.LocationListener> forClient = requests.remove(client);
            if (forClient == null) {
                return;
            }
            LocationManager manager = locationManager(client);
            for (android.location.LocationListener forwarder : forClient.values()) {
                manager.removeUpdates(forwarder);
            }
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private static final class Forwarder implements android.location.LocationListener {
        private final LocationListener listener;

        Forwarder(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        // Declared for platforms where these are not default methods.
        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
