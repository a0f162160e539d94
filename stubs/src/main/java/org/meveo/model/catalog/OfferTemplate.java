// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.catalog;

import org.meveo.model.BusinessEntity;

public class OfferTemplate extends BusinessEntity {
}
