// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.billing.impl;

import java.math.BigDecimal;
import java.util.Date;

import jakarta.inject.Singleton;

import org.meveo.model.billing.OneShotChargeInstance;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.model.catalog.OneShotChargeTemplate;
import org.meveo.service.base.PersistenceService;

@Singleton
public class OneShotChargeInstanceService extends PersistenceService<OneShotChargeInstance> {

    /** Records the charge of the template applied to the subscription on the date; the other arguments are not used here. */
    public OneShotChargeInstance instantiateAndApplyOneShotCharge(Subscription subscription, ServiceInstance serviceInstance,
            OneShotChargeTemplate chargeTemplate, String description, Date chargeDate, BigDecimal amountWithoutTax,
            BigDecimal amountWithTax, BigDecimal quantity, String criteria1, String criteria2, String criteria3,
            String orderNumber, String orderItemId, String orderItemAction, boolean applyCharge, Object chargeMode,
            boolean isVirtual, Object extraParameters) {
        OneShotChargeInstance charge = new OneShotChargeInstance();
        charge.setCode(chargeTemplate.getCode());
        charge.setSubscription(subscription);
        charge.setChargeDate(chargeDate);
        create(charge);
        return charge;
    }
}
