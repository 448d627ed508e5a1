/*
 * Represents one linked workbook in a recalc engine: its path or resolved workbook, the sheet
 * names it exposes as ExternName entries, the add-in function refs made through it, and the
 * workbooks that hold the link. Builder fills names and refs with legacy indices equal to their
 * positions. refresh resolves the link again against the engine's workbook list. When the sheet
 * count has changed, it rebuilds the names and remaps every engine range pointing here through
 * each old name's legacy index. Hit flags pass on to the names, and unused flags to names and
 * refs.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableArray;

/*
 * Workbook of an external reference.
 */
public class ExternalBook extends HitFlagged {
  private String path = "";
  public boolean marked;
  boolean flagged;
  /**
   * Sheet names of the linked workbook in sheet order; range records address them by index.
   */
  IndexArray names = new IndexArray(ExternName.class);
  IndexArray refs = new IndexArray(AddinFunctionRef.class);
  // the referenced workbook, or null if it is not resolved
  com.selnotia.ss.Workbook sheet;
  /**
   * Workbooks that hold this link; refresh never resolves the link to one of them.
   */
  MutableArray sheets = new MutableArray(com.selnotia.ss.Workbook.class);
  RecalcEngine book;

  public ExternalBook.Builder newBuilder() {
      return new ExternalBook.Builder();
  }

  ExternalBook(RecalcEngine book) {
    this.book = book;
  }

  @Override
  public Mutable newInstance(CopyInfo ctx) {
    return new ExternalBook(book);
  }

  @Override
  public int compare(Const r) {
    ExternalBook book = (ExternalBook) r;
    // The path test applies only when both sides are unresolved, since their sheets already
    // matched.
    if ((this.marked != book.marked) || (this.sheet != book.sheet)
            || (this.sheet == null && !this.book.ctx.namesEqual(this.path, book.path)))
      return 1;

    int nc = getNameCount();
    if (nc != book.getNameCount())
      return 1;

    // Names must match pair by pair in the same order, so the same set in another order counts as
    // different.
    for (int i = 0; i < nc; i++)
      if (!getNameAt(i).equals(book.getNameAt(i)))
        return 1;

    return 0;
  }

  @Override
  public void copy(Const r, CopyInfo ctx) {
    ExternalBook book = (ExternalBook) r;
    this.names.copy(book.names, ctx);
    this.refs.copy(book.refs, ctx);

    int c = book.sheets.size();
    // The source's holder list is copied element by element into a list of the same size.
    sheets.reallocate(c, true);
    while (c-- > 0)
      sheets.setElement(c, book.sheets.get(c));
    this.path = book.path;
    this.marked = book.marked;
    this.sheet = book.sheet;
  }

  public String getDisplayName() {
    // A resolved link shows the workbook's own book name; only an unresolved one falls back to the
    // stored path.
    return sheet == null ? path : sheet.getBookName();
  }

  public com.selnotia.ss.Workbook getSheet() {
    return sheet;
  }

  public boolean isMarked() {
    return marked;
  }

  public void setPath(String p) {
    this.path = p != null ? p : "";
  }

  @Override
  public void setUnusedIndexFlag() {
    super.setUnusedIndexFlag();
    names.markAllUnused();
    refs.markAllUnused();
  }

