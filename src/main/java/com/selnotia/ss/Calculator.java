package com.selnotia.ss;

/**
 * Recalculation state shared by the sheets that one calculator serves.
 */
public class Calculator {
    /**
     * The sheets this calculator recalculates; the owner comes first.
     */
    public Sheet[] sheets;
    /**
     * Stamp of the current recalculation pass.
     */
    public int currentStamp;
    /**
     * 1 while changes made after the last pass are waiting, else 0.
     */
    public int pendingChanges;
    public boolean restartRequested;
    public boolean wasInterrupted;

    public Calculator(Sheet owner) {
        this.sheets = new Sheet[] { owner };
    }

    public int getStamp() {
        return currentStamp;
    }

    /**
     * Marks every sheet as needing a recalculation.
     */
    public void invalidateAll() {
        for (int i = 0; i < sheets.length; i++)
            sheets[i].needsRecalc = true;
    }
}
