/*
 * Base for per-window view state kept in shared lists. Subclasses report a type and can reset
 * themselves. The array strategy uses both to copy one list of view infos onto another in place,
 * copying entries of matching type and resetting the rest.
 */
package com.selnotia.ss;

import com.selnotia.util.MutableBase;
import com.selnotia.util.ObjectArrayList;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Shared;

public abstract class AbstractViewInfo extends MutableBase
{

    AbstractViewInfo()
    {
    }

    AbstractViewInfo(AbstractViewInfo abstractviewinfo, CopyInfo pooled)
    {
        super(abstractviewinfo, pooled);
    }

    /**
     * Resets this view to its starting state; called when no source of the same type is available
     * to copy from.
     */
    abstract void clearState();

    abstract int getType();

    public static final ViewInfoArrayStrategy s_arrayStrategy = new ViewInfoArrayStrategy();

	public static class ViewInfoArrayStrategy extends Shared.SharedArrayStrategy
    {

        /**
         * Grows to exactly the requested size, with no spare room.
         */
        @Override
        public int growCapacity(int nReqCapacity, int oldCapacity, CopyInfo pool)
        {
            return nReqCapacity;
        }

        @Override
        public void copyInPlace(Object afrom[], Object ato[], int from, ObjectArrayList dest, int allocatedSize, CopyInfo pooled)
        {
        }

        /**
         * Below lower_bound, a target with a source of the same type copies it, and a target whose
         * source is null or of another type is reset. Null targets are skipped. Targets from
         * lower_bound up to allocatedSize are reset.
         */
        @Override
        public void copyBackward(Object afrom[], Object ato[], int lower_bound, ObjectArrayList dest, int allocatedSize, CopyInfo pooled)
        {
            AbstractViewInfo afrom_[] = (AbstractViewInfo[])afrom;
            AbstractViewInfo ato_[] = (AbstractViewInfo[])ato;
            for(int i = 0; i < lower_bound; i++)
            {
                AbstractViewInfo from = afrom_[i];
                AbstractViewInfo to = ato_[i];
                if(to == null)
                    continue;
                if(from == null || from.getType() != to.getType())
                    to.clearState();
                else
                    to.copy(from, pooled);
            }

            for(int i = lower_bound; i < allocatedSize; i++)
            {
                AbstractViewInfo mutable = ato_[i];
                if(mutable != null)
                    mutable.clearState();
            }

        }

        /**
         * Only backward copying is supported.
         */
        @Override
        public void copyForward(Object afrom[], Object ato[], int nSrc, ObjectArrayList dest, int allocatedSize, CopyInfo pooled)
        {
            throw new UnsupportedOperationException();
        }
    }

}
