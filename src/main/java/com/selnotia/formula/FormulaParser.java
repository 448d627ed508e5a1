/*
 * Turns formula text into a token list by recursive descent, using a FormulaBuilder borrowed from
 * the RecalcEngine. parseFormula sets the mode fields from option bits and separators. parseToken
 * then reads one token at a time into shared fields: tokenType, stringBuffer, cellRef,
 * currentFunc, currentBinding and refResult. parseOperators climbs precedence levels from 9 down
 * to 0, and parsePrimary and parseFunction emit operands and calls in postfix order, resolving
 * sheet prefixes, external books, defined names, add-in functions and table references. Because
 * each token's data lives in those fields, callers read them before the next parseToken call, and
 * when low option bits ask for it buildResult evaluates the formula and compiles the result into a
 * reference formula.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.CellRecord;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.Record;
import com.selnotia.spreadsheet.RangeParser;
import com.selnotia.spreadsheet.RangeSet;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.StructuredRefResolver;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellWriter;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharTable;
import com.selnotia.util.ConstText;
import com.selnotia.util.FormatOptions;
import com.selnotia.util.LocaleIdUtil;
import com.selnotia.util.NumberFormatCode;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TokenValue;
import com.selnotia.util.XlsException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Keeps all parse state in fields between calls, so an instance parses one formula at a time;
 * parseFormula resets the per-formula fields at its start.
 */
class FormulaParser extends SheetEvalContext {
   /**
    * Bounds of the last cell, area or table reference read; relative parts are stored as offsets
    * from the formula's cell, wrapped to 20 bits for rows and 14 bits for columns.
    */
   CellRange2 cellRef;
   CharBuffer lexer;
   CharTable charClass;
   TextBuffer nameBuffer;
   TokenValue stringBuffer;
   RangeParser refFlags;
   RecalcEngine context;
   FormulaBuilder emitter;
   FormatOptions parseOptions;
   /**
    * Option bits of the current parse; the bits below 2048 choose which result kinds buildResult
    * accepts.
    */
   int flags;
   boolean arrayFlag;
   boolean singleRefFlag;
   boolean r1c1Mode;
   boolean arrayFunc;
   boolean sameSheetFlag;
   boolean absoluteRefs;
   boolean ignoreImplicit;
   /**
    * Class wanted at the current argument position (32, 64 or 96); adjustType shifts token types
    * by it.
    */
   short valueClass;
   boolean specialArg;
   boolean useExtendedRefs = false;
   boolean implicitIntersect = false;
   boolean usesUdf = false;
   FuncRegistry functionTable;
   CellWriter argSeparator;
   CellWriter listSeparator;
   CellWriter rowSeparator;
   char[] separatorChars;
   /**
    * Kind of the last token read; values from 16385 up are punctuation and control tokens, smaller
    * ones come from the token readers and adjustType.
    */
   short tokenType;
   int nestDepth;
   Operator currentBinding;
   FormulaFunc currentFunc;
   /**
    * Sheet index range from the last sheet prefix, kept with refIndex1 <= refIndex2; -1 marks a
    * book-only prefix and -2 a sheet found among the open sheets.
    */
   int refIndex1;
   int refIndex2;
   DefinedName namedRef;
   AddinFunctionRef namedArea;
   /**
    * First error code reported during a parse; later codes are ignored.
    */
   short errorCode;
   CommentShape refResult;
   /**
    * Format index for the formula's result, -1 until a referenced cell or a function hint supplies
    * one; copied to typeOut.
    */
   short cachedType;
   boolean cellFound;
   int returnClass;
   Record recordRef;
   /**
    * Array mode read by adjustType: 0, 1, or 2 for operands nested under an operator or a
    * non-aggregate argument.
    */
   int arrayDepth;
   boolean valueContext;
   FormulaParser parentParser;
   int argNesting;
   /**
    * One flag per argument nesting level, set when a name read after the _xludf. prefix is
    * directly followed by ')'; grows by 256 entries as needed.
    */
   boolean[] udfArgFlags = new boolean[256];
   boolean sharedFlag;
   /**
    * Resolver for table names, rebuilt each parse and null when no sheet has tables, which keeps
    * parseTableRef from running.
    */
   StructuredRefResolver nameTable;

   /**
    * Creates the reusable helpers once; charClass is the lexer's own table, so character classes
    * follow the engine's context.
    */
   FormulaParser(RecalcEngine engine) {
      this.context = engine;
      this.cellRef = new CellRange2();
      this.lexer = new CharBuffer(this.context.ctx);
      this.charClass = this.lexer.table;
      this.nameBuffer = new TextBuffer();
      this.stringBuffer = new TokenValue();
      this.refFlags = new RangeParser();
   }

   /**
    * Readies a parser from the engine's pool for a formula of the book at the cell; a record that
    * an earlier use set is dropped.
    */
   void init(Workbook book, SheetImpl sheet, ArrayFormula formula, int row, int col) {
      this.setup(book, sheet, formula, row, col);
      // A non-null record makes parseToken skip quoted, cell and defined names and makes arrays
      // and some functions error 18, so a pooled parser starts without one.
      this.recordRef = null;
   }

   /**
    * Always throws; because only the first code is kept, errorCode names the earliest failure, and
    * no statement after a setError call runs.
    */
   void setError(short code) throws XlsException {
      if (this.errorCode == 0) {
         this.errorCode = code;
      }

      throw new XlsException("BadFormula");
   }

   /**
    * Renumbers the book's tables, then gathers every sheet's tables in sheet order into a list and
    * an insertion-ordered name map for the resolver.
    */
   void buildNameTable() {
      if (this.book != null) {
         this.nameTable = null;
         this.book.renumberTables();
         int sheetCount = this.book.getSheetCount();
         ArrayList tables = new ArrayList();
         LinkedHashMap tablesByName = new LinkedHashMap();

         for(int i = 0; i < sheetCount; ++i) {
            this.book.getSheetAt(i).getTables().collectNames(tables, tablesByName);
         }

         if (tables.size() > 0) {
            this.nameTable = new StructuredRefResolver(tables, tablesByName);
         }

      }
   }

   /**
    * Operators are added after their operands, so the token list is postfix.
    */
   void emitBinding(Operator binding) {
      this.emitter.addOperator(binding, this.baseOffset());
   }

   ArrayFormula parseFormula(CharBuffer source, int options, short[] typeOut, FormatOptions formatOptions) throws XlsException {
      // The value -12288 is a marker: negated it is 12288, which is bits 8192 and 4096, so
      // r1c1Mode and singleRefFlag are set, and sharedFlag lets an unclosed string end the text.
      if (options == -12288) {
         options = -options;
         this.sharedFlag = true;
      } else {
         this.sharedFlag = false;
      }

      this.flags = options;
      // The builder is handed back in the finally block; buildResult may hand it back earlier and
      // clear emitter, and the null check keeps it from going back twice.
      this.emitter = this.context.borrowBuilder();

      ArrayFormula result;
      try {
         this.buildNameTable();
         // cachedType stays -1 unless a cell or function supplies a format, and it reaches typeOut
         // even when parsing throws.
         this.cachedType = -1;
         this.cellFound = false;
         this.arrayFlag = (options & 16384) != 0;
         this.emitter.setArrayFlag(this.arrayFlag);
         this.errorCode = 0;
         this.lexer.copyFrom(source);
         this.r1c1Mode = (options & 8192) != 0;
         this.arrayFunc = (options & 1048576) != 0;
         this.absoluteRefs = (options & 2097152) != 0;
         this.sameSheetFlag = (options & 65536) != 0;
         this.valueClass = (short)(this.r1c1Mode ? 64 : 32);
         this.singleRefFlag = (options & 4096) != 0;
         this.specialArg = false;
         this.ignoreImplicit = (options & 262144) != 0;
         // Value context and array depth start on only outside r1c1Mode.
         this.valueContext = !this.r1c1Mode;
         this.arrayDepth = this.r1c1Mode ? 0 : 1;
         this.parseOptions = formatOptions;
         // When the locale kind is any, fixed separators are used: ',' for arguments, array
         // elements and the text of the operator with code 16, and ';' between array rows.
         if (!LocaleIdUtil.isSortKindAny(this.parseOptions.useLocale)) {
            this.argSeparator = this.parseOptions.argSeparator;
            this.separatorChars = this.parseOptions.separatorChars;
            this.listSeparator = this.parseOptions.listSeparator;
            this.rowSeparator = this.parseOptions.rowSeparator;
         } else {
            this.argSeparator = this.listSeparator = new CellWriter(this.context.ctx, formatOptions.localeId, ',');
            this.rowSeparator = new CellWriter(this.context.ctx, formatOptions.localeId, ';');
            this.separatorChars = new char[1];
            this.separatorChars[0] = ',';
         }

         this.functionTable = FuncRegistry.getOrCreate(this.context.ctx);
         this.nestDepth = 0;
         this.argNesting = 0;
         // A fresh array, so flags left by an earlier formula do not change how ')' is read.
         this.udfArgFlags = new boolean[256];
         // parseToken returns false only at the end of the text, so an empty formula is BadFormula
         // here.
         if (!this.parseToken((short)0)) {
            throw new XlsException("BadFormula");
         }

         this.parseOperators(9);
         // All text must be used: a token left after the top-level expression, such as an
         // unmatched ')', is BadFormula.
         if (this.tokenType != 16393) {
            throw new XlsException("BadFormula");
         }

         if ((options & 16384) != 0) {
            this.emitter.finish();
         }

         result = this.buildResult();
      } finally {
         if (this.emitter != null) {
            this.context.releaseBuilder(this.emitter);
         }

         this.emitter = null;
         if (typeOut != null) {
            typeOut[0] = this.cachedType;
         }

      }

      return result;
   }

