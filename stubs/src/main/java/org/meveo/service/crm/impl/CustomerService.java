// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.crm.impl;

import jakarta.inject.Singleton;

import org.meveo.model.crm.Customer;
import org.meveo.service.base.PersistenceService;

@Singleton
public class CustomerService extends PersistenceService<Customer> {
}
