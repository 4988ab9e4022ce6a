// Stand-in for the mobile ads service (not served by a registry): no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Initialises the ads service with the app id; the stand-in has nothing to set up. */
    public static void initialize(Context context, String applicationId) {
    }
}
