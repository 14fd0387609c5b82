// Stand-in for the phone's services library (com.google.android.gms.common): the result code of
// the availability check.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
