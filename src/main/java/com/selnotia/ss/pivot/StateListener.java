/*
 * Listener notified with a StateEvent; CHANGED and CLEARED are the two event constants declared.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.ShortEnum;
import java.util.EventListener;

public interface StateListener extends EventListener {
    void onStateChange(StateEvent data);

    public static final class StateEvent extends ShortEnum {
        public static final StateEvent CHANGED = new StateEvent();
        public static final StateEvent CLEARED = new StateEvent();
    }
}