   /**
    * With no flag bits below 2048 set, the built formula is returned as is. Otherwise the result
    * must be an allowed kind: a reference needs a bit in flags & 7, an area or name one in flags &
    * 6, a single value or ranges bit 4, a lone function bit 8, a lone token of value class 32 bit
    * 16. Shapes not proven allowed are evaluated at the cell and rebuilt from the result.
    */
   private ArrayFormula buildResult() throws XlsException {
      ArrayFormula formula = (ArrayFormula)this.emitter.build();
      if (formula.isShared()) {
         formula.checkDynamic(this.book);
      }

      if ((this.flags & 2047) == 0) {
         return formula;
      }

      checks: {
         // First shape: name values chained by type-16 tokens, checked only while bit 2048 is
         // clear. After the head the list must go on in pairs, a name value then a type-16 token:
         // N, N, 16, N, 16 passes; N, 16 breaks at its second token; a lone N passes.
         if (formula.head.isNameValue() && (this.flags & 2048) == 0) {
            FormulaToken next;
            for(FormulaToken token = formula.head.next; token != null; token = next.next) {
               if (!token.isNameValue()) {
                  break checks;
               }

               next = token.next;
               if (next == null || next.type != 16) {
                  break checks;
               }
            }

            // The chain is evaluated to learn its kind; when that kind is allowed the formula is
            // kept as written, otherwise control leaves the block and it is evaluated again below.
            Operand value = (Operand)this.context.evalCell(formula, this.sheetRef, this.getRow(), this.getCol(), false);
            if (value.isRef()) {
               if ((this.flags & 7) != 0) {
                  return formula;
               }
            } else if (value.isArea() || value.isName()) {
               if ((this.flags & 6) != 0) {
                  return formula;
               }
            } else if (value.isSingle() && (this.flags & 4) != 0) {
               return formula;
            }
         } else if (formula.head.next == null && formula.head.isVolatileOp()) {
            if (formula.head.isNameRef()) {
               if ((this.flags & 7) != 0) {
                  return formula;
               }
            } else if (formula.head.isArrayRef()) {
               if ((this.flags & 6) != 0) {
                  return formula;
               }
            } else if (formula.head.getValueClass() == 32) {
               if ((this.flags & 16) != 0) {
                  return formula;
               }
            } else if (formula.isFunction() && (this.flags & 8) != 0) {
               return formula;
            }
         } else if (formula.head.isVolatileOp() && (this.flags & 4) != 0) {
            FormulaToken next;
            for(FormulaToken token = formula.head.next; token != null; token = next.next) {
               if (!token.isVolatileOp()) {
                  break checks;
               }

               next = token.next;
               if (next == null || !next.isVolatileOp()) {
                  break checks;
               }
            }

            return formula;
         }
      }

      // From here the evaluated result replaces the written formula, so the builder goes back now
      // and emitter is cleared so the finally block in parseFormula does not hand it back again.
      this.context.releaseBuilder(this.emitter);
      this.emitter = null;
      Operand value = (Operand)this.context.evalCell(formula, this.sheetRef, this.getRow(), this.getCol(), false);
      if (value.isRef()) {
         if ((this.flags & 7) != 0) {
            // cellRef is reused as scratch to carry the evaluated bounds into compileRangeRef.
            value.fillRange(this.cellRef);
            return (ArrayFormula)this.context.compileRangeRef(value.getSheet(), this.book, this.cellRef);
         }
      } else if (!value.isArea() && !value.isName()) {
         if (value.isSingle() && (this.flags & 4) != 0) {
            RangeSet ranges = value.getRangeSet();
            return (ArrayFormula)this.context.compileRanges(value.getSheet(), this.book, ranges);
         }
      } else if ((this.flags & 6) != 0) {
         value.fillRange(this.cellRef);
         return (ArrayFormula)this.context.compileRangeRef(value.getSheet(), this.book, this.cellRef);
      }

      // The evaluated result is none of the kinds the flags allow.
      throw new XlsException("InvalidArgument");
   }

   /**
    * Reads the operand after an operator; a ')' or argument separator there means the operand is
    * missing, error 1.
    */
   void parseClose() throws XlsException {
      this.parseToken((short)0);
      if (this.tokenType == 16386 || this.tokenType == 16387) {
         this.setError((short)1);
      }

   }

   /**
    * Precedence climbing: level 0 holds the tightest operators and reaches parsePrimary, level 9
    * the loosest. Prefix operators of this level recurse before their operand and are emitted
    * after it. Binary operators loop, so they group left: 1-2-3 emits 1 2 - 3 -. Postfix operators
    * are emitted at once and the next token is read in operator mode.
    */
   void parseOperators(int level) throws XlsException {
      if (this.tokenType == 16388 && level == this.currentBinding.precedence && this.currentBinding.prefix) {
         Operator binding = this.currentBinding;
         this.parseClose();
         this.parseOperators(level);
         this.emitBinding(binding);
         // Range operators leave a reference class (32); all others leave a value class (64).
         this.returnClass = binding.rangeOp ? 32 : 64;
      } else {
         if (level > 0) {
            this.parseOperators(level - 1);
         } else {
            int savedDepth = this.arrayDepth;
            // Any nonzero array depth becomes 2 for the operand, and the caller's depth comes back
            // afterwards.
            this.arrayDepth = this.arrayDepth != 0 ? 2 : 0;
            this.parsePrimary();
            this.arrayDepth = savedDepth;
         }

         while(this.tokenType == 16388 && level == this.currentBinding.precedence) {
            Operator binding = this.currentBinding;
            if (binding.postfix) {
               this.emitBinding(binding);
               this.returnClass = binding.rangeOp ? 32 : 64;
               this.parseToken((short)1);
            } else {
               int savedDepth = this.arrayDepth;
               // Operands of non-range binary operators get depth 2 the same way; range operators
               // keep the current depth.
               this.arrayDepth = this.arrayDepth != 0 && !binding.rangeOp ? 2 : this.arrayDepth;
               this.parseClose();
               if (level > 0) {
                  this.parseOperators(level - 1);
               } else {
                  this.parsePrimary();
               }

               this.arrayDepth = savedDepth;
               this.emitBinding(binding);
               this.returnClass = binding.rangeOp ? 32 : 64;
            }
         }
      }

   }

   /**
    * Every token is emitted with offset 0.
    */
   int baseOffset() {
      return 0;
   }