  void refresh(EngineContext ctx) {
    com.selnotia.ss.Workbook refSheet = this.sheet;
    // A resolved workbook refreshes the stored path but is dropped when the engine no longer lists
    // it, so the lookup by path below runs instead.
    if (refSheet != null) {
      this.path = refSheet.getBookName();
      if (!book.sheets.contains(refSheet)) {
        refSheet = null;
      }
    }
    if (refSheet == null) {
      refSheet = book.sheets.find(path);
      // A link never names a book that holds it, though the two may share a name.
      if (sheets.contains(refSheet)) {
        refSheet = null;
      }
    }
    this.sheet = refSheet;

    // only an unresolved workbook, or a loaded one that is not headless, is refreshed
    if (refSheet == null || refSheet.isLoaded() && !refSheet.headless) {
      // hasNames stays false unless the names are rebuilt; refs are then resolved with it.
      boolean hasNames = false;
      IndexArray newNames = this.names;
      // update extern names and cross refs with the current book list
      if (refSheet != null) {
        int c = refSheet.getSheetCount();

        // A changed sheet count rebuilds the list, and each old name that still exists gets its
        // new position as its legacy index, which the remapping below reads. Example: old names A
        // and B with sheets now B, A, C give A the index 1 and B the index 0.
        if (getNameCount() != c) {
          names.markAllUnused();
          newNames = new IndexArray(ExternName.class);
          newNames.reallocate(c, true);
          for (int i = 0; i < c; i++) {
            String nname = refSheet.getSheet(i).getName();
            newNames.setElement(i, new ExternName(book, nname));
            int e = findName(nname);
            if (e >= 0) {
              ExternName nn = getNameAt(e);
              nn.setLegacyNewIndex(i);
            }
          }

          // this.names is still the old list here, so hasNames tells whether there were old names
          // to map from. It is swapped for the new list only after the refs are resolved.
          hasNames = this.names.size() > 0;

          // update the external references in the current book
          int rc = book.refCount();
          for (int i = rc; i-- > 0;) {
            CommentShape ref = book.getRef(i);
            if (ref.book == this) {
              int a = ref.firstIndex;
              int b = ref.lastIndex;

              if (hasNames) {
                if (a >= 0) {
                  // An index beyond the old list is clamped to its last name before being mapped.
                  if (a >= this.getNameCount()) {
                    a = this.getNameCount() - 1;
                  }
                  ExternName externName = getNameAt(a);
                  a = externName.isLegacyNewIndexDefined() ? externName.getLegacyNewIndex() : -1;
                }
                if (b >= 0) {
                  if (b >= this.getNameCount()) {
                    b = this.getNameCount() - 1;
                  }
                  ExternName externName = getNameAt(b);
                  b = externName.isLegacyNewIndexDefined() ? externName.getLegacyNewIndex() : -1;
                }
              }

              // Results are normalised: -2 at either end makes both -2, any other negative makes
              // both -1, and a reversed span is swapped. With the names above, a span from A to B
              // maps to 1 to 0, then becomes 0 to 1.
              if (a == -2 || b == -2) {
                a = b = -2;
              } else if (a < 0 || b < 0) {
                a = b = -1;
              } else if (a > b) {
                int t = a;
                a = b;
                b = t;
              }

              ref.firstIndex = (short) a;
              ref.lastIndex = (short) b;
            }
          }
        } else {
          // With an unchanged count, the names are renamed in place by position and references
          // keep their indices.
          while (c-- > 0) {   // update existing names
            ExternName name = getNameAt(c);
            name.setName(refSheet.getSheet(c).getName());
          }
        }
      }

      // refresh the refs
      for (int i = 0; i < getRefCount(); i++) {
        getRefAt(i).resolve(ctx, this, hasNames);
      }
      // When the count did not change, this assigns the same list back.
      this.names = newNames;
    }
  }

  int findOrAddName(String name) {
    // Appends a new name when none matches and returns its index at the end of the list.
    int i = findName(name);
    if (i < 0) {
      ExternName externName = new ExternName(book, name);
      names.add(externName);
      i = names.size() - 1;
    }
    return i;
  }

  int findName(String name) {
    // Scans from the end, so with duplicate names the last one wins; null is matched as an empty
    // name, and -1 means not found.
    int i = names.size() - 1;
    if (name == null)
      name = "";

    while (i >= 0 && !book.ctx.namesEqual(name, this.getNameText(i)))
      i--;
    return i;
  }

  boolean matches(com.selnotia.ss.Workbook s, boolean marked, String path) {
    // Matches when the given workbook is the resolved one. An unresolved entry matches when the
    // marked flag and the path agree, whatever workbook is passed.
    return s != null && this.sheet == s
            || this.sheet == null && this.marked == marked && path != null && this.book.ctx.namesEqual(this.path, path);
  }

