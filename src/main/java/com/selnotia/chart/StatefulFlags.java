/*
 * Tracks two shorts: active when state2 is 2, cleared when flags is 0, so a new instance starts
 * inactive but cleared.
 */
package com.selnotia.chart;

import com.selnotia.util.Token;

public class StatefulFlags extends Token {
    private short state2;
    private short flags;

    public boolean isActive() {
        return state2 == 2;
    }

    public void activate() {
        state2 = 2;
    }

    public boolean isCleared() {
        return flags == 0;
    }

    public void clear() {
        flags = 0;
    }
}
