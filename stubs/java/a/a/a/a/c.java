// Stand-in for the crash-reporting service (not served by a registry): it is set up and reports
// nothing.
package a.a.a.a;

import android.content.Context;

public class c {

    /** Sets the service up with the given kits. */
    public static void a(Context context, Object... added) {
    }
}
