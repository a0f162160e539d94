// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.meveo.model.BusinessEntity;
import org.meveo.model.DatePeriod;
import org.meveo.model.admin.Seller;
import org.meveo.model.catalog.OfferTemplate;
import org.meveo.model.crm.custom.CustomFieldValue;
import org.meveo.model.crm.custom.CustomFieldValues;

public class Subscription extends BusinessEntity {

    private UserAccount userAccount;
    private Seller seller;
    private SubscriptionStatusEnum status;
    private OfferTemplate offer;
    private Date subscriptionDate;
    private final List<ServiceInstance> serviceInstances = new ArrayList<>();
    private final CustomFieldValues cfValues = new CustomFieldValues();

    /** Sets a plain value, replacing whatever the field held. */
    public void setCfValue(String code, Object value) {
        cfValues.getValuesByCode().put(code, new ArrayList<>(List.of(new CustomFieldValue(null, null, value))));
    }

    /** Adds a period of a versioned field. */
    public void setCfValue(String code, DatePeriod period, Integer priority, Object value) {
        List<CustomFieldValue> values = cfValues.getValuesByCode().computeIfAbsent(code, c -> new ArrayList<>());
        values.removeIf(v -> v.getPeriod() == null);
        values.add(new CustomFieldValue(period, priority, value));
    }

    public Object getCfValue(String code) {
        return getCfValue(code, new Date());
    }

    /** The plain value, or the value of the highest priority whose period holds the date. */
    public Object getCfValue(String code, Date date) {
        CustomFieldValue found = null;
        for (CustomFieldValue value : cfValues.getValuesByCode().getOrDefault(code, List.of())) {
            if ((value.getPeriod() == null || value.getPeriod().contains(date)) && (found == null || priority(value) >= priority(found))) {
                found = value;
            }
        }
        return found == null ? null : found.getValue();
    }

    private static int priority(CustomFieldValue value) {
        return value.getPriority() == null ? 0 : value.getPriority();
    }

    public void removeCfValue(String code) {
        cfValues.getValuesByCode().remove(code);
    }

    public boolean hasCfValue(String code) {
        return cfValues.getValuesByCode().containsKey(code);
    }

    public CustomFieldValues getCfValues() {
        return cfValues;
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(UserAccount userAccount) {
        this.userAccount = userAccount;
    }

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }

    public SubscriptionStatusEnum getStatus() {
        return status;
    }

    public void setStatus(SubscriptionStatusEnum status) {
        this.status = status;
    }

    public OfferTemplate getOffer() {
        return offer;
    }

    public void setOffer(OfferTemplate offer) {
        this.offer = offer;
    }

    public Date getSubscriptionDate() {
        return subscriptionDate;
    }

    public void setSubscriptionDate(Date subscriptionDate) {
        this.subscriptionDate = subscriptionDate;
    }

    public List<ServiceInstance> getServiceInstances() {
        return serviceInstances;
    }
}
