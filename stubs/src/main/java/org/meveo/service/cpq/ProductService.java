// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.cpq;

import java.util.Comparator;
import java.util.Date;
import java.util.Optional;

import jakarta.inject.Singleton;

import org.meveo.model.cpq.Product;
import org.meveo.model.cpq.ProductVersion;
import org.meveo.service.base.PersistenceService;

@Singleton
public class ProductService extends PersistenceService<Product> {

    /** The version of the product published at the date: the latest one whose validity holds it. */
    public Optional<ProductVersion> getCurrentPublishedVersion(String code, Date date) {
        Product product = findByCode(code);
        if (product == null) {
            return Optional.empty();
        }
        return product.getVersions().stream().filter(v -> v.getValidity().contains(date))
                .max(Comparator.comparing(v -> v.getValidity().getFrom(), Comparator.nullsFirst(Comparator.naturalOrder())));
    }
}
