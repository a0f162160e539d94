// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

import java.util.Date;

/** A one-shot charge applied to a subscription on a date. */
public class OneShotChargeInstance extends ChargeInstance {

    private Date chargeDate;

    public Date getChargeDate() {
        return chargeDate;
    }

    public void setChargeDate(Date chargeDate) {
        this.chargeDate = chargeDate;
    }
}
