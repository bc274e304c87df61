// Stand-in for Fabric: remembers the kits the app starts it with; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(List<Kit> kits) {
        this.kits = kits;
    }

    /** Starts Fabric with the kits on the first call; later calls return the same instance. */
    public static synchronized Fabric with(Context context, Kit... kits) {
        // Context is unused here; Fabric throws on null.
        if (singleton == null) {
            singleton = new Fabric(new ArrayList<Kit>(Arrays.asList(kits)));
        }
        return singleton;
    }
}