   /**
    * Looks up the referenced cell's number format in the book's format table, only until one is
    * found. Relative parts are offsets, so the formula's own row or column is added and wrapped:
    * row offset 1048575 at row 5 gives (5 + 1048575) & 1048575 = 4.
    */
   void resolveCell(SheetImpl sheet) {
      if (sheet != null && !this.cellFound) {
         int row = !this.absoluteRefs && this.refFlags.isFirstRowBounded() ? this.getRow() + this.cellRef.getFirstRow() & 1048575 : this.cellRef.getFirstRow();
         int col = !this.absoluteRefs && this.refFlags.isFirstColumnBounded() ? this.getCol() + this.cellRef.getFirstCol() & 16383 : this.cellRef.getFirstCol();
         CellRecord cell = sheet.getCell(row, col);
         if (cell != null) {
            NumberFormatCode format = cell.getNumberFormat();
            this.cachedType = (short)sheet.workbook.formatTable.indexOf(format);
            // An index below 0 leaves cellFound false, so a later reference can still supply the
            // type.
            this.cellFound = this.cachedType >= 0;
         }
      }
   }

   void resolveName() {
      // Runs before parseFunction when no type is cached; hints 18 and 19 are replaced by the
      // profile flag read with false and with true.
      if (this.currentFunc != null && this.cachedType < 0) {
         this.cachedType = this.currentFunc.m_nTypeHint;
         switch(this.cachedType) {
         case 18:
            this.cachedType = this.book.getContext().getProfile().getFlag(false);
            break;
         case 19:
            this.cachedType = this.book.getContext().getProfile().getFlag(true);
         }
      }

   }

   /**
    * Emits one operand. Control tokens (16385 and up) switch on their own type, other tokens on
    * FormulaToken.valueClassOf. After the operand the next token is read in operator mode, except
    * when the operand is empty, a ')' or separator, which the caller then sees.
    */
   void parsePrimary() throws XlsException {
      boolean advance = true;
      primary:
      switch(this.tokenType >= 16385 ? this.tokenType : FormulaToken.valueClassOf(this.tokenType)) {
      case 23:
      case 28:
      case 29:
      case 31:
         // Literal tokens that parseToken leaves in stringBuffer: quoted text (23), error literals
         // (28), booleans (29) and type 31 tokens.
         this.emitter.addValue(this.stringBuffer, this.baseOffset());
         this.returnClass = 64;
         break;
      case 33:
      case 34:
         // resolveName runs first, while currentFunc still names the function just read.
         this.resolveName();
         this.parseFunction();
         break;
      case 35:
         this.emitCellRef(false);
         this.returnClass = 32;
         break;
      case 36:
         // Relative flags come from the parsed reference and are all off under absoluteRefs.
         this.emitter.addRef(this.cellRef.getFirstRow(), this.cellRef.getFirstCol(), !this.absoluteRefs && this.refFlags.isFirstRowBounded(), !this.absoluteRefs && this.refFlags.isFirstColumnBounded(), this.tokenType, this.baseOffset());
         this.returnClass = 32;
         this.resolveCell(this.sheetRef);
         break;
      case 37:
         this.emitter.addArea(this.cellRef.getFirstRow(), this.cellRef.getFirstCol(), this.cellRef.getLastRow(), this.cellRef.getLastCol(), !this.absoluteRefs && this.refFlags.isFirstRowBounded(), !this.absoluteRefs && this.refFlags.isFirstColumnBounded(), !this.absoluteRefs && this.refFlags.isLastRowBounded(), !this.absoluteRefs && this.refFlags.isLastColumnBounded(), this.tokenType, this.baseOffset());
         this.returnClass = 32;
         this.resolveCell(this.sheetRef);
         break;
      case 57:
         this.emitCellRef(true);
         this.returnClass = 32;
         break;
      case 58:
      case 60:
         this.emitter.addRef3d(this.refResult, this.cellRef.getFirstRow(), this.cellRef.getFirstCol(), !this.absoluteRefs && this.refFlags.isFirstRowBounded(), !this.absoluteRefs && this.refFlags.isFirstColumnBounded(), this.tokenType, this.baseOffset());
         this.returnClass = 32;
         // The sheet is looked up only when refIndex1 is a real index inside the referenced book;
         // -1 and -2 skip the format lookup.
         if (this.refResult.book.sheet != null && this.refIndex1 >= 0 && this.refIndex1 < this.refResult.book.sheet.getSheetCount()) {
            this.resolveCell(this.refResult.book.sheet.getSheetAt(this.refIndex1));
         }
         break;
      case 59:
         this.emitter.addArea3d(this.refResult, this.cellRef.getFirstRow(), this.cellRef.getFirstCol(), this.cellRef.getLastRow(), this.cellRef.getLastCol(), !this.absoluteRefs && this.refFlags.isFirstRowBounded(), !this.absoluteRefs && this.refFlags.isFirstColumnBounded(), !this.absoluteRefs && this.refFlags.isLastRowBounded(), !this.absoluteRefs && this.refFlags.isLastColumnBounded(), this.tokenType, this.baseOffset());
         this.returnClass = 32;
         if (this.refResult.book.sheet != null && this.refIndex1 >= 0 && this.refIndex1 < this.refResult.book.sheet.getSheetCount()) {
            this.resolveCell(this.refResult.book.sheet.getSheetAt(this.refIndex1));
         }
         break;
      case 2176:
         this.emitter.addExtended(this.recordRef.getSize(), this.baseOffset());
         this.returnClass = 64;
         break;
      case 2464:
         this.returnClass = 32;
         break;
      case 2688:
         this.returnClass = 64;
         break;
      case 6424: {
         // Structured references are emitted absolute, except the rows of a this-row reference:
         // they are the formula's own row, so they are stored relative, as offsets from it.
         int rowRelative = this.nameTable.rowFlags == 0x10 && !this.absoluteRefs ? 1 : 0;
         int lastRowRelative = rowRelative;
         if (rowRelative != 0) {
            // Example: a this-row reference to row 10 in a formula at row 12 stores (10 - 12) &
            // 1048575 = 1048574.
            this.cellRef.setFirstRow(this.cellRef.getFirstRow() - this.getRow() & 1048575);
            this.cellRef.setLastRow(this.cellRef.getLastRow() - this.getRow() & 1048575);
         }
         int colRelative = 0;
         int lastColRelative = 0;
         int tableIndex = this.nameTable.tableIndex;
         int columnMode = this.nameTable.columnMode;
         int rowFlags = this.nameTable.rowFlags;
         int startColumn = this.nameTable.startColumn;
         int endColumn = this.nameTable.endColumn;
         // A parse whose value class is 32 passes the class mask 65280; all others pass -1.
         int classMask = -1;
         if (this.valueClass == 32) {
            classMask = 65280;
         }

         // Column parts are always passed as absolute, and the token is emitted with type 59.
         this.emitter.addTableRef(this.refResult, tableIndex, columnMode, rowFlags, startColumn, endColumn, classMask, this.cellRef.getFirstRow(), this.cellRef.getFirstCol(), this.cellRef.getLastRow(), this.cellRef.getLastCol(), !this.absoluteRefs && rowRelative != 0, !this.absoluteRefs && colRelative != 0, !this.absoluteRefs && lastRowRelative != 0, !this.absoluteRefs && lastColRelative != 0, (short)59, this.baseOffset());
         this.returnClass = 32;
         break;
      }
      case 16385: {
         // Inside parentheses nestDepth is 0, so parseToken does not make the argument separator a
         // separator token; in (A1,B1) the ',' goes to matchBinding instead. The caller's depth
         // returns after ')'.
         int savedDepth = this.nestDepth;
         this.nestDepth = 0;
         this.parseToken((short)0);
         // An empty pair () is error 1; a missing ')' after the expression is error 2.
         if (this.tokenType == 16386) {
            this.setError((short)1);
         }

         this.parseOperators(9);
         if (this.tokenType != 16386) {
            this.setError((short)2);
         }

         this.emitter.addParen();
         this.nestDepth = savedDepth;
         break;
      }
      case 16386:
      // An empty operand: nothing is emitted and the token is not consumed, so parseFunction can
      // count an empty argument.
      case 16387:
         advance = false;
         break;
      case 16392: {
         // Array constants are refused while a record is set.
         if (this.recordRef != null) {
            this.setError((short)18);
         }

         int rowIndex = 0;
         int rowWidth = 0;
         int colIndex = 0;
         // The grid grows to fit each new element, so rows need no size up front.
         CellGrid grid = new CellGrid();

         while(true) {
            this.parseToken((short)0);
            switch(this.tokenType) {
            case 23:
            case 28:
            case 29:
            case 31:
               // Only literals may be elements; after each one the next character must be the list
               // separator, the row separator or '}'.
               if (rowIndex >= grid.getRows() || colIndex >= grid.getColumns()) {
                  grid.resize(rowIndex + 1, colIndex + 1);
               }

               this.stringBuffer.copyTo(grid.getCell(rowIndex, colIndex));
               ++colIndex;
               this.lexer.skipSpaces();
               short separator = this.lexer.readChar();
               if (separator != this.listSeparator.code) {
                  if (separator != this.rowSeparator.code && separator != 125) {
                     this.setError((short)1);
                     continue;
                  }

                  // The first row fixes the width and later rows must match it: in {1,2;3,4} row 0
                  // sets width 2 and row 1 ends with colIndex 2, so it passes; {1,2;3} is error 1.
                  if (rowIndex++ == 0) {
                     rowWidth = colIndex;
                  } else if (colIndex != rowWidth) {
                     this.setError((short)1);
                  }

                  if (separator == 125) {
                     // The array's type is 64 put through adjustType; breaking out of primary
                     // still reads the token after '}'.
                     this.emitter.addArray(grid, true, this.adjustType(this.currentFunc, (short)64), this.baseOffset());
                     this.returnClass = 96;
                     break primary;
                  }

                  colIndex = 0;
               }
               continue;
            default:
               this.setError((short)1);
               return;
            }
         }
      }
      default:
         this.setError((short)1);
      }

      if (advance) {
         this.parseToken((short)1);
      }

   }

