/*
 * Holds refresh settings and a list of ChangeEntry items for one ConnectionInfo; it starts with
 * auto-refresh on, unlocked, step 1, start and end index 0 and an empty list.
 */
package com.selnotia.l.querytable;

import java.util.ArrayList;
import java.util.List;

public class ConnectionSettings {
    private ConnectionInfo owner;
    public boolean autoRefresh;
    public List<ChangeEntry> items;
    public boolean locked;
    public int step;
    public int startIndex;
    public int endIndex;

    public ConnectionSettings(ConnectionInfo owner) {
        this.owner = owner;
        this.autoRefresh = true;
        this.locked = false;
        this.step = 1;
        this.startIndex = 0;
        this.endIndex = 0;
        items = new ArrayList<ChangeEntry>();
    }
}
