// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.admin.util.pagination;

import java.util.Map;

/** Equality filters on the fields, and an optional page (first row, number of rows). */
public class PaginationConfiguration {

    private final Integer firstRow;
    private final Integer numberOfRows;
    private final Map<String, Object> filters;

    public PaginationConfiguration(Map<String, Object> filters) {
        this(null, null, filters);
    }

    public PaginationConfiguration(Integer firstRow, Integer numberOfRows, Map<String, Object> filters) {
        this.firstRow = firstRow;
        this.numberOfRows = numberOfRows;
        this.filters = filters;
    }

    public Integer getFirstRow() {
        return firstRow;
    }

    public Integer getNumberOfRows() {
        return numberOfRows;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }
}
