package com.selnotia.ss.pivot;

/**
 * The grouping of a cache field (its fieldGroup): the field whose items it groups (the base), the
 * group field above it (the parent) and the group field below it (the child).
 */
public class FieldGroup {
    private final CacheField owner;

    FieldGroup(CacheField owner) {
        this.owner = owner;
    }

    /**
     * The grouping of field, or null when the field is not grouped.
     */
    static FieldGroup of(CacheField field) {
        if (!field.hasGroup())
            return null;
        if (field.isTextGroup())
            return new ItemGrouping(field);
        if (field.getParentField() != null || childOf(field) != null)
            return new GroupChain(field);
        return new BoundGrouping(field);
    }

    private static CacheField childOf(CacheField field) {
        PivotCache cache = field.getContext();
        for (int i = 0; i < cache.getCellCount(); i++) {
            CacheField other = cache.cellAt(i);
            if (other != field && other.getParentField() == field)
                return other;
        }
        return null;
    }

    public CacheField getField() {
        return owner;
    }

    /**
     * The field whose items the group is made from.
     */
    public CacheField getBaseField() {
        int base = owner.getBaseIndex();
        return base >= 0 && base < owner.getContext().getCellCount() ? owner.getContext().cellAt(base) : null;
    }

    /**
     * The group field one level up from the owner, or null.
     */
    public CacheField getBaseParent() {
        return owner.getParentField();
    }

    /**
     * The group field one level down from the owner, or null.
     */
    public CacheField getChildField() {
        return childOf(owner);
    }
}
