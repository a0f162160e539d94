// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

import java.util.Date;

public class RecurringChargeInstance extends ChargeInstance {

    private Date nextChargeDate;

    public Date getNextChargeDate() {
        return nextChargeDate;
    }

    public void setNextChargeDate(Date nextChargeDate) {
        this.nextChargeDate = nextChargeDate;
    }
}
