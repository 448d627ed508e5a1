package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

/**
 * Refers to a defined name either through ref (looked up by name in the external book of range) or
 * directly through cell. A non-null ref always takes precedence over cell.
 */
public class Ref3dPtg extends ExternRefToken {
	public AddinFunctionRef ref;
	public DefinedName cell;

	public Ref3dPtg(CommentShape externals, DefinedName cell1, AddinFunctionRef ref1, short flags1, int classtype) {
		super(externals, flags1, classtype);
		cell = cell1;
		ref = ref1;
	}

	public Ref3dPtg(ExternalBook sheetRef, DefinedName cell1, AddinFunctionRef ref1, short flags1, int classtype) {
		this(sheetRef.book.fetchRef(sheetRef, -2, -2), cell1, ref1, flags1, classtype);
	}

	@Override
	public FormulaToken copyFor(CopyContext context) {
		CommentShape scope = resolve(context);
		Workbook sheet = context.getTargetBook();

		// choose sheet context
		if (sheet == null) {
			return new Ref3dPtg(scope, cell, ref, getOpcode(), getIndex());
		}

		DefinedName cell = null;
		AddinFunctionRef ref = null;
		// get cell refs
		if (scope.book.sheet == sheet) { // same context
			if (this.ref == null) {
				cell = FuncNamePtg.resolveName(this.cell, context);
			} else if (this.cell != null && this.cell.getBook() == sheet) {
				cell = this.cell;
			} else {
				// A sheet-level name gets its sheet prefix, so "Rate" on sheet "Data" is looked up
				// as "Data!Rate". A missing name is defined first; if that throws, cell stays
				// null and the name is referred to through ref instead.
				String name = this.ref.addinName;
				if (this.ref.legacyIndex >= 0) {
					name = range.book.getNameText(this.ref.legacyIndex) + '!' + name;
				}
				cell = sheet.findRefExact(name, null);
				if (cell == null) {
					try {
						sheet.setRangeValueWith(null, null, 0, 0, name, null, sheet.getContext().configFor(536870912), true);
						cell = sheet.findRefExact(name, null);
					} catch (XlsException e) {
						// the name stays unresolved
						int sheetIndex = this.ref.legacyIndex;
						if (sheetIndex != -1 && scope.book != range.book) {
							sheetIndex = scope.book.findName(range.book.getNameText(sheetIndex));
						}
						ref = scope.book.getOrAddRef(sheet.getContext(), this.ref.addinName, sheetIndex);
					}
				}
			}
		} else {
			if (this.ref == null) {
				ref = scope.book.getOrAddRef(sheet.getContext(), this.cell.getLabel(), (this.cell.sheet != null ? this.cell.sheet.getSheetNumber() : -1));
			} else {
				// Sheet indexes differ between sheet refs, so the index is translated through the
				// sheet name. The value -1 stays as it is.
				if (scope.book != range.book) {
					int sheetIndex = this.ref.legacyIndex;
					if (sheetIndex != -1) {
						sheetIndex = scope.book.findName(range.book.getNameText(sheetIndex));
					}
					ref = scope.book.getOrAddRef(sheet.getContext(), this.ref.addinName, sheetIndex);
				} else
					ref = this.ref;
			}
		}

		return new Ref3dPtg(scope, cell, ref, getOpcode(), getIndex());
	}

	/** @param ptg is compared to this one
	 * @return true if equals */
	@Override
	public boolean sameAs(FormulaToken ptg) {
		if (!super.sameAs(ptg)) {
			return false;
		}
		Ref3dPtg ptg1 = (Ref3dPtg) ptg;
		// Refs are compared by identity. Cells are compared only when both refs are null.
		return ref == null ? ptg1.ref == null && cell == ptg1.cell : ref == ptg1.ref;
	}

	/** Function is marked as volatile.  */
	@Override
	public boolean isNameValue() {
		return true;
	}

	@Override
	public void evaluate(Evaluator context) throws InterruptedException {
		context.evalPos = offset;
		ExternalBook scope = range.book;
		boolean isCellRef = ref != null;
		int sheetIndex = isCellRef ? ref.legacyIndex : cell.getSheetIndex();
		DefinedName cell1 = isCellRef ? ref.cachedSheet
				: cell;
		// A missing name, a name without a formula, or one already being evaluated (a cycle)
		// pushes a value instead of recursing.
		if (cell1 == null || cell1.getFormula() == null || context.isEvaluating(cell1)) {
			if (scope.marked) {
				FormulaFunc func = ref.addin;
				if (func != null)
					context.stack().push(func);
				else
					context.pushError((short) 3);
			} else {
				context.pushError((short) 5);
			}
			return;
		}

		if (scope.marked) {
			Operand xbook = context.push();
			xbook.setString(ref.addinName);
		} else {
			Workbook sheet = scope.sheet;
			SheetImpl scopeSheet = context.sheet;
			// A sheet-level name is evaluated on its own sheet. A book-level name from another
			// book is evaluated on that book's first sheet. Otherwise the current sheet is used.
			if (sheetIndex >= 0) {
				scopeSheet = sheet.getSheetAt(sheetIndex);
			} else if (sheet != context.getBook()) {
				scopeSheet = sheet.getSheetAt(0);
			}

			context.resolveName(cell1, scopeSheet, isValue());
		}

	}