   /**
    * Emits a name or function-name token for the name just read. In same-sheet mode a reference
    * into this book becomes a FuncToken of type 57. Otherwise withName false gives a FuncToken of
    * the current type; withName true gives a NameRefToken holding refResult when it names a sheet
    * index, and only its book when both indices are -2.
    */
   void emitCellRef(boolean withName) {
      if (this.refResult != null && this.refResult.book.sheet != null && this.refResult.book.sheet == this.book && this.sameSheetFlag) {
         this.emitter.addToken(new FuncToken(this.namedRef, (short)57, this.baseOffset()), 1);
      } else {
         if (!withName) {
            this.emitter.addToken(new FuncToken(this.namedRef, this.tokenType, this.baseOffset()), 1);
         } else if (this.refResult != null && (this.refResult.firstIndex != -2 || this.refResult.lastIndex != -2)) {
            this.emitter.addToken(new NameRefToken(this.refResult, this.namedRef, this.namedArea, this.tokenType, this.baseOffset()), 1);
         } else {
            this.emitter.addToken(new NameRefToken(this.refResult.book, this.namedRef, this.namedArea, this.tokenType, this.baseOffset()), 1);
         }

      }
   }

   /**
    * True when the name's formula, evaluated at the formula's cell and turned into text, names a
    * registered function; parseFunction then reads every argument with class 32.
    */
   boolean isFunctionName(DefinedName name) {
      // The text of the name's formula is looked up.
      String formula = name.getFormula() == null ? null : this.context.evalFormula(name.getFormula(), this.book, this.sheetRef, this.getRow(), this.getCol(), this.parseOptions).toString();
      return formula != null && FuncRegistry.lookupFunc(this.book, formula) != null;
   }

   /**
    * Parses the argument list of currentFunc from '(' to ')' and emits the call after its
    * arguments. Function number 255 is the variadic entry for names and add-ins: its count is not
    * checked and gains one for the name token emitted before it. Each argument gets the class,
    * special flag and array depth its signature gives, and those fields are restored afterwards.
    */
   void parseFunction() throws XlsException {
      boolean single = this.implicitIntersect;
      this.implicitIntersect = false;
      FormulaFunc func = this.currentFunc;
      boolean variadic = func.m_eFuncNum == 255;
      boolean nameArgs = func.m_eFuncNum == 255 && this.namedRef != null && this.namedRef.getFormula() != null && this.isFunctionName(this.namedRef);
      short funcNum = func.m_eFuncNum;
      short funcToken = this.tokenType;
      int argCount = 0;
      ++this.nestDepth;
      ++this.argNesting;
      short savedClass = this.valueClass;
      // With a record set, a function with m_bFlagD is error 18.
      if (this.recordRef != null && func.m_bFlagD) {
         this.setError((short)18);
      }

      // The token after the function name must be '('; otherwise error 3.
      if (!this.parseToken((short)0) || this.tokenType != 16385) {
         this.setError((short)3);
      }

      while(true) {
         if (nameArgs) {
            this.valueClass = 32;
         } else {
            this.valueClass = func.getArgType(argCount + 1);
         }

         this.specialArg = func.getSpecial(argCount + 1);
         int savedDepth = this.arrayDepth;
         // Aggregate arguments reset depth to 1; other arguments under depth 1 go to 2. Functions
         // with argument mode 2 turn both depth and value context off.
         if (func.getAggregate(argCount + 1)) {
            this.arrayDepth = 1;
         } else if (this.arrayDepth == 1) {
            this.arrayDepth = 2;
         }

         boolean savedContext = this.valueContext;
         this.valueContext = !this.r1c1Mode || this.arrayFlag && (this.valueContext || func.getAggregate(argCount + 1));
         if (func.m_cArgMode == 2) {
            this.arrayDepth = 0;
            this.valueContext = false;
         }

         // End of text inside the list leaves the loop; the checks after it then report the error.
         if (!this.parseToken((short)0)) {
            break;
         }

         // A ')' right after a separator is an empty last argument: F(1,) counts 2 arguments and
         // emits placeholder 22 for the second, while F() emits nothing and keeps the count at 0.
         if (this.tokenType == 16386) {
            if (argCount != 0) {
               ++argCount;
               this.emitter.addSimple((short)22, this.baseOffset(), 1);
            }

            if (!variadic && argCount < func.m_nMinArgs) {
               break;
            }
         } else if (!variadic && argCount == func.m_nMaxArgs) {
            this.setError((short)2);
         } else {
            // A ',' at once is an empty argument with placeholder 22, unless it would be the last
            // allowed one; then parseOperators emits nothing, the count reaches the maximum and
            // the separator is error 2 below.
            if (this.tokenType == 16387 && (variadic || argCount + 1 < func.m_nMaxArgs)) {
               this.emitter.addSimple((short)22, this.baseOffset(), 1);
            } else {
               this.parseOperators(9);
            }

            ++argCount;
         }

         this.valueContext = savedContext;
         this.arrayDepth = savedDepth;
         // Function numbers 1 and 100 get branch markers: beginIf or beginChoose after the first
         // argument, endBranch after each later one.
         if (funcNum == 1 || funcNum == 100) {
            if (argCount != 1) {
               this.emitter.endBranch();
            } else if (funcNum == 1) {
               this.emitter.beginIf();
            } else {
               this.emitter.beginChoose();
            }
         }

         if (this.tokenType != 16387) {
            break;
         }

         if (!variadic && argCount == func.m_nMaxArgs) {
            this.setError((short)2);
         }
      }

      // When udfArgFlags marks this level, the ')' after the _xludf. name was already consumed, so
      // reaching the end of text here counts as the closing ')'.
      if (this.tokenType == 16393 && this.argNesting < this.udfArgFlags.length && this.udfArgFlags[this.argNesting]) {
         this.tokenType = 16386;
      }

      if (!variadic) {
         if (argCount < func.m_nMinArgs) {
            this.setError((short)7);
         } else if (argCount > func.m_nMaxArgs) {
            this.setError((short)2);
         }
      }

      if (this.tokenType != 16386) {
         this.setError((short)2);
      }

      // A fixed count needs no count in the token. Other calls carry the count, one more for
      // variadic calls: a call through 255 with two arguments emits 3.
      if (!variadic && func.m_nMinArgs == func.m_nMaxArgs) {
         this.emitter.addFunction((int)funcNum, funcToken, this.baseOffset());
         this.returnClass = func.getReturnType();
         // Set by the _xlfn.SINGLE prefix; for function number 130 a single token follows the
         // call.
         if (single && funcNum == 130) {
            this.emitter.addSingle();
         }
      } else {
         if (variadic) {
            ++argCount;
         }

         this.emitter.addFunctionVar(funcNum, argCount, funcToken, this.baseOffset());
         this.returnClass = func.getReturnType();
         if (variadic) {
            List names = new ArrayList();
            names.add("AGGREGATE");
            names.add("FILTER");
            String name = new String(func.m_name);
            if (names.contains(name)) {
            }
            // LET gets its binding with the count less the one added for the name token.
            if (name.equalsIgnoreCase("LET")) {
               this.emitter.addLetBinding(func, argCount - 1);
            }
         }
      }

      this.valueClass = savedClass;
      this.specialArg = false;
      --this.nestDepth;
      --this.argNesting;
      // Nested calls overwrite currentFunc; it is set back so adjustType for the next token and
      // the caller see this function.
      this.currentFunc = func;
   }

