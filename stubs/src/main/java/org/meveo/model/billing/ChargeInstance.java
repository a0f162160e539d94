// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

import org.meveo.model.BusinessEntity;

public class ChargeInstance extends BusinessEntity {

    private Subscription subscription;

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
}
