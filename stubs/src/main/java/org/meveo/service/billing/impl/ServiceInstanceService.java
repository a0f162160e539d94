// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.billing.impl;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import org.meveo.model.billing.InstanceStatusEnum;
import org.meveo.model.billing.RecurringChargeInstance;
import org.meveo.model.billing.ServiceInstance;
import org.meveo.model.billing.Subscription;
import org.meveo.model.billing.SubscriptionTerminationReason;
import org.meveo.service.base.PersistenceService;

@Singleton
public class ServiceInstanceService extends PersistenceService<ServiceInstance> {

    @Inject
    private RecurringChargeInstanceService recurringChargeInstanceService;

    public List<ServiceInstance> findByCodeAndCodeSubscription(String code, String subscriptionCode) {
        return list().stream().filter(s -> code.equals(s.getCode()) && subscriptionCode.equals(s.getSubscription().getCode()))
                .collect(Collectors.toList());
    }

    public List<ServiceInstance> findBySubscription(Subscription subscription) {
        return list().stream().filter(s -> s.getSubscription() == subscription).collect(Collectors.toList());
    }

    /**
     * The instance becomes ACTIVE, is stored and put on its subscription, with one recurring charge for each
     * recurring charge code of its service template, first charged on the instance's subscription date.
     */
    public void serviceActivation(ServiceInstance serviceInstance) {
        serviceInstance.setStatus(InstanceStatusEnum.ACTIVE);
        create(serviceInstance);
        serviceInstance.getSubscription().getServiceInstances().add(serviceInstance);
        if (serviceInstance.getServiceTemplate() != null) {
            for (String chargeCode : serviceInstance.getServiceTemplate().getRecurringChargeCodes()) {
                RecurringChargeInstance charge = new RecurringChargeInstance();
                charge.setCode(chargeCode);
                charge.setSubscription(serviceInstance.getSubscription());
                charge.setNextChargeDate(serviceInstance.getSubscriptionDate());
                recurringChargeInstanceService.create(charge);
                serviceInstance.getRecurringChargeInstances().add(charge);
            }
        }
    }

    /**
     * The orderNumber argument is ignored in this stub, and the instance's recurring charges are
     * left as they are, whereas the platform's termination also terminates the service's charges.
     */
    public void terminateService(ServiceInstance serviceInstance, Date terminationDate, SubscriptionTerminationReason reason, String orderNumber) {
        serviceInstance.setStatus(InstanceStatusEnum.TERMINATED);
        serviceInstance.setTerminationDate(terminationDate);
        serviceInstance.setSubscriptionTerminationReason(reason);
        update(serviceInstance);
    }
}
