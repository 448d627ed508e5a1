package com.selnotia.ss;

import com.selnotia.TableColumn;

/**
 * A column of a table, with the custom name that a user gave it.
 */
public class TableColumnImpl implements TableColumn {
    private String customName;

    public String getCustomName() {
        return customName;
    }

    /**
     * Replaces the occurrences of oldText in the custom name with newText.
     */
    public void replaceCustomName(String oldText, String newText) {
        if (customName != null && oldText != null && oldText.length() > 0)
            customName = customName.replace(oldText, newText);
    }
}
