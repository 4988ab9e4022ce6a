// Stand-in for the crash-reporting service (not served by a registry): it records the kits it is
// set up with and reports nothing.
package a.a.a.a;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class c {
    public static final List<Object> kits = new ArrayList<>();

    /** Sets the service up with the given kits. */
    public static void a(Context context, Object... added) {
        kits.addAll(Arrays.asList(added));
    }
}
