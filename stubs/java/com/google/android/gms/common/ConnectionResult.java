// Stand-in for Google Play services' ConnectionResult: a plain stand-in (not the real library), holding
// only the status constant the app compares against. The stand-in services always report SUCCESS.
package com.google.android.gms.common;

public class ConnectionResult {

    /** Status code meaning Play services are present and usable. */
    public static final int SUCCESS = 0;
}
