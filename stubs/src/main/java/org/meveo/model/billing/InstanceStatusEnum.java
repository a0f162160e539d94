// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.model.billing;

public enum InstanceStatusEnum {
    INACTIVE, ACTIVE, TERMINATED
}
