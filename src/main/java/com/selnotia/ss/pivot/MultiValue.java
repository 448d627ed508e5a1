package com.selnotia.ss.pivot;

import com.selnotia.util.TextBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

import java.util.ArrayList;

/**
 * An item of a discrete group field: its name and the items of the base field it groups.
 */
public class MultiValue extends CellValue {

    private ArrayList<CellValue> members = new ArrayList<CellValue>();

    public MultiValue(TextBuffer name) {
        setTextCopy(name);
    }

    protected MultiValue(MultiValue from, CopyInfo ci) {
        super(from, ci);
    }

    @Override
    public Mutable newInstance(CopyInfo ci) {
        return new MultiValue(this, ci);
    }

    /**
     * The members of the copy are the copies of the members, made in the same pass.
     */
    @Override
    public void copy(Const source, CopyInfo ci) {
        super.copy(source, ci);
        MultiValue from = (MultiValue) source;
        members = new ArrayList<CellValue>(from.members.size());
        for (CellValue member : from.members)
            members.add(member == null ? null : (CellValue) member.copyShared(ci));
    }

    public void addItem(CellValue item) {
        members.add(item);
    }

    public CellValue getItem(int index) {
        return members.get(index);
    }

    public int getItemCount() {
        return members.size();
    }
}
