/*
 * Holds a list of defined names and moves the names scoped to one sheet onto another.
 * transferNames first reconciles the names already bound to the target sheet against the source
 * sheet's list. It then appends a clone of each name scoped to the source sheet.
 */
package com.selnotia.ss;

import com.selnotia.util.IndexedList;
import com.selnotia.util.Mutable;
import com.selnotia.util.ObjectArrayList;
import com.selnotia.util.Pooled;
import com.selnotia.util.SharedIndexed;

class DefinedNames extends IndexedList
{
    private static DefinedNamesStrategy s_arrayStrategy = new DefinedNamesStrategy();

    DefinedName getName(int i)
    {
        return (DefinedName)getElement(i);
    }

    public DefinedNames(int capacity)
    {
        super(DefinedName.class, capacity, s_arrayStrategy);
    }

    public DefinedNames()
    {
        super(DefinedName.class, s_arrayStrategy);
    }

    public static class DefinedNamesStrategy extends SharedIndexed.SharedIndexedArrayStrategy
        implements IndexedList.ElementStrategy
    {

        @Override
        public ObjectArrayList.ArrayStrategy forInstance()
        {
            return new DefinedNamesStrategy();
        }

        @Override
        protected boolean ownsElements()
        {
            return false;
        }

        public DefinedNamesStrategy()
        {
        }
    }

    void transferNames(Sheet2 from, Sheet2 to, NameContext nc)
    {
        // Without a context, one is built from the target and source sheets, in that order.
        if(nc == null)
            nc = new NameContext(to, from);
        // Walks backward so that remove(i, 1) only shifts entries that were already visited.
        for(int i = size(); i-- > 0;)
        {
            DefinedName dn = getName(i);
            dn.removed = false;
            if(dn.sheet == to)
            {
                DefinedName cmp = from.sheetList.findName(dn.getName(), from);
                // A name on the target with no match in the source is dropped from this list and
                // parked in the target's removed-names list, with its removed flag set.
                if(cmp == null)
                {
                    dn.removed = true;
                    remove(i, 1);
                    to.sheetList.getRemovedNames().addName(dn);
                } else
                {
                    Formula frm = cmp.getFormula();
                    // A match takes the source formula translated through the name context; a
                    // missing formula stays null.
                    dn.setFormula(frm != null ? frm.translate(nc) : null);
                }
            }
        }

        // Clones go through the same context, so their formulas are translated like the updated
        // ones above.
        for(int i = from.sheetList.definedNames.size(); i-- > 0;)
        {
            DefinedName dn = from.sheetList.definedNames.getName(i);
            if(dn.sheet == from)
                add((Object)dn.clone(nc));
        }

    }

    @Override
    protected Mutable createEmpty(Pooled pooled)
    {
        return new DefinedNames();
    }
}