   /**
    * Reads one token: mode 0 is operand position, mode 1 operator position. Returns false only at
    * the end of the text; an unknown token is error 1. In mode 1 one leading space is noted: a
    * space before '(' or before a non-operator becomes the operator with code 15, and position
    * goes back to just after the space so the next token is read again.
    */
   boolean parseToken(short mode) throws XlsException {
      FormulaFunc func = this.currentFunc;
      int start = this.lexer.position;
      boolean spaced = mode == 1 && this.lexer.matchChar((short)32);
      this.lexer.skipSpaces();
      boolean found = true;
      short ch = this.lexer.peekChar();
      scan: {
         if (mode == 0 && this.lexer.matchToken(this.parseOptions.funcPrefix)) {
            this.stringBuffer.setText(this.lexer.token);
            this.tokenType = 31;
         } else if (ch == this.argSeparator.code && this.nestDepth != 0) {
            this.tokenType = 16387;
            this.lexer.advance();
         } else if (ch == 123) {
            this.tokenType = 16392;
            this.lexer.advance();
         } else if (ch == 40) {
            if (spaced) {
               this.tokenType = 16388;
               this.currentBinding = Operator.findByCode((short)15);
               this.lexer.position = start + 1;
            } else {
               this.tokenType = 16385;
               this.lexer.advance();
            }
         } else if (ch == 41) {
            // When udfArgFlags marks this nesting level, the ')' is reported without being
            // consumed.
            if (this.argNesting < this.udfArgFlags.length && this.udfArgFlags[this.argNesting]) {
               this.tokenType = 16386;
            } else {
               this.tokenType = 16386;
               this.lexer.advance();
            }
         } else if (ch == 34) {
            // Quoted text: a doubled quote stands for one, so the text "a""b" reads as a"b.
            this.lexer.advance();
            TextBuffer text = this.stringBuffer.initText(0);

            while(true) {
               short c = this.lexer.readChar();
               // End of text before the closing quote is error 5 with position at the opening
               // quote, except with sharedFlag, where the text read so far is the string.
               if (c == 0) {
                  if (!this.sharedFlag) {
                     this.lexer.position = start;
                     this.setError((short)5);
                  }

                  this.tokenType = 23;
                  break;
               } else if (c == 34) {
                  if (this.lexer.peekChar() != 34) {
                     this.tokenType = 23;
                     break;
                  }

                  this.lexer.advance();
               } else if (text.length >= 255) {
                  this.lexer.position = start;
                  this.setError((short)6);
               }

               text.append(this.lexer.takeChar(-1));
            }
         } else {
            // With ignoreImplicit, '##' followed by digits is a type-31 token; anything else goes
            // back to the first '#'.
            if (this.ignoreImplicit && ch == 35) {
               int saved = this.lexer.position++;
               if (this.lexer.matchChar((short)35) && this.lexer.hasDigits()) {
                  this.stringBuffer.setText(this.lexer.token);
                  this.tokenType = 31;
                  break scan;
               }

               this.lexer.position = saved;
            }

            if (ch != 0) {
               // A letter goes straight to name reading; other characters try operators first. In
               // operand mode the readers run in order: function name, sheet-qualified name, cell
               // reference, table reference, defined name, then record and error literals. A
               // function name needs '(', so the same text without it falls through to the later
               // readers; several readers are skipped while a record is set.
               if (this.charClass.isAlphabetic(ch) || !this.matchBinding(mode)) {
                  if (mode == 0) {
                     if (this.parseFunctionName() || this.recordRef == null && this.parseQuotedName() || this.recordRef == null && this.parseCellRef(false) || this.nameTable != null && this.parseTableRef(this.book, null) || this.recordRef == null && this.parseDefinedName(this.book, null)) {
                        break scan;
                     }

                     if (this.recordRef != null && this.recordRef.applyTo(this.lexer)) {
                        this.tokenType = this.recordRef.getKind();
                        break scan;
                     }

                     if (this.stringBuffer.matchError(this.lexer)) {
                        this.tokenType = 28;
                        break scan;
                     }
                  } else if (spaced) {
                     this.tokenType = 16388;
                     this.currentBinding = Operator.findByCode((short)15);
                     this.lexer.position = start + 1;
                     break scan;
                  }

                  this.lexer.position = start;
                  this.setError((short)1);
                  this.tokenType = 16393;
                  found = false;
               }
            } else {
               this.tokenType = 16393;
               found = false;
            }
         }
      }

      // Every token, the end token included, passes through adjustType using the function that was
      // current when reading began.
      this.tokenType = this.adjustType(func, this.tokenType);
      return found;
   }

   // The class adjustment reads the parser's current function, not the argument.
   short adjustType(FormulaFunc func, short type) {
      // Only types with bit 64 set and bit 32 clear change, moving by 32 up or down; types 65 and
      // 66 are the function tokens from matchSignature. Example: a cell reference of type 68 at
      // arrayDepth 2 outside the r1c1 branch becomes 100; in r1c1Mode without arrayFlag and with
      // valueClass 32 it becomes 36.
      if ((type & 96) == 64) {
         boolean isFunc = type == 65 || type == 66;
         if (this.r1c1Mode && !this.arrayFlag) {
            if (this.valueClass == 96 && (!isFunc || this.currentFunc.m_returnType == 96 || this.currentFunc.m_returnType == 79)) {
               type += 32;
            } else if (this.valueClass == 32 && (!isFunc || this.currentFunc.m_returnType == 32)) {
               type -= 32;
               // Type 64 less 32 would be 32, which is replaced by 64 at array depth 0 and by 96
               // otherwise.
               if (type == 32) {
                  type = (short)(this.arrayDepth == 0 ? 64 : 96);
               }
            } else if (this.valueClass == 64 && (!isFunc || this.currentFunc.m_returnType == 79) && this.arrayDepth == 2) {
               type += 32;
            } else if (type == 64 && !isFunc && this.arrayDepth != 0) {
               type = 96;
            }
         } else if (isFunc && this.currentFunc.m_cArgMode != 2 && (this.valueContext || this.valueClass == 96 && (this.currentFunc.m_returnType == 96 || this.currentFunc.m_returnType == 79))
               || !isFunc && (this.arrayDepth == 2 || this.valueClass == 96 || type == 64 && this.arrayDepth == 1 || this.specialArg)) {
            type += 32;
         } else if (this.valueClass == 32 && (!isFunc || isFunc && this.currentFunc.m_cArgMode == 2) && (this.arrayDepth == 0 && type != 64 || this.arrayDepth == 1)) {
            type -= 32;
         }
      }

      return type;
   }

   /**
    * Walks the operator registry in order and takes the first entry whose text matches here and
    * whose kind fits the mode: prefix entries in operand mode, the rest in operator mode. The
    * entry with code 16 matches the locale's separator text instead of its own symbols.
    */
   boolean matchBinding(short mode) {
      for(this.currentBinding = Operator.registry; this.currentBinding != null; this.currentBinding = this.currentBinding.next) {
         char[] text;
         if (this.currentBinding.code == 16) {
            text = this.separatorChars;
         } else {
            text = this.currentBinding.symbols;
         }

         boolean matched = true;

         for(int i = 0; i != text.length; ++i) {
            // Each symbol is compared after getSimpleChar maps it.
            if (this.charClass.getSimpleChar(text[i]) != this.lexer.charAt(i)) {
               matched = false;
               break;
            }
         }

         if (matched && (mode != 0 ? !this.currentBinding.prefix : this.currentBinding.prefix)) {
            this.lexer.skip(text.length);
            this.tokenType = 16388;
            return true;
         }
      }

      return false;
   }

