// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.crm.custom;

import org.meveo.model.DatePeriod;

/** One value of a custom field: plain when the period is null, else versioned with a priority. */
public class CustomFieldValue {

    private final DatePeriod period;
    private final Integer priority;
    private final Object value;

    public CustomFieldValue(DatePeriod period, Integer priority, Object value) {
        this.period = period;
        this.priority = priority;
        this.value = value;
    }

    public DatePeriod getPeriod() {
        return period;
    }

    public Integer getPriority() {
        return priority;
    }

    public Object getValue() {
        return value;
    }
}
