// Stand-in for the crash-reporting service's crash kit (not served by a registry).
package com.c.a;

public class a_2 {
}