   /**
    * Compares a registry name with the text from its second character on, the first having matched
    * in parseFunctionName. With '(' after the full name it sets currentFunc and type 66 for
    * visible functions or 65, skipping the name but not the '('. Without '(' and with no letter or
    * digit after it, function numbers 34 and 35 read as the booleans true and false.
    */
   boolean matchSignature(FormulaFunc func, ConstText name) {
      int i = 1;

      while(true) {
         short c = this.lexer.charAt(i);
         if (i == name.codes.length) {
            boolean alphanumeric = this.charClass.isAlphanumeric(c);

            // A name character after the full name makes a longer name (SUMIFS after SUMIF), which
            // another entry matches; a '(' must follow the full name for a call.
            if (this.lexer.isNameCharAt(i)) {
               return false;
            }

            if (this.lexer.charAt(i) == 40) {
               this.currentFunc = func;
               this.tokenType = (short)(func.m_bVisible ? 66 : 65);
               this.lexer.skip(i);
               return true;
            }

            if (!alphanumeric) {
               if (func.m_eFuncNum == 34) {
                  this.stringBuffer.setBool(true);
                  this.tokenType = 29;
                  this.lexer.skip(i);
                  return true;
               }

               if (func.m_eFuncNum == 35) {
                  this.stringBuffer.setBool(false);
                  this.tokenType = 29;
                  this.lexer.skip(i);
                  return true;
               }
            }

            return false;
         }

         if (name.codes[i] != c) {
            return false;
         }

         ++i;
      }
   }

   /**
    * Drops the known prefixes first: _xlfn.SINGLE marks the call for parseFunction, _xludf. sets
    * usesUdf for parseDefinedName. The search starts at the first registry name whose leading
    * character is not below the text's and tries only entries sharing that character, so it relies
    * on refsA being ordered by first character with funcsA parallel to it.
    */
   boolean parseFunctionName() {
      if (this.lexer.matchString("_xlfn.SINGLE")) {
         this.implicitIntersect = true;
         this.lexer.skipDelimiter();
      }

      this.lexer.matchString("_xlfn._xlws.");
      this.lexer.matchString("_xlfn.");
      if (this.lexer.matchString("_xludf.")) {
         this.usesUdf = true;
      }

      short first = this.lexer.peekChar();
      ConstText[] names = this.functionTable.refsA;
      FormulaFunc[] funcs = this.functionTable.funcsA;

      for(int i = 0; i < names.length; ++i) {
         if (first <= names[i].codes[0]) {
            while(i < names.length) {
               if (first != names[i].codes[0]) {
                  return false;
               }

               if (this.matchSignature(funcs[i], names[i])) {
                  return true;
               }

               ++i;
            }

            return false;
         }
      }

      return false;
   }

   /**
    * Returns the first of the book's names that the buffer starts with and that ends at the
    * buffer's end or a ':'; otherwise the position goes back and the next name is tried. With
    * names Sheet1 and Sheet10, the text Sheet10 first matches Sheet1, is refused because '0'
    * follows, then matches Sheet10.
    */
   private ExternName findRangeMatch(ExternalBook externalBook, CharBuffer buffer) {
      for(int i = 0; i < externalBook.getNameCount(); ++i) {
         ExternName name = externalBook.getNameAt(i);
         int saved = buffer.position;
         if (name != null && buffer.matchString(name.name)) {
            switch(buffer.readNext()) {
            case 0:
            case ':':
               return name;
            default:
               buffer.position = saved;
            }
         }
      }

      return null;
   }

   /**
    * Finds the entry for a bracketed book name: an entry of that name first; failing that the text
    * is read as a number, where 0 means this book's own entry and n the one-based group n. A
    * number with no group adds an external entry by name, and text that is not valid gives null.
    * Each borrowed buffer is released on every path.
    */
   private ExternalBook findSheetByName(String name) {
      ExternalBook found = this.context.findBookByName(name);
      if (found != null) {
         return found;
      } else {
         CharBuffer buffer = this.context.ctx.obtainString(name);
         if (!buffer.isValid()) {
            this.context.ctx.releaseBuffer(buffer);
            return null;
         } else if (buffer.intValue == 0) {
            ExternalBook created = this.context.findOrAddExternal(this.book, false, null, this.book);
            this.context.ctx.releaseBuffer(buffer);
            return created;
         } else {
            ExternalBook group = this.context.getGroupOneBased(buffer.intValue);
            if (group != null) {
               this.context.ctx.releaseBuffer(buffer);
               return group;
            } else {
               this.context.ctx.releaseBuffer(buffer);
               return this.context.findOrAddExternal(null, false, name, this.book);
            }
         }
      }
   }

   /**
    * Returns the external entry that stands for a workbook, creating it when needed; flushIfNeeded
    * runs after an entry is made or filled.
    */
   private ExternalBook findTableSheet(Workbook workbook) {
      ExternalBook externalBook = this.context.findExternal(workbook);
      if (externalBook == null || externalBook.getNameCount() == 0) {
         externalBook = this.context.findOrAddExternal(workbook, false, null, this.book);

         // A new entry, or one made without names (a headless book's entry is not refreshed), gets
         // the name of every sheet in the workbook.
         for(int i = 0; i < workbook.getSheetCount(); ++i) {
            externalBook.findOrAddName(workbook.getSheet(i).getName());
         }

         this.context.flushIfNeeded();
      }

      return externalBook;
   }

   /**
    * Reads the text before '!' into an external entry and sets refIndex1 and refIndex2. A
    * bracketed book is looked up as an open workbook, then by name; text with no '[' uses this
    * book's entry. A sheet name or Sheet:Sheet range then picks the indices; a bracket with no
    * sheet after it gives -1 and -1, a sheet found among the open sheets -2 and -2. Null means the
    * prefix is not recognised.
    */
   private ExternalBook parseSheetPrefix(CharBuffer buffer) {
      ExternalBook externalBook = null;
      int start = buffer.position;
      int openBracket = buffer.indexOfChar((short)91);
      boolean bookOnly = false;
      if (openBracket >= 0) {
         buffer.substring(0, openBracket);
         int closeBracket = buffer.indexOfChar((short)93);
         if (closeBracket < 0) {
            return null;
         }

         int nameStart = openBracket + 1;
         String bookName = buffer.substring(nameStart, closeBracket - nameStart);
         Workbook workbook = this.context.sheets.find(bookName);
         ExternalBook link = this.context.findBookByName(bookName);
         // A link that the book holds names another book of the same name, not this one.
         if (workbook == this.book && link != null && link.getSheet() == null) {
            workbook = null;
         }

         if (workbook != null) {
            externalBook = this.findTableSheet(workbook);
         }

         if (externalBook == null) {
            externalBook = this.findSheetByName(bookName);
            if (externalBook == null) {
               return null;
            }

            // A book known only by name must start the text: "[Book]" alone is taken, a book name
            // after other text is not.
            if (openBracket != start) {
               return null;
            }

            bookOnly = true;
         }

         buffer.position = closeBracket + 1;
      } else {
         externalBook = this.findTableSheet(this.book);
      }

      ExternName first = this.findRangeMatch(externalBook, buffer);
      if (first == null) {
         if (bookOnly) {
            this.refIndex1 = this.refIndex2 = -1;
            return externalBook;
         } else {
            Workbook workbook;
            if (buffer.position == start && (workbook = this.context.sheets.findSheet(buffer)) != null) {
               this.refIndex1 = this.refIndex2 = -2;
               externalBook = this.findTableSheet(workbook);
               return externalBook;
            } else {
               return null;
            }
         }
      } else {
         ExternName last = first;
         if (!buffer.isAtEnd()) {
            if (buffer.peekChar() != 58) {
               throw new AssertionError();
            }

            buffer.advance();
            last = this.findRangeMatch(externalBook, buffer);
            if (last == null) {
               return null;
            }
         }

         externalBook.names.resetAll();
         this.refIndex1 = first.getLegacyNewIndex();
         this.refIndex2 = last.getLegacyNewIndex();
         // The indices are kept ascending: 5 and 2 from a range written in reverse become 2 and 5.
         if (this.refIndex1 > this.refIndex2) {
            int swap = this.refIndex1;
            this.refIndex1 = this.refIndex2;
            this.refIndex2 = swap;
         }

         return externalBook;
      }
   }

