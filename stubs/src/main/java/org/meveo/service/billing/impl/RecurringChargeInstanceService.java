// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.billing.impl;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.inject.Singleton;

import org.meveo.model.billing.RecurringChargeInstance;
import org.meveo.service.base.PersistenceService;

@Singleton
public class RecurringChargeInstanceService extends PersistenceService<RecurringChargeInstance> {

    public List<RecurringChargeInstance> findRecurringChargeInstanceBySubscriptionId(Long subscriptionId) {
        return list().stream().filter(c -> subscriptionId.equals(c.getSubscription().getId())).collect(Collectors.toList());
    }
}