  AddinFunctionRef getOrAddRef(EngineContext ctx, String fn, int idx) {
    // A ref is reused only when both the add-in name and the legacy index match; otherwise a new
    // one is appended.
    for (int i = 0; i < this.getRefCount(); i++) {
      AddinFunctionRef ref = getRefAt(i);
      if (this.book.ctx.namesEqual(ref.addinName, fn))
        if (ref.legacyIndex == idx)
          return ref;
    }

    AddinFunctionRef ref = new AddinFunctionRef(book);
    ref.init(ctx, fn, idx, false, this);
    this.refs.add(ref);
    return ref;
  }

  public int getRefCount() {
    return this.refs.size();
  }

  String getNameText(int idx) {
    return (((ExternName)names.get(idx)).name);
  }

  public ExternName getNameAt(int idx) {
    return (ExternName)names.get(idx);
  }

  public int getNameCount() {
    return names.size();
  }

  com.selnotia.ss.Workbook getSheetAt(int idx) {
    return (com.selnotia.ss.Workbook)sheets.get(idx);
  }

  int getSheetCount() {
    return sheets.size();
  }

  boolean addSheet(com.selnotia.ss.Workbook addsheet) {
    // Returns true only for a workbook not already listed; ExternRefToken.resolve refreshes the
    // target only on true.
    if (!this.sheets.contains(addsheet)) {
      this.sheets.add(addsheet);
      return true;
    }
    return false;
  }

  void removeSheet(com.selnotia.ss.Workbook removesheet) {
    int i = this.sheets.indexOf(removesheet);
    if (i >= 0) {
      this.sheets.removeRange(i, 1);
    }
  }

  public AddinFunctionRef getRefAt(int idx) {
    return (AddinFunctionRef)refs.get(idx);
  }

  public boolean isUrl() {
    // The prefix test is case-sensitive and reads the stored path, not the resolved workbook's
    // name.
    return path.startsWith("http") || path.startsWith("ftp") || path.startsWith("file:");
  }

  public class Builder {
    public ExternalBook getBook() {
      return ExternalBook.this;
    }

    public void setPath(String p) {
      ExternalBook.this.setPath(p);
    }

    public void addNames(Iterable<String> names) {
      for (String name : names) {
        if (name == null)
          throw new AssertionError();

        ExternName externName = new ExternName(book, name);
        ExternalBook.this.names.add(externName);
        // Each name's legacy index is its position in the list, which refresh later reads to remap
        // ranges.
        externName.setLegacyNewIndex(ExternalBook.this.names.size() - 1);
      }
    }

    public void addRefs(EngineContext ctx, Iterable<String> refs) {
      for (String ref : refs) {
        if (ref == null)
          throw new AssertionError();

        // A repeated add-in name with the same index reuses the entry that getOrAddRef finds.
        AddinFunctionRef aref = ExternalBook.this.getOrAddRef(ctx, ref, -1);
        aref.setLegacyNewIndex(ExternalBook.this.refs.size() - 1);
      }
    }

    private Builder() {
    }
  }

  @Override
  public void setHit() {
    super.setHit();
    // Marking the entry hit marks every one of its names too.
    int nc = getNameCount();
    while (nc-- > 0) {
      getNameAt(nc).setHit();
    }
  }

  @Override
  public boolean setHit(boolean hit) {
    super.setHit(hit);
    int nc = getNameCount();
    while (nc-- > 0) {
      getNameAt(nc).setHit(hit);
    }
    return hit;
  }

  /**
   * As setHit(hit), with the hit passed on only to the names of the given sheets; the other names
   * are cleared.
   */
  public boolean setHit(boolean hit, com.selnotia.spreadsheet.SheetImpl[] sheets) {
    super.setHit(hit);
    int nc = getNameCount();
    while (nc-- > 0) {
      ExternName name = getNameAt(nc);
      boolean listed = false;
      // Stops at the first sheet whose name matches.
      for (int i = 0; i < sheets.length && !listed; i++)
        listed = book.ctx.namesEqual(sheets[i].getName(), name.getName());
      name.setHit(hit && listed);
    }
    return hit;
  }

  @Override
  public void clearHit() {
    super.clearHit();
    int nc = getNameCount();
    while (nc-- > 0) {
      getNameAt(nc).clearHit();
    }
  }
}
