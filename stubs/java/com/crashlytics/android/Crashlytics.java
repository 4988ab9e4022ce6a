// Stand-in for the crash-reporting service's crash kit (not served by a registry).
package com.crashlytics.android;

/**
 * No members here, unlike the real class.
 */
public class Crashlytics {
}
