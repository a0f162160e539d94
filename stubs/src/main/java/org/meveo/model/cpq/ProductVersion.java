// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.cpq;

import org.meveo.model.DatePeriod;

/** A published version of a product, valid over a period. */
public class ProductVersion {

    private final Product product;
    private final DatePeriod validity;

    public ProductVersion(Product product, DatePeriod validity) {
        this.product = product;
        this.validity = validity;
    }

    public Product getProduct() {
        return product;
    }

    public DatePeriod getValidity() {
        return validity;
    }
}
