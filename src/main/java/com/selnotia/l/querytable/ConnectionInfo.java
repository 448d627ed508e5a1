/*
 * Describes a data connection built around a Connection, choosing its options source and creating
 * ConnectionSettings that point back to it. Refresh starts true, the change mode insertDelete and
 * level 0.
 */
package com.selnotia.l.querytable;

import com.selnotia.connection.Connection;
import com.selnotia.connection.ConnectionOptions;

public class ConnectionInfo {
    public String name;

    private Connection table;

    private ConnectionOptions source;

    public ConnectionSettings kind;
    public ChangeMode changeMode;

    public boolean saved;
    public boolean refresh;

    public int level;

    public boolean flag;
    public boolean hidden;

    public boolean locked;
    public boolean visible;

    public boolean autoFit;
    public boolean multiCell;

    /**
     * table must be non-null because its option fields are read directly; oleDbOptions win over
     * odbcOptions when both are present, and with neither, source stays null.
     */
    public ConnectionInfo(Object owner, Connection table) {
        this.refresh = true;
        this.changeMode = ChangeMode.insertDelete;
        this.level = 0;
        this.table = table;
        if (table.oleDbOptions != null) {
            this.source = table.oleDbOptions;
        } else if (table.odbcOptions != null) {
            this.source = table.odbcOptions;
        }
        this.kind = new ConnectionSettings(this);
    }

    /**
     * Returns the source's refreshOnLoad value, or false when no options source was found.
     */
    public boolean hasSource() {
        if (source != null) {
            return source.refreshOnLoad;
        }
        return false;
    }

    /**
     * Returns the connection's id, not the level field.
     */
    public int getLevel() {
        if (this.table != null) {
            return table.id;
        } else
        {
            return 0;
        }
    }
}
