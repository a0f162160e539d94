// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

import org.meveo.model.BusinessEntity;
import org.meveo.model.crm.CustomerAccount;

public class BillingAccount extends BusinessEntity {

    private CustomerAccount customerAccount;

    public CustomerAccount getCustomerAccount() {
        return customerAccount;
    }

    public void setCustomerAccount(CustomerAccount customerAccount) {
        this.customerAccount = customerAccount;
    }
}
