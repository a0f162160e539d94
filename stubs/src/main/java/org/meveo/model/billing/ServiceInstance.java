// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.meveo.model.BusinessEntity;
import org.meveo.model.catalog.ServiceTemplate;
import org.meveo.model.cpq.ProductVersion;

public class ServiceInstance extends BusinessEntity {

    private InstanceStatusEnum status;
    private ServiceTemplate serviceTemplate;
    private ProductVersion productVersion;
    private Subscription subscription;
    private Date subscriptionDate;
    private Date rateUntilDate;
    private Date terminationDate;
    private SubscriptionTerminationReason subscriptionTerminationReason;
    private BigDecimal quantity;
    private String orderNumber;
    private Long orderItemId;
    private String orderItemAction;
    private final List<RecurringChargeInstance> recurringChargeInstances = new ArrayList<>();

    /** Charge instances not yet saved: those of an instance that is not activated yet. */
    public void clearTransientSubscriptionChargeInstance() {
        if (getId() == null) {
            recurringChargeInstances.clear();
        }
    }

    /**
     * This stub gathers only the recurring charges, whereas the platform's service instance also
     * holds subscription, termination and usage charges.
     */
    public List<ChargeInstance> getChargeInstances() {
        return new ArrayList<>(recurringChargeInstances);
    }

    public List<RecurringChargeInstance> getRecurringChargeInstances() {
        return recurringChargeInstances;
    }

    public InstanceStatusEnum getStatus() {
        return status;
    }

    public void setStatus(InstanceStatusEnum status) {
        this.status = status;
    }

    public ServiceTemplate getServiceTemplate() {
        return serviceTemplate;
    }

    public void setServiceTemplate(ServiceTemplate serviceTemplate) {
        this.serviceTemplate = serviceTemplate;
    }

    public ProductVersion getProductVersion() {
        return productVersion;
    }

    public void setProductVersion(ProductVersion productVersion) {
        this.productVersion = productVersion;
    }

    public Subscription getSubscription() {
        return subscription;
    }

    public void setSubscription(Subscription subscription) {
        this.subscription = subscription;
    }

    public Date getSubscriptionDate() {
        return subscriptionDate;
    }

    public void setSubscriptionDate(Date subscriptionDate) {
        this.subscriptionDate = subscriptionDate;
    }

    public Date getRateUntilDate() {
        return rateUntilDate;
    }

    public void setRateUntilDate(Date rateUntilDate) {
        this.rateUntilDate = rateUntilDate;
    }

    public Date getTerminationDate() {
        return terminationDate;
    }

    public void setTerminationDate(Date terminationDate) {
        this.terminationDate = terminationDate;
    }

    public SubscriptionTerminationReason getSubscriptionTerminationReason() {
        return subscriptionTerminationReason;
    }

    public void setSubscriptionTerminationReason(SubscriptionTerminationReason subscriptionTerminationReason) {
        this.subscriptionTerminationReason = subscriptionTerminationReason;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setOrderItemId(Long orderItemId) {
        this.orderItemId = orderItemId;
    }

    public void setOrderItemAction(String orderItemAction) {
        this.orderItemAction = orderItemAction;
    }
}
