// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.crm.impl;

import jakarta.inject.Singleton;

import org.meveo.model.billing.SubscriptionTerminationReason;
import org.meveo.service.base.PersistenceService;

@Singleton
public class SubscriptionTerminationReasonService extends PersistenceService<SubscriptionTerminationReason> {

    public SubscriptionTerminationReason findByCodeReason(String code) {
        return findByCode(code);
    }
}
