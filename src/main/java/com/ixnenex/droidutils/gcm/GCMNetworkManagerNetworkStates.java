/*
 * Integer codes for network states, with -1 meaning no state set yet.
 */
package com.ixnenex.droidutils.gcm;

public class GCMNetworkManagerNetworkStates {

    public static final int UNINITIALIZED = -1;
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;

}