   /**
    * Reads a cell or area and sets type 68 for a single cell or 69 when a second part was parsed,
    * or 90 and 91 with a sheet. Unless absoluteRefs, each relative part becomes an offset: B3
    * written in D10 stores row (2 - 9) & 1048575 = 1048569 and column (1 - 3) & 16383 = 16382.
    * useExtendedRefs picks the range parser that takes limits and the formula's position.
    */
   boolean parseCellRef(boolean withSheet) {
      if (this.useExtendedRefs) {
         if (this.refFlags.parseRangeWithLimits(this.lexer, this.cellRef, true, this.row, this.col)) {
            // In arrayFunc mode a reference without a sheet is tied to the formula's sheet and
            // typed as one with a sheet.
            if (!withSheet && this.arrayFunc && this.sheetRef != null) {
               int sheetNumber = this.sheetRef.getSheetNumber();
               this.refResult = this.context.fetchRef(this.findTableSheet(this.book), sheetNumber, sheetNumber);
               withSheet = true;
            }

            this.tokenType = (short)(withSheet ? 90 : 68);
            if (!this.absoluteRefs) {
               if (this.refFlags.isFirstRowBounded()) {
                  this.cellRef.setFirstRow(this.cellRef.getFirstRow() - this.getRow() & 1048575);
               }

               if (this.refFlags.isFirstColumnBounded()) {
                  this.cellRef.setFirstCol(this.cellRef.getFirstCol() - this.getCol() & 16383);
               }
            }

            if (this.refFlags.isParsed()) {
               this.tokenType = (short)(withSheet ? 91 : 69);
               if (!this.absoluteRefs) {
                  if (this.refFlags.isLastRowBounded()) {
                     this.cellRef.setLastRow(this.cellRef.getLastRow() - this.getRow() & 1048575);
                  }

                  if (this.refFlags.isLastColumnBounded()) {
                     this.cellRef.setLastCol(this.cellRef.getLastCol() - this.getCol() & 16383);
                  }
               }
            }

            return true;
         } else {
            return false;
         }
      } else if (this.refFlags.parseAndLink(this.lexer, this.cellRef, true)) {
         if (!withSheet && this.arrayFunc && this.sheetRef != null) {
            int sheetNumber = this.sheetRef.getSheetNumber();
            this.refResult = this.context.fetchRef(this.findTableSheet(this.book), sheetNumber, sheetNumber);
            withSheet = true;
         }

         this.tokenType = (short)(withSheet ? 90 : 68);
         if (!this.absoluteRefs) {
            if (this.refFlags.isFirstRowBounded()) {
               this.cellRef.setFirstRow(this.cellRef.getFirstRow() - this.getRow() & 1048575);
            }

            if (this.refFlags.isFirstColumnBounded()) {
               this.cellRef.setFirstCol(this.cellRef.getFirstCol() - this.getCol() & 16383);
            }
         }

         if (this.refFlags.isParsed()) {
            this.tokenType = (short)(withSheet ? 91 : 69);
            if (!this.absoluteRefs) {
               if (this.refFlags.isLastRowBounded()) {
                  this.cellRef.setLastRow(this.cellRef.getLastRow() - this.getRow() & 1048575);
               }

               if (this.refFlags.isLastColumnBounded()) {
                  this.cellRef.setLastCol(this.cellRef.getLastCol() - this.getCol() & 16383);
               }
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Reads a sheet prefix, quoted or not, up to '!' and the item after it. Inside quotes a doubled
    * quote is one quote, so 'It''s'!A1 gives the prefix It's; a closing quote must be followed by
    * '!'. After the prefix comes a cell reference, a defined name or an error literal (type 60).
    * The position is restored when nothing is found.
    */
   boolean parseQuotedName() {
      boolean found = false;
      int start = this.lexer.position;
      boolean quoted = this.lexer.matchChar((short)39);
      this.nameBuffer.clear();

      while(true) {
         short c = this.lexer.readChar();
         if (quoted && c == 39) {
            c = this.lexer.readChar();
            if (c == 39) {
               this.nameBuffer.append('\'');
               continue;
            }

            if (c != 33) {
               break;
            }

            quoted = false;
         }

         if (!quoted && c == 33) {
            CharBuffer buffer = this.context.ctx.obtainFromBuffer(this.nameBuffer);
            ExternalBook externalBook = this.parseSheetPrefix(buffer);
            if (externalBook == null) {
               int openBracket = buffer.indexOfChar((short)91);
               int closeBracket = buffer.indexOfChar((short)93);
               // A '[' with no ']' yet means the '!' belongs to the book name, so it is kept and
               // reading goes on.
               if (openBracket >= 0 && closeBracket < 0) {
                  this.context.ctx.releaseBuffer(buffer);
                  this.nameBuffer.append(this.lexer.takeChar(-1));
                  continue;
               }
            }

            this.context.ctx.releaseBuffer(buffer);
            if (externalBook != null) {
               // refResult is set here for whichever item follows the prefix.
               this.refResult = this.context.fetchRef(externalBook, this.refIndex1, this.refIndex2);
               found = this.parseCellRef(true) || this.parseDefinedName(externalBook.sheet, this.refResult.book);
               if (!found && (found = this.stringBuffer.matchError(this.lexer))) {
                  this.tokenType = 60;
               }
            }
         } else if (c != 0) {
            this.nameBuffer.append(this.lexer.takeChar(-1));
            continue;
         }
         break;
      }

      if (!found) {
         this.lexer.position = start;
      }

      return found;
   }

   /**
    * Records an external name with the sheet's number, or -1 for a book-level name, and marks the
    * token as a name (89).
    */
   private void setNameRef(String name, ExternalBook externalBook, SheetImpl sheet) {
      int sheetNumber = sheet != null ? sheet.getSheetNumber() : -1;
      this.namedArea = externalBook.getOrAddRef(this.context.ctx, name, sheetNumber);
      this.tokenType = 89;
   }

   /**
    * Reads a name and resolves it in the workbook, an external book or the add-in book. A name
    * starts with a letter, '_' or '\' and goes on with letters, digits, '_', '.', '\', '?' or
    * ideographs, up to 255 characters: Tax.Rate+1 gives the 8 characters Tax.Rate. When a resolved
    * name is followed by '(', the name token is emitted here and tokenType becomes 34, so
    * parsePrimary goes on to parseFunction.
    */
   boolean parseDefinedName(Workbook workbook, ExternalBook externalBook) {
      boolean found = false;
      int length = 0;
      short first = this.lexer.peekChar();
      if (first == 95 || first == 92 || this.charClass.isAlphabetic(first)) {
         short c;
         do {
            c = this.lexer.charAt(++length);
         } while ((this.charClass.isAlphanumeric(c) || c == 95 || c == 46 || c == 92 || c == 63 || this.charClass.isIdeographic(c)) && length < 255);
      }

      if (length != 0) {
         String name = new String(this.lexer.chars, this.lexer.position, length);
         SheetImpl sheet = this.sheetRef;
         // With sameSheetFlag a name with no prefix is looked up as scoped to the formula's sheet.
         if (externalBook == null && this.sameSheetFlag) {
            int sheetNumber = this.sheetRef.getSheetNumber();
            this.refIndex2 = sheetNumber;
            this.refIndex1 = sheetNumber;
            this.refResult = this.context.findRef(workbook, sheetNumber, sheetNumber, this.book);
            externalBook = this.refResult.book;
         }

         if (externalBook != null) {
            // Under an external prefix a name is sheet-scoped only when the prefix names one
            // sheet; otherwise the workbook scope is searched.
            if (this.refIndex1 >= 0 && this.refIndex1 == this.refIndex2 && externalBook.sheet != null) {
               sheet = externalBook.sheet.getSheetAt(this.refIndex1);
            } else {
               sheet = null;
            }
         }

         if (workbook == null) {
            // A null workbook is accepted only with singleRefFlag; the name is recorded on the
            // external entry without a lookup.
            if (!this.singleRefFlag) {
               throw new AssertionError();
            }

            this.setNameRef(name, externalBook, sheet);
            this.lexer.skip(length);
            this.lexer.skipSpaces();
            this.namedRef = null;
            found = true;
            if (this.lexer.peekChar() == 40) {
               this.currentFunc = FormulaFunc.m_funcs[255];
               this.tokenType = 57;
               this.namedRef = null;
               this.emitCellRef(true);
               this.tokenType = 34;
            }
         } else {
            this.namedRef = workbook.findRef(name, sheet);
            // With singleRefFlag an unknown name is created in the workbook and looked up again.
            // If creation fails, namedRef stays null. A call of an add-in function makes no name:
            // it names the function in the add-in book, below.
            if (this.namedRef == null && this.singleRefFlag && !(this.lexer.charAt(length) == 40
                  && FormulaFunc.getAddin(this.functionTable, name, this.context.ctx) != null)) {
               try {
                  if (this.refResult != null && (this.refResult.firstIndex != -2 || this.refResult.lastIndex != -2)) {
                     workbook.setRangeValue(sheet, null, 0, 0, name, null, workbook.getContext().configFor(536870912));
                  } else {
                     workbook.setRangeValue(null, null, 0, 0, name, null, workbook.getContext().configFor(536870912));
                  }

                  this.namedRef = workbook.findRef(name, sheet);
               } catch (XlsException ignored) {
               }
            }

            if (this.namedRef != null) {
               this.lexer.skip(length);
               // A name of another book is kept as an external name of type 89 and namedRef is
               // cleared; a name of this book keeps namedRef. Names without a prefix get type 67.
               if (externalBook != null) {
                  DefinedName definedName = this.namedRef;
                  if (externalBook.sheet == this.book) {
                     this.namedArea = null;
                  } else {
                     this.namedArea = externalBook.getOrAddRef(workbook.getContext(), name, sheet != null ? sheet.getSheetNumber() : -1);
                     this.namedRef = null;
                  }

                  // A name with no formula under a sheet prefix is referenced through the
                  // book-level entry instead.
                  if (definedName.formula == null && this.refResult != null && (this.refResult.firstIndex != -2 || this.refResult.lastIndex != -2)) {
                     this.refResult = this.context.findRef(externalBook.sheet, -2, -2, this.book);
                  }

                  this.tokenType = 89;
               } else {
                  this.tokenType = 67;
               }

               found = true;
               // After an _xludf. name, a ')' right after it is consumed now and the nesting level
               // flagged; the flag makes later ')' tokens at this level be reported without being
               // consumed and lets the end of text close the call.
               if (this.lexer.peekChar() == 41 && this.usesUdf) {
                  this.usesUdf = false;
                  if (this.argNesting >= this.udfArgFlags.length) {
                     boolean[] grown = new boolean[this.udfArgFlags.length + 256];
                     System.arraycopy(this.udfArgFlags, 0, grown, 0, this.udfArgFlags.length);
                     this.udfArgFlags = grown;
                  }

                  this.udfArgFlags[this.argNesting] = true;
                  this.lexer.advance();
               }

               if (this.lexer.peekChar() == 40) {
                  if (externalBook != null) {
                     this.currentFunc = FormulaFunc.m_funcs[255];
                     this.emitCellRef(true);
                  } else {
                     // Without a prefix, '(' after a known name is looked up as an add-in
                     // function; an add-in gets a name in the add-in book, the external entry with
                     // an empty name, and any other name is called through function 255.
                     this.currentFunc = FormulaFunc.getAddin(this.functionTable, name, this.context.ctx);
                     if (this.currentFunc == null) {
                        this.currentFunc = FormulaFunc.m_funcs[255];
                        this.emitCellRef(false);
                     } else {
                        this.tokenType = 57;
                        ExternalBook addinBook = this.context.findOrAddExternal(null, true, "", this.book);
                        this.refResult = this.context.fetchRef(addinBook, -2, -2);
                        this.namedArea = this.refResult.book.getOrAddRef(workbook.getContext(), name, -1);
                        this.namedRef = null;
                        this.emitCellRef(true);
                     }
                  }

                  this.tokenType = 34;
               }
            } else if (externalBook == null) {
               this.lexer.skip(length);
               this.lexer.skipSpaces();
               if (this.lexer.peekChar() == 40) {
                  this.currentFunc = FormulaFunc.getAddin(this.functionTable, name, this.context.ctx);
                  if (this.currentFunc != null) {
                     this.tokenType = 57;
                     ExternalBook addinBook = this.context.findOrAddExternal(null, true, "", this.book);
                     this.refResult = this.context.fetchRef(addinBook, -2, -2);
                     this.namedArea = this.refResult.book.getOrAddRef(workbook.getContext(), name, -1);
                     this.namedRef = null;
                     this.emitCellRef(true);
                     found = true;
                     this.tokenType = 34;
                  }
               }
            }
         }
      }

      return found;
   }

   /**
    * Reads a table reference in two forms: a bare '[spec]' written inside a table's cells, which
    * means that table, or a table name with an optional [spec]. The spec text up to its matching
    * ']' goes to parseSpec, whose bounds fill cellRef; the token becomes 6424 with refResult on
    * the table's sheet. The position is restored when nothing is read.
    */
   boolean parseTableRef(Workbook workbook, ExternalBook externalBook) {
      boolean found = false;
      int state = 1;
      int start = this.lexer.position;
      int length = 0;
      int specLength = 0;
      boolean bare = false;
      SpreadsheetTable table = null;
      short first = this.lexer.peekChar();
      if (first == 91) {
         // A '[' outside every table is not read as a table reference.
         if (this.nameTable.containsCell(this.sheetRef, this.row, this.col)) {
            table = this.nameTable.findTable(this.sheetRef, this.row, this.col);
            this.lexer.advance();
            specLength = this.findMatchingBracket(this.lexer.position, this.lexer.position) - this.lexer.position;
         }
      } else {
         if (first == 95 || first == 92 || this.charClass.isAlphabetic(first)) {
            short c;
            do {
               c = this.lexer.charAt(++length);
            } while ((this.charClass.isAlphanumeric(c) || c == 95 || c == 46 || c == 92 || c == 63 || this.charClass.isIdeographic(c)) && length < 255);
         }

         if (length != 0) {
            String name = new String(this.lexer.chars, this.lexer.position, length);
            SheetImpl sheet = this.sheetRef;
            // Table names are looked up only when a workbook is given.
            if (workbook != null) {
               table = this.nameTable.getTable(name);
               if (table != null) {
                  this.lexer.skip(length);
                  found = true;
                  int end = this.lexer.position;
                  this.lexer.skipBlanks();
                  if (this.lexer.readChar() == 91) {
                     specLength = this.findMatchingBracket(this.lexer.position, this.lexer.position) - this.lexer.position;
                  } else {
                     // The name alone is the table's data, as an empty spec gives it.
                     bare = true;
                     this.lexer.position = end;
                  }
               }
            }
         }
      }

      // Nothing is read unless a table was found and the spec length is not negative.
      if (specLength >= 0 && table != null) {
         SheetImpl tableSheet = table.getSheet();
         String spec = new String(this.lexer.chars, this.lexer.position, specLength);
         CharBuffer buffer = this.context.ctx.obtainString(spec);
         Bounds range = this.nameTable.parseSpec(table, buffer, this.row, this.col);
         if (range == null) {
            // A column the table does not have is the error #REF!.
            this.stringBuffer.type = TokenValue.ERROR;
            this.stringBuffer.errorCode = 4;
            this.tokenType = 28;
            this.lexer.skip(specLength + 1);
            return true;
         }
         this.cellRef.setBounds(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
         found = true;
         int sheetNumber = tableSheet.getSheetNumber();
         this.refResult = this.context.fetchRef(this.findTableSheet(this.book), sheetNumber, sheetNumber);
         int kind = 1;
         this.tokenType = 6424;
         // Skips the spec and its closing ']'; with a spec of "[A]", specLength is 3 and 4
         // characters are skipped. A bare name has neither.
         this.lexer.skip(bare ? 0 : specLength + 1);
      }

      if (!found) {
         this.lexer.position = start;
      }

      return found;
   }

   /**
    * Finds the ']' that closes a bracket already open. It takes the first '[' from openFrom and
    * the first ']' from closeFrom; if the '[' comes first it is nested, so the search runs again
    * past both. For the spec [#Data],[Col]] read after the table's '[', the pairs of [#Data] and
    * [Col] are passed over and the last ']' is returned. The lexer position is restored.
    */
   int findMatchingBracket(int openFrom, int closeFrom) {
      int saved = this.lexer.position;
      this.lexer.position = openFrom;
      int open = this.lexer.indexOfChar((short)91);
      int nextOpen = open + 1;
      this.lexer.position = closeFrom;
      int close = this.lexer.indexOfChar((short)93);
      int nextClose = close + 1;
      if (open > 0 && open < close) {
         close = this.findMatchingBracket(nextOpen, nextClose);
      }

      this.lexer.position = saved;
      return close;
   }
}