	/** Returns flags suitable for use in parse tree. 
	 * @return flags */
	@Override
	public int getExtraFlags() {
		int flags = super.getExtraFlags();
		if (range.book.marked) {
			FormulaFunc udf = ref.addin;
			if (udf != null) {
				flags |= udf.getFormulaFlags();
			}
		}
		flags |= 0x100; // 3-D reference
		return flags;
	}

	/** hash cell tracer */
	@Override
	public void writeTo(ArrayFormula tracer) {
		super.writeTo(tracer);
		Object compare = ref == null ? (Object) cell : (Object) ref;
		tracer.mixHash(compare.hashCode());
	}

	/** evaluate longest tracer (fast version)  */
	@Override
	public void evalNext(Evaluator context) {
		context.tracePos = offset;
		ExternalBook scope = range.book;
		if (scope.marked) {
			return;
		}

		SheetImpl scopeSheet;
		boolean isCellRef = ref != null;
		int sheetIndex = isCellRef ? ref.legacyIndex : cell.getSheetIndex();
		DefinedName cell1 = isCellRef ? ref.cachedSheet
				: cell;
		if (cell1 == null) {
			return;
		}

		// Such names are not recursed into; they only raise maxLevel.
		if (cell1.getFormula() == null || context.isEvaluating(cell1)) {
			if (cell1.getLevel() > context.maxLevel) {
				context.maxLevel = cell1.getLevel();
			}
			return;
		}

		Workbook sheet = scope.sheet;
		scopeSheet = context.sheet;
		if (sheetIndex >= 0) {
			scopeSheet = sheet.getSheetAt(sheetIndex);
		} else if (sheet != context.getBook()) {
			scopeSheet = sheet.getSheetAt(0);
		}

		context.resolveName(cell1, scopeSheet, isValue());
	}

	/** Returns true if this refers to the source or the target book of the copy. */
	@Override
	public boolean needsCopy(CopyContext context) {
		return context.hasWorkbook() && (range.book.sheet == context.getSourceBook()
				|| range.book.sheet == context.getTargetBook());
	}

	@Override
	public void setUsed() {
		super.setUsed();
		if (ref!= null)
			ref.setUsedIndexFlag();
		else if (cell!=null)
			cell.setUsedIndexFlag();
	}

	/** Prints this token onto the printer's stack. The top item
	 * from the stack yields the string representation of the
	 * associated formula expression.
	 * 
	 * @param print the printer
	 */
	@Override
	public void render(RenderContext print) {

		TextBuffer stack = print.buffers[print.top + 1];

		boolean isCellRef = ref != null;
		DefinedName cellRef = isCellRef ? ref.cachedSheet : cell;

		if (!range.book.marked) {
			int sheetIndex = isCellRef ? ref.legacyIndex : cell.getSheetIndex();
			String sheetName = sheetIndex < 0 ? null : isCellRef ? range.book
					.getNameText(sheetIndex)
					: cell.getBook().getSheetAt(sheetIndex).getName();
			// The book name is omitted only for a sheet-level name of the book being printed.
			appendRef(print, sheetName != null && range.book.sheet == print.book ? null
					: range.book.getDisplayName(), sheetName, null);
		} else {
			print.top++;
		}

		String point = isCellRef ? ref.addinName : cell.getLabel();
		// A null label prints as an empty string.
		if (point == null)
			point = "";
		// prepare worksheet name for use in output.
		if ((print.book == null ? 0 : print.book.refMode) == 1) {
			String ref3d = FuncRegistry.prefixFor(print.book, point);
			if (ref3d != null) {
				point = ref3d + point;
			}
		}

		stack.assign(point);
	}

	/** Write the Ptg as last component in the formula 
	 * @param writer the writer */
	@Override
	public void write(BiffStream writer) {
		// Indexes are written one-based, so legacy index 0 is written as 1.
		int newIndex = (ref != null ? ref : cell).getLegacyNewIndex() + 1;

		if (writer.isXlsx()) {
			super.write(writer);
			writer.writeInt(newIndex);
			writer.writeInt(0);
		} else {
			ExternalBook sheetRef = range.book;

			int sheetIndex = sheetRef.getLegacyNewIndex() + 1;
			if (sheetRef.sheet == writer.sheet) {
				// Negated for the book being written, so legacy index 2 is written as -3.
				sheetIndex = -sheetIndex; //same book
			}

			writer.writeIndexByte(getOpcode());
			writer.writeShort(sheetIndex);
			writer.writeReserved(8);
			writer.writeShort(newIndex);
			writer.writeReserved(12);
		}
	}

}
