// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.medina.impl;

import jakarta.inject.Singleton;

import org.meveo.model.mediation.Access;
import org.meveo.service.base.PersistenceService;

@Singleton
public class AccessService extends PersistenceService<Access> {
}
