/*
 * Holds an index and two flags that can be reset to zero, copied field by field, and compared over
 * all three fields.
 */
package com.selnotia.util;

class SavedState
{
    int index;
    boolean flagged;
    boolean done;

    public void reset()
    {
        this.index = 0;
        this.flagged = false;
        this.done = false;
    }

    void copyFrom(SavedState source)
    {
        this.index = source.index;
        this.flagged = source.flagged;
        this.done = source.done;
    }

    boolean sameAs(SavedState other)
    {
        return(this.index == other.index &&
            this.flagged == other.flagged &&
            this.done == other.done);
    }
}
