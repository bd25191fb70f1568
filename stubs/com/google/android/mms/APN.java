// Stand-in for android-smsmms' APN, with the MMS values the app reads from a carrier APN entry
// (the served class has the port as a String named MMSPort).
package com.google.android.mms;

public class APN {
    public String MMSCenterUrl;
    public String MMSProxy;
    public int MMSProxyPort;
}
