// Stand-in for Google Play services' Api: a marker for a service added to a GoogleApiClient, told when the client disconnects.
package com.google.android.gms.common.api;

public abstract class Api {

    protected Api() {
    }

    /** Called by the client on disconnect, so the service can stop what it started for that client. */
    protected void onDisconnect(GoogleApiClient client) {
    }
}
