// Stand-in for the billing platform's API (the host, not this project): a plain in-memory replacement.
package org.meveo.admin.exception;

public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(Throwable cause) {
        super(cause);
    }
}
