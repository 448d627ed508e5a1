/*
 * Typed list of CellFormatEntry items in which slot 15 normally holds the shared defaultFormat
 * object. add and setFormat copy the incoming entry into defaultFormat and store that object,
 * unless the copy throws. intern finds an equal entry by compare or appends the given one.
 * getVariant and getVariantNoWrap derive locked and no-wrap clones, intern them and cache them on
 * the source entry. resize clears those caches.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.TypedList;

/**
 * List of cell formats; the entry at index 15 is kept in a shared default format.
 */
public class CellFormatList extends TypedList {
  
  /**
   * Set by setArray to the superclass storage, so the getters index it directly.
   */
  CellFormatEntry[] formats;

  CellFormatEntry defaultFormat = new CellFormatEntry();
  
  ViewList owner;
  
  @Override
  protected Mutable createCopy(CopyInfo info) {
    CopyContext ctx = (CopyContext)info;  
    // When importing from the owner book, the copy belongs to the target book; otherwise it keeps
    // the same owner.
    return new CellFormatList((ctx.isImporting() && owner == ctx.getSource()) ? ctx.getTarget() : owner);
  }

  @Override
  protected void copyFrom(Const item, CopyInfo info, boolean xls) {
    super.copyFrom(item, info, xls);
    if (xls) {
    CellFormatList src = (CellFormatList) item;
    // The entry at the source default's index becomes this list's defaultFormat; if the source has
    // no default, or the index is past size(), the current one is kept.
    int idx = src.indexOf(src.defaultFormat);
    // the default format may be missing from the source list
    if(idx >= 0 && idx < size())
      defaultFormat = (CellFormatEntry) get(idx);
    }
    
  }
  
  CellFormatList(ViewList owner) {
    super(CellFormatEntry.class);
    this.owner = owner;
  }

  @Override
  protected void setArray(Object[] src) {
      super.setArray(src);
      formats = (CellFormatEntry[]) src;
  }
  
final  CellFormatEntry getDefaultFormat() {
      return defaultFormat;
  }

  /**
   * Replaces the format at the specified position.
   * @param index
   * @param format
   */
  public void setFormat(int index, CellFormatEntry format) {
    setFormat(index, format, owner.getCopyInfo());
  }
  
public void setFormat(int index, CellFormatEntry format, CopyInfo info) {
    // Slot 15 keeps the defaultFormat object: its contents are overwritten and it is stored in
    // place of format. If copying throws, format itself is stored.
    if (index == 15) {
      try {
        defaultFormat.copy(format, info);
        format = defaultFormat;
      } catch (Throwable t) {
        // ignore
      }
    }
    super.set(index, format);
  }

  @Override
  public int add(Object entry) {
    // The entry that lands at index 15 is redirected into defaultFormat, as setFormat(15, ...)
    // does.
    if (size() == 15) {
      try {
        defaultFormat.copy((Const) entry, owner.getCopyInfo());
        entry = defaultFormat;
      } catch (Throwable t) {
        // ignore
      }
    }
    return super.add(entry);
  }

    final CellFormatEntry getFormat(int index) {
        return formats[index];
    }

    final CellFormatEntry getFormatSafe(int index) {
        // Indices with bit 0x8000 set fall back to slot 0: 0x8003 reads formats[0], while 3 reads
        // formats[3].
        return formats[(index & 0x8000) == 0 ? index : 0];
    }

    /**
     * The format of this list equal to format, where there is one, else format added to the list
     * (at index 15 its contents go into the default format, which is returned).
     */
    CellFormatEntry intern(CellFormatEntry format) {
        // Linear scan in which the first entry comparing equal wins.
        for (int i = 0; i < size(); i++)
            if (formats[i].compare(format, owner.getCopyInfo()) == 0)
                return formats[i];
        return (CellFormatEntry) get(add(format));
    }

    final CellFormatEntry getVariant(CellFormatEntry avtivator, boolean locked) {
        // The cache needs only one slot, because the only variant ever requested differs in locked
        // from avtivator.
        if (avtivator.locked == locked) return avtivator;
        CellFormatEntry variant = avtivator.cachedLockedVariant;
        if (variant == null) {
            CellFormatEntry clone = (CellFormatEntry) avtivator.clone(owner.getCopyInfo());
            clone.locked = locked;
            variant = avtivator.cachedLockedVariant = intern(clone);
        }
        return variant;
    }
    
    final CellFormatEntry getVariantNoWrap(CellFormatEntry format) {
        // Entries without wrapText are returned as is; otherwise the interned no-wrap clone is
        // cached on the entry.
        if (format.wrapText == false) return format;
        CellFormatEntry variant = format.cachedNoWrapVariant;
        if (variant == null) {
            CellFormatEntry clone = (CellFormatEntry) format.clone(owner.getCopyInfo());
            clone.wrapText = false;
            variant = format.cachedNoWrapVariant = intern(clone);
        }
        return variant;
    }
    
    @Override
    public void resize(int offset) {
        super.resize(offset);
        // All cached variants are dropped, so the next variant call interns again against the
        // resized list.
        for (int i = size(); i-- > 0;) {
            CellFormatEntry format = formats[i];
            format.cachedNoWrapVariant = null;
            format.cachedLockedVariant = null;
        }
    }
}
