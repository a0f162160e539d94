// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.cpq;

import java.util.ArrayList;
import java.util.List;

import org.meveo.model.BusinessEntity;
import org.meveo.model.catalog.ServiceCharge;

public class Product extends BusinessEntity implements ServiceCharge {

    private final List<ProductVersion> versions = new ArrayList<>();

    public List<ProductVersion> getVersions() {
        return versions;
    }
}
