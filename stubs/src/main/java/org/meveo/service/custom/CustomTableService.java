// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.service.custom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import jakarta.inject.Singleton;

import org.meveo.admin.util.pagination.PaginationConfiguration;

/** Custom tables: rows as maps, each with a Long "id", read in id order. */
@Singleton
public class CustomTableService {

    private final Map<String, TreeMap<Long, Map<String, Object>>> tables = new HashMap<>();
    private long lastId;

    public Long create(String table, Map<String, Object> values) {
        Map<String, Object> row = new HashMap<>(values);
        row.put("id", ++lastId);
        tables.computeIfAbsent(table, t -> new TreeMap<>()).put(lastId, row);
        return lastId;
    }

    /** Copies of the rows whose fields equal every filter, paged when the configuration says so. */
    public List<Map<String, Object>> list(String table, PaginationConfiguration configuration) {
        Map<String, Object> filters = configuration.getFilters() == null ? Map.of() : configuration.getFilters();
        return tables.getOrDefault(table, new TreeMap<>()).values().stream()
                .filter(row -> filters.entrySet().stream().allMatch(f -> Objects.equals(row.get(f.getKey()), f.getValue())))
                .skip(configuration.getFirstRow() == null ? 0 : configuration.getFirstRow())
                .limit(configuration.getNumberOfRows() == null ? Long.MAX_VALUE : configuration.getNumberOfRows())
                .map(HashMap::new)
                .collect(Collectors.toList());
    }

    /** Merges the values into the row that has their id. */
    public void update(String table, Map<String, Object> values) {
        tables.get(table).get((Long) values.get("id")).putAll(values);
    }
}
