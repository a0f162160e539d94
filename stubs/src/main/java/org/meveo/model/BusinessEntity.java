// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model;

/** Id, code and description shared by the stand-in's entities. */
public abstract class BusinessEntity {

    private Long id;
    private String code;
    private String description;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
