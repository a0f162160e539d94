// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.mediation;

import org.meveo.model.BusinessEntity;
import org.meveo.model.billing.Subscription;

public class Access extends BusinessEntity {

    private String accessUserId;
    private Subscription subscription;

    public String getAccessUserId() {
        return accessUserId;
    }

    public void setAccessUserId(String accessUserId) {
        this.accessUserId = accessUserId;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }
}
