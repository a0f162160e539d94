// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.admin.impl;

import jakarta.inject.Singleton;

import org.meveo.model.admin.Seller;
import org.meveo.service.base.PersistenceService;

@Singleton
public class SellerService extends PersistenceService<Seller> {
}
