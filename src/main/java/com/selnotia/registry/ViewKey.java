package com.selnotia.registry;

import com.selnotia.model.Anchor;

/**
 * The probe that a text box view is looked up with: the object, the object holding it and the
 * anchor. It equals a view made for the same three.
 */
public class ViewKey
{
    private SheetRef parent;
    private SheetRef ref;
    private Anchor anchor;

    public void set ( SheetRef parent, SheetRef ref, Anchor anchor )
    {
        this.parent = parent;
        this.ref = ref;
        this.anchor = anchor;
    }

    public void set ( SheetRef ref, Anchor anchor )
    {
        set ( null, ref, anchor );
    }

    public void clear ()
    {
        set ( null, null, null );
    }

    @Override
    public boolean equals ( Object other )
    {
        if ( other instanceof TextboxView )
            return ( (TextboxView) other ).matches ( parent, ref, anchor );
        if ( other instanceof ViewKey )
        {
            ViewKey key = (ViewKey) other;
            return key.parent == parent && key.ref == ref && key.anchor == anchor;
        }
        return false;
    }

    @Override
    public int hashCode ()
    {
        return TextboxView.hash ( parent, ref, anchor );
    }
}
