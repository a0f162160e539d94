// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.catalog.impl;

import jakarta.inject.Singleton;

import org.meveo.model.catalog.OfferTemplate;
import org.meveo.service.base.PersistenceService;

@Singleton
public class OfferTemplateService extends PersistenceService<OfferTemplate> {
}
