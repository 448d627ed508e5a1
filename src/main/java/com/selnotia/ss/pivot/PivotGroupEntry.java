package com.selnotia.ss.pivot;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.ArrayList;

/**
 * An item of a discrete group field that stands for a group of items of the base field: its name
 * and the items it holds.
 */
public class PivotGroupEntry extends SharedStringItem {
    private final ArrayList<SharedItem> members = new ArrayList<SharedItem>();

    public PivotGroupEntry(String name) {
        super(name, false);
    }

    protected PivotGroupEntry(PivotGroupEntry from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new PivotGroupEntry(this, copyInfo);
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        super.copy(source, copyInfo);
        members.clear();
        members.addAll(((PivotGroupEntry) source).members);
    }

    public void addMember(SharedItem member) {
        if (!members.contains(member))
            members.add(member);
    }

    public int getMemberCount() {
        return members.size();
    }

    public SharedItem getMember(int index) {
        return members.get(index);
    }
}
