// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.crm.custom;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CustomFieldValues {

    private final Map<String, List<CustomFieldValue>> valuesByCode = new TreeMap<>();

    public Map<String, List<CustomFieldValue>> getValuesByCode() {
        return valuesByCode;
    }
}
