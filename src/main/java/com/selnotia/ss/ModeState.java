package com.selnotia.ss;

import com.selnotia.registry.HandlerOwner;
import com.selnotia.registry.SheetRef;
import com.selnotia.util.FormatException;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;

// Display mode state of a sheet. The counter flag guards the mode, the
// altCounter flag guards the hidden flag of the sheet's drawings.
public class ModeState extends com.selnotia.util.FlaggedObject implements
    ModeSource {
  protected DisplayMode.Mode mode;
  protected boolean hiddenFlag;

  public ModeState(HandlerOwner cOutter) {
    super(cOutter);
  }

  @Override
  public Mutable newInstance(CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const source, CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  public DisplayMode.Mode getMode() {
    return mode;
  }

  public void setMode(DisplayMode.Mode mode) {
    this.mode = mode;
    setFlagAndDirty(counter, true);
  }

  @Override
  public void validateFlag(BitMask cb) throws FormatException {
    // Any IdCounter passes, whichever counter it is; every other flag kind throws.
    if (cb instanceof IdCounter);
    else
      throw new FormatException("InvalidArgument");
  }

  // Writes the mode and the hidden flag back to the sheet, each only when
  // its flag is set
  public void applyState(SheetRef sr) {
    if (sr.isSheet() && (checkDirtyBit(counter))) {
      AnchorInfo wd = (AnchorInfo) sr.getInfo();
      // A mode other than these three, or null, leaves both view fields unchanged, but the sheet
      // is still refreshed.
      if (mode == DisplayMode.NORMAL) {
        wd.pageView = false;
        wd.pageLayout = false;
      } else if (mode == DisplayMode.PAGE_BREAK_PREVIEW) {
        wd.pageView = true;
        wd.pageLayout = false;
      } else if (mode == DisplayMode.PAGE_LAYOUT) {
        wd.pageLayout = true;
        wd.pageView = true;
      }
      sr.refresh();

      // The hidden flag is written for non-sheet references too, so it is checked in both
      // branches.
      if (checkDirtyBit(altCounter)) {
        sr.drawings.setHidden(hiddenFlag);
      }
    } else {
      if (checkDirtyBit(altCounter)) {
        sr.drawings.setHidden(hiddenFlag);
      }
    }
  }

  // Reads the mode and the hidden flag from the sheet
  public void saveState(SheetRef sr) {
    if (sr.isSheet()) {
      // Only sheets get the mode flag; the hidden flag is set for every reference.
      setFlagAndDirty(counter, true);
    }
    setFlagAndDirty(altCounter, true);
    // This reads the original info, while applyState writes to getInfo.
    AnchorInfo wd = (AnchorInfo) sr.getOriginalInfo();
    // pageView without pageLayout means page break preview; pageLayout on its own still reads as
    // normal.
    if (sr.isSheet() && wd.pageView) {
      if (wd.pageLayout) {
        mode = DisplayMode.PAGE_LAYOUT;
      } else {
        mode = DisplayMode.PAGE_BREAK_PREVIEW;
      }
    } else {
      mode = DisplayMode.NORMAL;
    }

    // The drawings of the reference must not be null here, whatever kind of reference it is.
    hiddenFlag = sr.drawings.isHidden();
  }

  // Keeps each flag set only while the stored value still matches the sheet
  public void restoreState(SheetRef sr) {
    if (checkDirtyBit(counter)) {
      // The mode is worked out the same way as in saveState, then compared with the stored one.
      AnchorInfo wd = (AnchorInfo) sr.getOriginalInfo();
      DisplayMode.Mode nm;
      if (sr.isSheet() && wd.pageView) {
        if (wd.pageLayout) {
          nm = DisplayMode.PAGE_LAYOUT;
        } else {
          nm = DisplayMode.PAGE_BREAK_PREVIEW;
        }
      } else {
        nm = DisplayMode.NORMAL;
      }

      setFlagAndDirty(counter, (mode == nm ? true : false));
    }
    if (checkDirtyBit(altCounter))
      setFlagAndDirty(altCounter, (hiddenFlag == sr.drawings.isHidden() ? true : false));
  }
}
