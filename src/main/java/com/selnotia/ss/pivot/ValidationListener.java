/*
 * Listener that validates a pair of names and reports validity and readiness.
 */
package com.selnotia.ss.pivot;

import java.util.EventListener;

public interface ValidationListener extends EventListener {
    boolean validateNames(String name1, String name2);

    boolean isValid();

    boolean isReady();
}
