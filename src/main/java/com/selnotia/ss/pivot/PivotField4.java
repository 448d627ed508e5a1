/*
 * Describes a pivot field as a shared indexed object with a name range, visibility and axis
 * queries, a position, layout refresh and invalidation, a sort direction and detail display. It
 * nests an abstract base that holds a TextBuffer, and an IndexArray typed to PivotField4 that
 * keeps a typed view of its backing array.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.BaseObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedIndexed;

public interface PivotField4 extends SharedIndexed {
    public abstract TextBuffer getRange();

    public abstract boolean isVisible();

    public abstract boolean isRowField();

    public abstract boolean isColumnField();

    public abstract boolean isEnabled();

    public abstract int getPosition();

    public abstract void refreshLayout();

    public abstract void invalidate();

    public abstract void setAscending(boolean ascending);

    /**
     * Shows (true) or hides the details of the item: the items of the inner fields below it.
     */
    public abstract void setShowDetail(boolean showDetail);

    abstract class PivotFieldBase extends BaseObject
            implements ItemStore {
        /**
         * Each instance gets its own empty buffer.
         */
        final TextBuffer cells = new TextBuffer();
    }

    class PivotFieldArray extends IndexArray {
        private PivotField4 items[];

        @Override
        protected Mutable createCopy(CopyInfo r) {
            return new PivotFieldArray();
        }

        @Override
        protected void setArray(Object objects[])	 {
            super.setArray(objects);

            // The cast needs the array passed in to have PivotField4[] as its runtime type,
            // otherwise it throws ClassCastException.
            items = (PivotField4[])objects;
        }

        public boolean isIndexed() {
            return true;
        }

        public PivotField4 get(int i1) {
            return items[i1];
        }

        public PivotFieldArray() {
            super(PivotField4.class);
        }
    }
}
