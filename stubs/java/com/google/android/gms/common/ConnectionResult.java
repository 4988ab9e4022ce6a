// Stand-in for the sign-in service (not served by a registry): why a connection failed.
package com.google.android.gms.common;

public class ConnectionResult {
}
