// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.crm;

import org.meveo.model.BusinessEntity;
import org.meveo.model.admin.Seller;

public class Customer extends BusinessEntity {

    private CustomerCategory customerCategory;
    private Seller seller;

    public CustomerCategory getCustomerCategory() {
        return customerCategory;
    }

    public void setCustomerCategory(CustomerCategory customerCategory) {
        this.customerCategory = customerCategory;
    }

    public Seller getSeller() {
        return seller;
    }

    public void setSeller(Seller seller) {
        this.seller = seller;
    }
}
