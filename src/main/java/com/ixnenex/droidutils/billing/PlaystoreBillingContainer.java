/*
 * Mutable holder pairing a bound billing service interface with the ServiceConnection used to bind
 * it, so that same connection can later be passed to unbindService. Either field stays null until
 * set, which is why callers check the connection before unbinding.
 */
package com.ixnenex.droidutils.billing;

import android.content.ServiceConnection;

import com.android.vending.billing.IInAppBillingService;

public class PlaystoreBillingContainer {
    private IInAppBillingService billingService;
    private ServiceConnection serviceConnection;

    public IInAppBillingService getBillingService() {
        return billingService;
    }

    public void setBillingService(IInAppBillingService billingService) {
        this.billingService = billingService;
    }

    public ServiceConnection getServiceConnection() {
        return serviceConnection;
    }

    public void setServiceConnection(ServiceConnection serviceConnection) {
        this.serviceConnection = serviceConnection;
    }

    public PlaystoreBillingContainer(IInAppBillingService billingService, ServiceConnection serviceConnection) {
        this.billingService = billingService;
        this.serviceConnection = serviceConnection;
    }

    public PlaystoreBillingContainer() {
    }
}
