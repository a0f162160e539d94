// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.catalog;

/** What a service instance is made from: a service template or a product. */
public interface ServiceCharge {

    String getDescription();
}
