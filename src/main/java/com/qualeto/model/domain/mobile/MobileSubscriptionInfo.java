/*
 * Pairs a subscription with whether the user is subscribed to it; only the subscribed flag has a
 * setter.
 */
package com.qualeto.model.domain.mobile;

public class MobileSubscriptionInfo {

    private MobileSubscription subscription;

    private boolean subscribed;

    MobileSubscriptionInfo() {
    }

    public MobileSubscriptionInfo(MobileSubscription subscription, boolean subscribed) {
        this.subscription = subscription;
        this.subscribed = subscribed;
    }

    public MobileSubscription getSubscription() {
        return subscription;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public String toString() {
        return "MobileSubscriptionInfo [subscription=" + subscription + ", subscribed=" + subscribed + "]";
    }
}
