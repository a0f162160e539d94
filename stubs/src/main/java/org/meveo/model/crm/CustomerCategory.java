// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.crm;

import org.meveo.model.BusinessEntity;

public class CustomerCategory extends BusinessEntity {
}
