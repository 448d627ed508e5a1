package com.selnotia.ss.pivotcache;

/**
 * An error value of a cache field.
 */
public class ErrorValue extends CacheValue {

    public ErrorValue(byte code) {
        super(code);
    }

    /**
     * The error code, as in a binary record (0 #NULL!, 7 #DIV/0!, 15 #VALUE!, 23 #REF!, 29 #NAME?,
     * 36 #NUM!, 42 #N/A).
     */
    public int getErrorCode() {
        return (int) getNumber();
    }
}
