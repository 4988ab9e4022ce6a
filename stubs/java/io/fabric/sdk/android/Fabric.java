// Stand-in for the crash-reporting service (not served by a registry): it is set up and reports
// nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    /** Sets the service up with the given kits. */
    public static void with(Context context, Object... kits) {
    }
}
