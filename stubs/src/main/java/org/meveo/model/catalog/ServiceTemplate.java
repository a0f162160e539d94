// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.catalog;

import java.util.ArrayList;
import java.util.List;

import org.meveo.model.BusinessEntity;

public class ServiceTemplate extends BusinessEntity implements ServiceCharge {

    /** Codes of the recurring charges that an activated instance gets. */
    private final List<String> recurringChargeCodes = new ArrayList<>();

    public List<String> getRecurringChargeCodes() {
        return recurringChargeCodes;
    }
}
