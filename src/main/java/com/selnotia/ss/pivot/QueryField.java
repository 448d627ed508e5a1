/*
 * Edits one pivot field's name and which of its items are hidden. loadFrom copies the name and
 * items from an items view and clears every hidden flag; setFieldName and setEnabled change this
 * copy; applyTo checks the name is unique in the container, renames the view and registers each
 * hidden item with the container's data cells.
 */
package com.selnotia.ss.pivot;

import com.selnotia.util.BaseObject;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.Definition;
import com.selnotia.util.FormatEnv;
import com.selnotia.util.NoValueException;

public class QueryField extends BaseObject implements CharCounter {
    private final FormatEnv owner;
    private final PivotDataField.PivotDataFieldArray items;
    private final TextBuffer names;
    private String fieldName;
    /**
     * Allocated by loadFrom with one flag per item; isEnabled, setEnabled and applyTo need
     * loadFrom to have run first.
     */
    private boolean[] hidden;

    QueryField(FormatEnv owner) {
        this.items = new PivotDataField.PivotDataFieldArray();
        this.names = new TextBuffer();
        this.owner = owner;
    }

    /**
     * Rejects null and empty names; uniqueness is checked later, in applyTo.
     */
    public void setFieldName(String name) throws NoValueException {
        if (name == null || name.length() == 0) {
            throw new NoValueException("InvalidFieldName");
        }
        this.fieldName = name;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public String[] getNames() {
        // Labels are each item's range node text, in item order.
        String[] list = new String[getCount()];
        for (int i = 0; i < list.length; i++) {
            list[i] = this.items.getItem(i).getRange().toString();
        }
        return list;
    }

    @Override
    public boolean isEnabled(int index) {
        return !this.hidden[index];
    }

    @Override
    public void setEnabled(int index, boolean value) {
        this.hidden[index] = !value;
    }

    @Override
    public Definition getDefinition() {
        throw new UnsupportedOperationException();
    }

    /**
     * Looks up a node with the pending name in the field's container; finding the field itself is
     * allowed, so keeping a field's own name is not a duplicate.
     */
    private void validateName(PivotNodeBase field) throws NoValueException {
        PivotNodeBase dup = field.getContainer().findNodeByName(this.names.setString(this.fieldName));
        if (dup != null && dup != field) {
            throw new NoValueException("DuplicateFieldName");
        }
    }

    protected void applyTo(ItemRangeCalc.ItemsView target) {
        // A duplicate name ends the method through the empty catch before anything is renamed or
        // registered, leaving the view unchanged.
        try {
            validateName((PivotNodeBase) target);
            target.setName(new TextBuffer(this.fieldName));
            ItemRangeCalc index = target.getContainer().getDataCells();
            int i = target.getItemCount();
            // Walks the items from last to first; only hidden ones are registered.
            while (true) {
                i--;
                if (i >= 0) {
                    PivotDataField item = target.getItemAt(i);
                    if (this.hidden[i]) {
                        index.registerItem(item);
                    }
                } else {
                    return;
                }
            }
        } catch (NoValueException e) {
        }
    }

    protected void loadFrom(ItemRangeCalc.ItemsView source) {
        this.fieldName = source.getName().toString();
        int length = source.getItemCount();
        this.items.clear();
        this.hidden = new boolean[length];
        for (int i = 0; i < length; i++) {
            PivotDataField item = source.getItemAt(i);
            this.items.append((Object)item);
            this.hidden[i] = false;
        }
    }
}
