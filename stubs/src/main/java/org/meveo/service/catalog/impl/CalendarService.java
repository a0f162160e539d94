// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.catalog.impl;

/** Injected by CreateUpdateCarteService, which calls none of its members. */
public class CalendarService {
}
