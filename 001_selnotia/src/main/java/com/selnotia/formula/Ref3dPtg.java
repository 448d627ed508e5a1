package com.selnotia.formula;

import com.selnotia.ss.Book;
import com.selnotia.ss.CopyContext;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.ss.Sheet;
import com.selnotia.util.FormulaException;
import com.selnotia.util.TextBuffer;

/**
 * Refers to a defined name either through ref (looked up by name in externals) or directly through
 * cell. A non-null ref always takes precedence over cell.
 */
public class Ref3dPtg extends RefBasePtg {
	public CellRef ref;
	public DefinedName cell;

	public Ref3dPtg(RefScope externals, DefinedName cell1, CellRef ref1, short flags1, int classtype) {
		super(externals, flags1, classtype);
		cell = cell1;
		ref = ref1;
	}

	public Ref3dPtg(SheetRef sheetRef, DefinedName cell1, CellRef ref1, short flags1, int classtype) {
		this(sheetRef.factory.getScope(sheetRef, -2, -2), cell1, ref1, flags1, classtype);
	}

	@Override
	public Ptg resolveFor(CopyContext context) {
		RefScope scope = resolveScope(context);
		Book sheet = context.getTargetBook();

		// choose sheet context
		if (sheet == null) {
			return new Ref3dPtg(scope, cell, ref, getFlags(), getClassType());
		}

		DefinedName cell = null;
		CellRef ref = null;
		// get cell refs
		if (scope.sheetRef.sheet == sheet) { // same context
			if (this.ref == null) {
				cell = DefinedNames.copy(this.cell, context);
			} else if (this.cell != null && this.cell.getBook() == sheet) {
				cell = this.cell;
			} else {
				// A sheet-level name gets its sheet prefix, so "Rate" on sheet "Data" is looked up
				// as "Data!Rate". A missing name is defined first; if that throws, cell stays
				// null.
				String name = this.ref.name;
				if (this.ref.sheetIndex >= 0) {
					name = externals.sheetRef.getSheetName(this.ref.sheetIndex) + '!' + name;
				}
				cell = sheet.findName(name);
				if (cell == null) {
					try {
						sheet.defineName(null, null, 0, 0, name, null, sheet.getSettings().getOption(536870912), true);
						cell = sheet.findName(name);
					} catch (FormulaException e) {
						// the name stays unresolved
					}
				}
			}
		} else {
			if (this.ref == null) {
				ref = scope.sheetRef.getRef(sheet.getSettings(), this.cell.getLabel(), (this.cell.sheet != null ? this.cell.sheet.getSheetNumber() : -1));
			} else {
				// Sheet indexes differ between sheet refs, so the index is translated through the
				// sheet name. The value -1 stays as it is.
				if (scope.sheetRef != externals.sheetRef) {
					int sheetIndex = this.ref.sheetIndex;
					if (sheetIndex != -1) {
						sheetIndex = scope.sheetRef.getSheetIndex(externals.sheetRef.getSheetName(sheetIndex));
					}
					ref = scope.sheetRef.getRef(sheet.getSettings(), this.ref.name, sheetIndex);
				} else
					ref = this.ref;
			}
		}

		return new Ref3dPtg(scope, cell, ref, getFlags(), getClassType());
	}

	/** @param ptg is compared to this one
	 * @return true if equals */
	@Override
	public boolean equalsPtg(Ptg ptg) {
		if (!super.equalsPtg(ptg)) {
			return false;
		}
		Ref3dPtg ptg1 = (Ref3dPtg) ptg;
		// Refs are compared by identity. Cells are compared only when both refs are null.
		return ref == null ? ptg1.ref == null && cell == ptg1.cell : ref == ptg1.ref;
	}

	/** Function is marked as volatile.  */
	@Override
	public boolean isVolatile() {
		return true;
	}

	@Override
	public void evaluate(Evaluator context) throws InterruptedException {
		context.evalPos = pos;
		SheetRef scope = externals.sheetRef;
		boolean isCellRef = ref != null;
		int sheetIndex = isCellRef ? ref.sheetIndex : cell.getSheetIndex();
		DefinedName cell1 = isCellRef ? ref.cell
				: cell;
		// A missing name, a name without a formula, or one already being evaluated (a cycle)
		// pushes a value instead of recursing.
		if (cell1 == null || cell1.getFormula() == null || context.isEvaluating(cell1)) {
			if (scope.external) {
				FuncInfo func = ref.func;
				if (func != null)
					context.push().setFunction(func);
				else
					context.pushError((short) 3);
			} else {
				context.pushError((short) 5);
			}
			return;
		}

		if (scope.external) {
			Operand xbook = context.push();
			xbook.setName(ref.name);
		} else {
			Book sheet = scope.sheet;
			Sheet scopeSheet = context.sheet;
			// A sheet-level name is evaluated on its own sheet. A book-level name from another
			// book is evaluated on that book's first sheet. Otherwise the current sheet is used.
			if (sheetIndex >= 0) {
				scopeSheet = sheet.getSheet(sheetIndex);
			} else if (sheet != context.getBook()) {
				scopeSheet = sheet.getSheet(0);
			}

			context.evaluateName(cell1, scopeSheet, getEvalMode());
		}

	}

