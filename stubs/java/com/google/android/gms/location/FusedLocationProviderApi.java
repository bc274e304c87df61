// Stand-in for Google Play services' FusedLocationProviderApi: the app's way to ask for location fixes through a connected client.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    /** Sends fixes to the listener until the client disconnects. The client must be connected. */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
