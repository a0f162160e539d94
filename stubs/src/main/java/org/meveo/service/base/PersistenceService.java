// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.meveo.model.BusinessEntity;

/** The store of one entity type, kept for the life of the container; ids are given in increasing order. */
public abstract class PersistenceService<E extends BusinessEntity> {

    private final Map<Long, E> store = new LinkedHashMap<>();
    private long lastId;

    public void create(E entity) {
        entity.setId(++lastId);
        store.put(entity.getId(), entity);
    }

    public E update(E entity) {
        store.put(entity.getId(), entity);
        return entity;
    }

    public E findById(Long id) {
        return store.get(id);
    }

    public E findByCode(String code) {
        return store.values().stream().filter(e -> Objects.equals(code, e.getCode())).findFirst().orElse(null);
    }

    public List<E> list() {
        return new ArrayList<>(store.values());
    }
}
