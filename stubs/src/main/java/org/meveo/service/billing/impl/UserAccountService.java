// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.billing.impl;

import jakarta.inject.Singleton;

import org.meveo.model.billing.UserAccount;
import org.meveo.service.base.PersistenceService;

@Singleton
public class UserAccountService extends PersistenceService<UserAccount> {
}