	/** Returns flags suitable for use in parse tree. 
	 * @return flags */
	@Override
	public int getParseFlags() {
		int flags = super.getParseFlags();
		if (externals.sheetRef.external) {
			FuncInfo udf = ref.func;
			if (udf != null) {
				flags |= udf.getFormulaFlags();
			}
		}
		flags |= 0x100; // 3-D reference
		return flags;
	}

	/** hash cell tracer */
	@Override
	public void hashInto(ArrayFormula tracer) {
		super.hashInto(tracer);
		Object compare = ref == null ? (Object) cell : (Object) ref;
		tracer.mixHash(compare.hashCode());
	}

	/** evaluate longest tracer (fast version)  */
	@Override
	public void evaluateDependencies(Evaluator context) {
		context.tracePos = pos;
		SheetRef scope = externals.sheetRef;
		if (scope.external) {
			return;
		}

		Sheet scopeSheet;
		boolean isCellRef = ref != null;
		int sheetIndex = isCellRef ? ref.sheetIndex : cell.getSheetIndex();
		DefinedName cell1 = isCellRef ? ref.cell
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

		Book sheet = scope.sheet;
		scopeSheet = context.sheet;
		if (sheetIndex >= 0) {
			scopeSheet = sheet.getSheet(sheetIndex);
		} else if (sheet != context.getBook()) {
			scopeSheet = sheet.getSheet(0);
		}

		context.evaluateName(cell1, scopeSheet, getEvalMode());
	}

	/** Returns true if this refers to the source or the target book of the copy. */
	@Override
	public boolean isLocalRef(CopyContext context) {
		return context.isInternal() && (externals.sheetRef.sheet == context.getSourceBook()
				|| externals.sheetRef.sheet == context.getTargetBook());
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
	public void printTo(Printer print) {

		TextBuffer stack = print.buffers[print.top + 1];

		boolean isCellRef = ref != null;
		DefinedName cellRef = isCellRef ? ref.cell : cell;

		if (!externals.sheetRef.external) {
			int sheetIndex = isCellRef ? ref.sheetIndex : cell.getSheetIndex();
			String sheetName = sheetIndex < 0 ? null : isCellRef ? externals.sheetRef
					.getSheetName(sheetIndex)
					: cell.getBook().getSheetInfo(sheetIndex).getName();
			// The book name is omitted only for a sheet-level name of the book being printed.
			printExternalName(print, sheetName != null && externals.sheetRef.sheet == print.book ? null
					: externals.sheetRef.getBookName(), sheetName, null);
		} else {
			print.top++;
		}

		String point = isCellRef ? ref.name : cell.getLabel();
		// A null label prints as an empty string.
		if (point == null)
			point = "";
		// prepare worksheet name for use in output.
		if ((print.book == null ? 0 : print.book.nameStyle) == 1) {
			String ref3d = Strings.getPrefix(point);
			if (ref3d != null) {
				point = ref3d + point;
			}
		}

		stack.assign(point);
	}

	/** Write the Ptg as last component in the formula 
	 * @param writer the writer */
	@Override
	public void writeBiff(BiffWriter writer) {
		// Indexes are written one-based, so legacy index 0 is written as 1.
		int newIndex = (ref != null ? ref : cell).getLegacyNewIndex() + 1;

		if (writer.newFormat) {
			super.writeBiff(writer);
			writer.writeInt(newIndex);
			writer.writeInt(0);
		} else {
			SheetRef sheetRef = externals.sheetRef;

			int sheetIndex = sheetRef.getLegacyNewIndex() + 1;
			if (sheetRef.sheet == writer.book) {
				// Negated for the book being written, so legacy index 2 is written as -3.
				sheetIndex = -sheetIndex; //same book
			}

			writer.writeFlags(getFlags());
			writer.writeShort(sheetIndex);
			writer.skip(8);
			writer.writeShort(newIndex);
			writer.skip(12);
		}
	}

}
