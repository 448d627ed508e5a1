/*
 * Holds a reference to an add-in function or to a name in a linked workbook, with its name, loaded
 * and visible flags and a legacy sheet index. When the link is marked, resolve looks the name up
 * as an add-in, trying at most once per link to load a class of that name. Otherwise it finds the
 * name in the linked workbook, scoped to a sheet picked by the legacy index when that index is
 * set. compare, copy and hashCode all leave the resolved addin and cachedSheet out.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.EngineContext;
import com.selnotia.util.Mutable;

public class AddinFunctionRef extends HitFlagged {
	RecalcEngine owner;
	boolean isAddinLoaded;
	public boolean isVisible;
	public String addinName;
	DefinedName cachedSheet;
	ArrayFormula reference;
	public FormulaFunc addin;
	int legacyIndex;

	@Override
	public Mutable newInstance(CopyInfo ctx) {
		// A copy made for a workbook is bound to that workbook's calc engine; any other copy
		// shares this instance's owner.
		return new AddinFunctionRef(ctx instanceof CopyContext?((CopyContext)ctx).getWorkbook().calcEngine():owner);
	}

	@Override
	public int compare(Const obj) {
		AddinFunctionRef other = (AddinFunctionRef)obj;
		// Returns 0 for a match and 1 otherwise, so it separates equal from unequal but gives no
		// order; the name test is left to the owner's context.
		return owner.ctx.equalsName(addinName, other.addinName) && isAddinLoaded == other.isAddinLoaded && isVisible == other.isVisible && legacyIndex == other.legacyIndex?0:1;
	}

	@Override
	public void copy(Const obj, CopyInfo ctx) {
		AddinFunctionRef other = (AddinFunctionRef)obj;
		isAddinLoaded = other.isAddinLoaded;
		isVisible = other.isVisible;
		// The cached name lookup is not carried over; it stays null until resolve runs on the
		// copy.
		cachedSheet = null;
		addinName = other.addinName;
		legacyIndex = other.legacyIndex;
		if(ctx instanceof CopyContext) {
			// A workbook copy clones the array formula for that workbook, while other copies share
			// the same instance.
			reference = other.reference == null?null:(ArrayFormula)other.reference.cloneFor((CopyContext)ctx);
		} else {
			reference = other.reference;
		}

	}

	@Override
	public int hashCode() {
		int hash = 0;
		if(addinName != null) {
			int len = addinName.length();

			for(int i = 0; i < len; ++i) {
				// Letters are folded to upper case, so "ab" and "AB" both hash to 31*65+66 = 2081.
				char c = Character.toUpperCase(addinName.charAt(i));
				hash = 31 * hash + c;
			}
		}

		return hash;
	}

	AddinFunctionRef(RecalcEngine owner) {
		this.owner = owner;
		// A negative legacy index means no sheet scoping; resolve then searches with a null
		// default sheet.
		legacyIndex = -1;
	}

	void init(EngineContext ctx, String addinName, int legacyIndex, boolean loadedFlag, ExternalBook link) {
		this.addinName = addinName;
		isAddinLoaded = loadedFlag;
		this.legacyIndex = legacyIndex;
		this.resolve(ctx, link, false);
	}

	void resolve(EngineContext ctx, ExternalBook link, boolean legacyToNewXls) {
		int i;
		if(link.marked) {
			// The second lookup runs only when the first fails, the link was not already flagged,
			// and a class with this name loads, extends FormulaFunc and instantiates without
			// throwing.
			for(i = 1; i <= 2; ++i) {
				addin = FormulaFunc.getAddin(FuncRegistry.forContext(ctx), addinName, ctx);
				if(addin != null) {
					break;
				}

				if(link.flagged) {
					break;
				}

				try {
					link.flagged = true;
					@SuppressWarnings("rawtypes")
					Class thisClass = Class.forName(addinName, false, AddinFunctionRef.class.getClassLoader());
					if(!FormulaFunc.class.isAssignableFrom(thisClass)) {
						break;
					}
					thisClass.newInstance();
				} catch(Throwable ex) {
					break;
				}
			}
		} else {
			cachedSheet = null;
			Workbook book = link.sheet;
			if(book != null) {
				SheetImpl defaultSheet = null;
				if(legacyIndex >= 0) {
					ExternName ext;
					if(legacyToNewXls) {
						ext = link.getNameAt(legacyIndex);
						// A missing extern name or a negative mapped index resets the index to -1,
						// so no default sheet is used.
						if(ext == null || (legacyIndex = ext.getLegacyNewIndex()) < 0) {
							legacyIndex = -1;
						}
					}
					if(legacyIndex >= 0) {
						defaultSheet = book.getSheetAt(legacyIndex);
					}
				}

				// defaultSheet is still null here unless a non-negative legacy index picked a
				// sheet.
				cachedSheet = link.sheet.findRef(addinName, defaultSheet);
			}
		}

	}
}
