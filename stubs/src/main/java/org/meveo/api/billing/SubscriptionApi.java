// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.api.billing;

/** Injected by CreateUpdateCarteService, which calls none of its members. */
public class SubscriptionApi {
}
