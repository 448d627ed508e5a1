/*
 * Converts formulas between token bytes and the emitter's ArrayFormula objects, and keeps the
 * tables of external books, sheet ranges and add-in names that those tokens index. parseFormula
 * walks the token bytes with the inherited stream cursor (pos, data, the first and last row and
 * column fields), hands each token to the FormulaBuilder, and reads array constants stored from
 * formulaLength onward. writeFormula goes the other way into data and appends the parent stream's
 * bytes after the tokens. While a workbook is read, addExternBook must precede addAddinFunction
 * and addName, because they read currentExternBook, externBookRef and externBooks. compact
 * renumbers books, names and ranges before writeExternSheets emits them, and readAddinRef with the
 * link methods handles external reference records.
 */
package com.selnotia.formula;

import com.selnotia.spreadsheet.Bounds;
import com.selnotia.spreadsheet.CellRange2;
import com.selnotia.spreadsheet.DefinedName;
import com.selnotia.spreadsheet.DrawObject;
import com.selnotia.spreadsheet.SheetImpl;
import com.selnotia.spreadsheet.SheetParser;
import com.selnotia.spreadsheet.SheetRef;
import com.selnotia.spreadsheet.SheetWriter;
import com.selnotia.spreadsheet.SpreadsheetTable;
import com.selnotia.spreadsheet.StructuredRefResolver;
import com.selnotia.spreadsheet.TextHolder;
import com.selnotia.ss.Workbook;
import com.selnotia.style.RichString;
import com.selnotia.util.CellGrid;
import com.selnotia.util.CellValue;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.IndexArray;
import com.selnotia.util.Mutable;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.XlsException;

import java.io.File;
import java.io.IOException;


/**
 Parses and generates formulas in the workbook.
*/
public class FormulaCodec extends BiffStream {
  /** Scratch value for constants read from formula tokens */
  CellValue cellValue;
  /** Buffer for the formulas read by readFormulas */
  byte[] buffer;

  /** Number of names kept by the name resolver after compacting */
  int externNameCount;

  /** The next legacy index when renumbering external books and names */
  /*package*/ int externIndex;

  /** End of the token data of the currently parsed formula */
  /*package*/ int formulaLength;

  /** The external book added last */
  /*package*/ ExternalBook currentExternBook;

  /** The sheet range resolved from the last area token */
  /*package*/ CommentShape lastRef;

  /** The sheet ranges of the workbook by their record index */
  /*package*/ IndexArray externNames;

  /** The area of the last area token */
  /*package*/ TextHolder currentArea;

  /** The formulas read by readFormulas */
  public ArrayFormula[] formulas;

  /** The emitter to produce an ArrayFormula from tokens */
  FormulaBuilder emitter;

  /**
   * Shared engine holding the groups of external books, the sheet ranges (refs), the name resolver
   * and the extras list; every lookup and renumbering in this class goes through it.
   */
  RecalcEngine context;

  /**
   * Registry that FormulaFunc consults for add-in functions by name, obtained once in the
   * constructor for the engine's context.
   */
  FuncRegistry addinManager;

  /** End of the data available for the current formula */
  int formulaLimit;

  /** The length of the written formula data */
  int recordSize;

  /**
   * Offset just past the last array constant read by parseFormula, or formulaLength when the
   * formula has none; it keeps its previous value when parsing fails.
   */
  int parsedEnd;

  /**
   * Area entries looked up by getArea with a 1-based index, so index 1 reads element 0.
   */
  IndexArray areaRefs;

  /** The external books of the workbook */
  IndexArray externBooks;

  /** The registered book matching the book added last */
  ExternalBook externBookRef;

  /** Token written in place of a formula part that cannot be written */
  FormulaToken emptyPtg;

  /**
   * Static error value held by emptyPtg; each construction assigns a new instance here, and the
   * new codec's emptyPtg wraps it.
   */
  static CellValue sharedValue;

  /**
   * Copying is not supported; both copy hooks throw.
   */
  @Override
  public Mutable newInstance(CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void copy(Const source, CopyInfo copyinfo) {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns 0; parseFormula and parseSharedFormula pass it as the trailing argument of their
   * emitter calls.
   */
  public final int zero() {
    return 0;
  }

  /**
   * index must lie within the array filled by readFormulas; formulas stays null until readFormulas
   * reads a positive count.
   */
  public DrawObject resolveFormula(int index, int flags)
  {
    // Bit 0x8000 of flags returns the emitter's transformed copy instead of the stored formula.
    ArrayFormula formula = this.formulas[index];
    if ((flags & 0x8000) != 0)
      formula = this.emitter.transform(formula);
    return formula;
  }

  /**
   * Exposes the inherited data buffer, which after writeFormula holds recordSize bytes of output
   * and during parseFormula is the caller's token array itself.
   */
  public byte[] getBuffer() { return this.data; }

  public int getFormulaLength() {
    return this.formulaLength;
  }

  public int getRecordSize() {
    return this.recordSize;
  }

  /**
   * Returns 0 when every token is written as is, 1 when a token matched mask by its length
   * bits, and 2 when a token also matched by its offset bits and writing restarted from an error
   * token. formulaLength is the size of the token data alone, while recordSize also counts the
   * parent's data appended after it.
   */
  public int writeFormula(DrawObject formula, int rowOffset, int colOffset, int flags, int mask) {
    int result = 0;
    // Stored on the inherited stream so each token's write method can read the offsets and flags
    // while it serializes itself.
    this.rowOffset = rowOffset;
    this.colOffset = colOffset;
    this.flags = flags;
    // Allocated once at 1024 bytes and reused by later calls; ensureCapacity grows it when a token
    // needs more room.
    if (this.data == null) {
      this.data = new byte[1024];
    }
    // Rewinding the parent discards data left from the previous formula, since what tokens write
    // into it during this call is appended after the token data.
    if (this.parent != null) {
      this.parent.pos = 0;
    }
    ArrayFormula arrayFormula = (ArrayFormula)formula;
    this.pos = 0;
    // Tokens are written only for version code 3 or when the formula reports plain functions;
    // otherwise one fixed short replaces the whole formula, both lengths become 2 and the result
    // is 1.
    int writeTokens = (version.code == 3) || (arrayFormula.isPlainFunctions()) ? 1 : 0;
    if (writeTokens == 0) {
      // the formula is written as a #N/A error value
      this.pos = 0;
      ensureCapacity(256);
      writeShort(10780);
      this.recordSize = (this.formulaLength = this.pos);
      return 1;
    }
    // A formula with flag 1 starts with a fixed int value ahead of its first token.
    if (arrayFormula.hasFlag1()) {
      writeInt(281);
    }
    // head must not be null, since the do-while reads it before any test.
    FormulaToken token = arrayFormula.head;
    do
    {
      // The offset bits are checked only after the length bits match. For example with mask 4, a
      // token whose length has bit 4 but whose offset lacks it gives 1 and is written as is; if
      // both have it, the output and parent are rewound and emptyPtg is written from offset 0,
      // giving 2.
      if ((mask & token.getLength()) != 0) {
        if ((mask & token.getOffset()) != 0) {
          token = this.emptyPtg;
          this.pos = 0;
          if (this.parent != null) {
            this.parent.pos = 0;
          }
          result = 2;
        }
        else {
          result = 1;
        }
      }
      ensureCapacity(256);
      token.write(this);
      removeMark(token.next);
      // Each level of precedence appends one byte 21 after the token, so precedence 2 writes two
      // such bytes.
      int precedence = token.getPrecedence();
      while (precedence > 0) {
        writeByte(21);
        precedence--;
      }
      token = token.next;
    }while (token != null);
    // Both lengths equal the token bytes here; only recordSize grows with the parent data below.
    this.recordSize = (this.formulaLength = this.pos);
    // The parent's data goes after the token data. With version code 3 it gets a 4-byte length
    // prefix, counted in recordSize by parentLength += 4, and the parser skips the same 4 bytes before
    // reading the first array.
    if ((this.parent != null) && (this.parent.pos > 0)) {
      int parentLength = this.parent.pos;
      ensureCapacity(parentLength);
      if (version.code == 3) {
        writeInt(parentLength);
        writeBytes(this.parent.data, parentLength);
        parentLength += 4;
      }
      else {
        writeBytes(this.parent.data, parentLength);
      }
      this.recordSize += parentLength;
    }
    return result;
  }

  /**
   * index counts names of the book added last by addExternBook; currentExternBook is null before
   * its first call.
   */
  public ExternName getExternName(int index) {
    return this.currentExternBook.getNameAt(index);
  }

  /**
   * Adds a name of the book added last by addExternBook, so that call must come first. The ref is
   * appended to the local book, and its new index is its slot in the shared group book found or
   * added by findOrAddSlot.
   */
  public void addAddinFunction(String name, boolean addinLoaded, int legacyIndex) {
    AddinFunctionRef addinRef = new AddinFunctionRef(this.context);
    addinRef.isAddinLoaded = addinLoaded;
    String addinName;
    // Only an add-in book looks the name up in the add-in registry; the function found, possibly
    // null, is kept on the ref.
    if (this.currentExternBook.marked) {
      FormulaFunc addin = FormulaFunc.findAddin(this.addinManager, name, this.context.ctx);
      addinRef.addin = addin;
      if (addin != null) {
        addinName = name;
      }
      else {
        addinName = name;
      }
    }
    else {
      addinName = name;
    }
    addinRef.addinName = addinName;
    addinRef.legacyIndex = legacyIndex;
    this.currentExternBook.refs.add(addinRef);
    addinRef.setLegacyNewIndex(this.externBookRef.refs.findOrAddSlot(addinRef));
  }

  /**
   * Builds the sheet range stored at record index index; count only sizes the table beforehand.
   */
  public void addName(int count, int index, int bookIndex, int firstSheet, int lastSheet)
  {
    if (this.externNames == null) {
      this.externNames = new IndexArray(CommentShape.class);
    }
    // bookIndex indexes externBooks in the order addExternBook added them. Non-negative name
    // indices are replaced by their new index, and negative ones are kept.
    this.externNames.ensureCapacity(count);
    ExternalBook book = (ExternalBook)this.externBooks.get(bookIndex);
    // A book with no names keeps the sheet indices as read.
    if (book.names.size() > 0) {
      if (firstSheet >= 0) {
        firstSheet = book.getNameAt(firstSheet).getLegacyNewIndex();
      }
      if (lastSheet >= 0)
        lastSheet = book.getNameAt(lastSheet).getLegacyNewIndex();
    }
    CommentShape ref = new CommentShape(book, firstSheet, lastSheet);
    this.externNames.setElement(index, ref);
    // The range's new index is that of the engine's shared range for the same group and sheets.
    ref.setLegacyNewIndex(this.context.fetchRef(this.context.getGroup(book.getLegacyNewIndex()), firstSheet, lastSheet).getLegacyNewIndex());
  }

  /**
   * Returns a name reference to an add-in function when the defined name matches one, or null so
   * the caller builds an ordinary name token.
   */
  private FormulaToken parseAddinPtg(DefinedName definedName) {
    String name = definedName.getName();
    // A name that refers to a formula of its own is a name of the book, even where an add-in
    // function has the same name (BASE); an add-in function's name refers to nothing.
    if (name == null || definedName.getFormula() != null) return null;
    // The prefixes are cut by their lengths, 12 and then 6 characters, so "_xlfn._xlws.SORT"
    // becomes "SORT" and "_xlfn.FOO" becomes "FOO".
    if (name.indexOf("_xlfn._xlws.") != -1) {
      name = name.substring(12);
    }
    if (name.indexOf("_xlfn.") != -1) {
      name = name.substring(6);
    }
    if (FormulaFunc.getAddin(this.addinManager, name, this.context.ctx) != null) {
      // The add-in belongs to an external group found or added with a null sheet and an empty
      // path, referred to with sheet indices -2 to -2.
      CommentShape ref = this.context.fetchRef(this.context.findOrAddExternal(null, true, "", this.sheet), -2, -2);
      AddinFunctionRef addinRef = ref.book.getOrAddRef(this.sheet.getContext(), name, -1);
      addinRef.isVisible = definedName.visible;
      definedName.isAddin = true;
      return new NameRefToken(ref.book, null, addinRef, (short)57, zero());
    }
    return null;
  }

  /**
   * The tokens span offset to offset+size, and array constants may follow up to offset+limit; the
   * array is used in place as the stream's data. Bit 0x4000 of flags marks a shared formula and
   * bit 0x2000 is handed to readRef for 3-D references. On any Throwable an error-value formula is
   * returned instead of throwing.
   */
  public DrawObject parseFormula(byte[] tokens, int offset, int size, int limit, SheetImpl sheet, int rowOffset, int colOffset, int flags) {
    RecalcEngine engine = this.context;
    FormulaBuilder emitter = this.emitter;
    this.data = tokens;
    this.pos = offset;
    this.formulaLength = (offset + size);
    this.formulaLimit = (offset + limit);
    this.rowOffset = rowOffset;
    this.colOffset = colOffset;
    this.flags = flags;
    // Array constants are stored after the token data in order, so each one begins where the
    // previous ended; arrayPos tracks that point.
    int arrayPos = this.formulaLength;
    int shared = (flags & 0x4000) != 0 ? 1 : 0;
    // Set by an attribute with bit 0x80 so that the next end-of-branch attribute is swallowed
    // instead of closing a branch.
    boolean skipBranchEnd = false;
    boolean xlsx = isXlsx();
    int sharedFirstRow = 0;
    int sharedFirstCol = 0;
    int sharedLastRow = 0;
    int sharedLastCol = 0;

    // A leading 1 marks a formula shared over a cell range.
    if (peekUnsignedByte(0) == 1)
    {
      skip(1);
      shared = 1;
      // readRef reads the range as an area and returns the bytes it used; the bounds are copied
      // out because later reference tokens overwrite firstRow and the other fields.
      skip(readRef(0, true, false));
      sharedFirstRow = this.firstRow;
      sharedFirstCol = this.firstCol;
      sharedLastRow = this.lastRow;
      sharedLastCol = this.lastCol;
    }
    // The emitter is restarted for every formula; begin is also called again to discard partial
    // output when an unknown token or an exception occurs.
    emitter.begin(shared != 0);
    // Reset so an area selected by a previous formula's token 26 is not carried over.
    this.currentArea = null;
    try {
      parse:
      while (this.pos < this.formulaLength) {
        // Each step switches on the opcode's value class from FormulaToken.valueClassOf, while
        // most emitter calls still receive the raw opcode.
        short opcode = readXfRef();
        short ptg = FormulaToken.valueClassOf(opcode);

        switch (ptg) {
        case 21:
          emitter.addParen();
          break;

        case 22:
          emitter.addSimple((short)22, zero(), 1);
          break;

        case 23:
          readString(cellValue.initText(16), false);
          emitter.addValue(cellValue, zero());
          break;

        // Reads a flag byte and a two-byte count; bits are tested in a fixed order, so 0x10 wins
        // over the others, and a value of 0 or bit 0x8 closes a branch.
        case 25: {
          int attribute = readUnsignedByte();
          int choiceCount = readUnsignedShort();

          if ((attribute & 0x10) != 0) {
            emitter.addSum(1, zero());
          } else if ((attribute == 0) || ((attribute & 0x8) != 0)) {
            if (skipBranchEnd) {
              skipBranchEnd = false;
            } else {
              emitter.endBranch();
            }
          } else if ((attribute & 0x1) != 0) {
            emitter.markVolatile();
          } else if ((attribute & 0x2) != 0) {
            emitter.beginIf();
          } else if ((attribute & 0x4) != 0) {
            emitter.beginChoose();
            // This skips the jump table of choiceCount + 1 two-byte entries. For example 3
            // choices skip 8 bytes.
            skip((choiceCount + 1) * 2);
          } else if ((attribute & 0x80) != 0) {
            skipBranchEnd = true;
          }
          break;
        }

        // Reads a short at offset 6 of the token as a 1-based area index, selects that area and
        // resolves it as a one-sheet range into lastRef, then skips the 10 token bytes.
        case 26: {
          int areaIndex = peekShort(6);
          currentArea = getArea(areaIndex);
          lastRef = resolveRefArea(areaIndex, areaIndex, areaIndex);
          skip(10);
          break;
        }

        // Clears the selected area and skips 4 bytes without emitting anything.
        case 27:
          currentArea = null;
          skip(4);
          break;

        case 28:
          cellValue.setFormatIndex(readUnsignedByte());
          emitter.addValue(cellValue, zero());
          break;

        case 29:
          cellValue.setBool(readUnsignedByte() != 0);
          emitter.addValue(cellValue, zero());
          break;

        case 30:
          cellValue.setIntNumber(readUnsignedShort());
          emitter.addValue(cellValue, zero());
          break;

        case 31:
          cellValue.setNumber(readDouble());
          emitter.addValue(cellValue, zero());
          break;

        // The header is 14 bytes for version code 3 and 7 otherwise; the values come from
        // arrayPos, not from the token stream.
        case 32: {
          if (version.code == 3) {
            skip(14);
          } else {
            skip(7);
          }

          CellGrid array = new CellGrid();

          // the first array's values follow the formula's token data
          if (arrayPos == this.formulaLength) {
            // Later arrays start at the end returned for the previous one, so this prefix is
            // stepped over at most once.
            if (version.code == 3) {
              arrayPos = arrayPos + 4;
            }
          }

          // readArrayValues restores pos afterwards, so the token stream continues right after the
          // header.
          arrayPos = readArrayValues(arrayPos, array);

          emitter.addArray(array, false, opcode, zero());
          break;
        }

        case 33:
          emitter.addFunction(readShort(), opcode, zero());
          break;

        // The argument count comes first and the function number second.
        case 34: {
          int argumentCount = readUnsignedByte();
          int functionIndex = readUnsignedShort();
          if (FormulaFunc.getFunc(functionIndex) == null) {
            // registers a placeholder for an unknown function
            new FormulaFunc("#FUNC!", true, functionIndex, 0, 30, (short) -1);
          }
          emitter.addFunctionVar(functionIndex, argumentCount, opcode, zero());
          break;
        }

        // The name index is 1-based, so a stored 1 reads defined name 0, and the token spans 4
        // bytes. Add-in names become a NameRefToken through parseAddinPtg and other names a
        // FuncToken.
        case 35: {
          FormulaToken token = null;
          int nameIndex = peekUnsignedShort(0) - 1;
          skip(4);
          DefinedName definedName = this.sheet.getNameEntry(nameIndex);
          token = parseAddinPtg(definedName);
          if (token == null) {
            token = new FuncToken(definedName, opcode, zero());
          }

          emitter.addToken(token, 1);
          break;
        }

        // readRef returns the number of bytes it consumed and fills firstRow, firstCol and their
        // relative flags.
        case 36:
          skip(readRef(0, false, ptg == 44));
          emitter.addRef(this.firstRow, this.firstCol, this.firstRowRelative, this.firstColRelative, opcode, zero());
          break;

        case 37:
          skip(readRef(0, true, ptg == 45));
          emitter.addArea(this.firstRow, this.firstCol, this.lastRow, this.lastCol, this.firstRowRelative, this.firstColRelative, this.lastRowRelative, this.lastColRelative, opcode, zero());
          break;

        // These classes give the emitter nothing; recordSize(ptg) gives their byte count and they
        // are skipped.
        case 38:
        case 39:
        case 40:
        case 41:
          skip(recordSize(ptg));
          break;

        // Skipped and replaced by error code 4; XLSX data is 2 bytes longer than recordSize
        // reports.
        case 42:
        case 43: {
          int dataSize = recordSize(ptg);
          if (xlsx) {
            dataSize += 2;
          }
          skip(dataSize);
          cellValue.setErrorCode((short)4);
          emitter.addValue(cellValue, zero());
          break;
        }

        // The opcode minus 8 is passed on, so this class reaches addRef in the form of a plain
        // reference.
        case 44: {
          short refOpcode = (short)(opcode - 8);
          skip(readRef(0, false, ptg == 44));
          emitter.addRef(this.firstRow, this.firstCol, this.firstRowRelative, this.firstColRelative, refOpcode, zero());
          break;
        }

        case 45: {
          short areaOpcode = (short)(opcode - 8);
          skip(readRef(0, true, ptg == 45));
          emitter.addArea(this.firstRow, this.firstCol, this.lastRow, this.lastCol, this.firstRowRelative, this.firstColRelative, this.lastRowRelative, this.lastColRelative, areaOpcode, zero());
          break;
        }

        case 46:
        case 47:
          skip(recordSize(ptg));
          break;

        // A signed range index, then a 1-based name index, 6 bytes in all; externNames must
        // already hold the entry from addName. For another book the name index is mapped through
        // that book's refs first, and the range through the engine's refs by its new index.
        case 57: {
          int refIndex = peekShort(0);
          int nameIndex = peekUnsignedShort(2) - 1;
          skip(6);
          CommentShape nameRef = (CommentShape)this.externNames.get(refIndex);
          if (nameRef.book.sheet != this.sheet) {
            nameIndex = nameRef.book.getRefAt(nameIndex).getLegacyNewIndex();
          }
          CommentShape bookRef = engine.getRef(nameRef.getLegacyNewIndex());
          DefinedName definedName = null;
          AddinFunctionRef addinRef = null;
          if (bookRef.book.sheet == this.sheet) {
            definedName = this.sheet.getNameEntry(nameIndex);
          } else {
            addinRef = bookRef.book.getRefAt(nameIndex);
          }
          emitter.addToken(new NameRefToken(bookRef, definedName, addinRef, opcode, zero()), 1);
          break;
        }

        // Classes 59 and 61 are areas. A missing externNames table or entry falls back to a range
        // of this workbook covering sheets 0 to 0.
        case 58:
        case 59:
        case 60:
        case 61: {
          boolean isArea = (ptg == 59) || (ptg == 61);
          int refIndex = peekShort(0);
          CommentShape ref;
          if (this.externNames != null) {
            ref = (CommentShape)this.externNames.get(refIndex);
            if (ref != null)
              ref = engine.getRef(ref.getLegacyNewIndex());
            else
              ref = engine.fetchRef(engine.findOrAddExternal(this.sheet, false, null, this.sheet), 0, 0);
          }
          else {
            ref = engine.fetchRef(engine.findOrAddExternal(this.sheet, false, null, this.sheet), 0, 0);
          }

          // readRef starts 2 bytes into the token, past the range index, and those 2 bytes are
          // added to what it consumed.
          skip(2 + readRef(2, isArea, (this.flags & 0x2000) == 0));
          if (isArea)
            emitter.addArea3d(ref, this.firstRow, this.firstCol, this.lastRow, this.lastCol, this.firstRowRelative, this.firstColRelative, this.lastRowRelative, this.lastColRelative, opcode, zero());
          else
            emitter.addRef3d(ref, this.firstRow, this.firstCol, this.firstRowRelative, this.firstColRelative, opcode, zero());
          break;
        }

        case 2176:
          emitter.addExtended(readInt(), zero());
          break;

        // Class 2464 takes no bytes and 2688 discards a two-byte value; neither emits anything.
        case 2464:
          break;

        case 2688:
          readUnsignedShort();
          break;

        // Reads a table reference through parseSharedFormula.
        case 6424:
          parseSharedFormula();
          break;

        default: {
          // Any other opcode is looked up by exact code in the linked list starting at
          // Operator.registry, one entry at a time.
          Operator tokenType = Operator.registry;
          while (tokenType != null && tokenType.code != opcode) {
            tokenType = tokenType.next;
          }
          if (tokenType == null) {
            // an unknown token ends the formula with an error value
            emitter.begin(shared != 0);
            cellValue.setErrorCode((short)8);
            emitter.addValue(cellValue, 0);
            break parse;
          }
          emitter.addOperator(tokenType, zero());
          break;
        }
        }

      }

      // Reached when the loop ends or an unknown token breaks out; getParsedEnd lets callers find
      // the end of the array data.
      this.parsedEnd = arrayPos;

      // Only the 0x4000 flag finishes the emitter. A leading shared-range byte sets shared but does not
      // trigger finish().
      if ((flags & 0x4000) != 0)
        emitter.finish();
      ArrayFormula formula = (ArrayFormula)emitter.build();

      // The formula is placed over the range read from its leading bytes; with only the 0x4000
      // flag these bounds stay 0.
      if (shared != 0) {
        formula.draw(engine, sharedFirstRow, sharedFirstCol, sharedLastRow, sharedLastCol);
      }

      if (formula.hasFlag1()) {
        engine.registerVolatile(this.sheet);
      }

      return formula;
    }
    catch (Throwable exception) {
      // Any failure, including the Error thrown by the array readers, discards partial output and
      // yields a formula holding error code 8.
      emitter.begin(false);
      cellValue.setErrorCode((short)8);
      emitter.addValue(cellValue, 0);
    }return emitter.build();
  }

  /**
   * Reads a table reference token: a two-byte range index, a type byte, an options byte, an int
   * table index and two two-byte column numbers. The low two bits of the type byte give the area
   * type and the rest the item type.
   */
  private void parseSharedFormula()
    throws Exception
  {
    int extBookidx = readUnsignedShort();
    int types = readUnsignedByte();
    int options = readUnsignedByte();
    int tableIndex = readInt();
    int firstColumn = readUnsignedShort();
    int lastColumn = readUnsignedShort();

    int areaType = types & 0x3;
    int itemType = types >> 2;
    int firstRowRel = (options & 0x1) != 0 ? 1 : 0;
    int firstColRel = (options & 0x2) != 0 ? 1 : 0;
    int flags        = options >> 2 & 0x3;
    int flags2       = (options & 0x10) != 0 ? 1 : 0;
    int l1      = (options & 0x20) != 0 ? 1 : 0;
    int rawFlags       = options & 0xE;
    // As the parser emits them: absolute, except the rows of a this-row reference.
    this.firstRowRelative = this.lastRowRelative = itemType == 0x10;
    this.firstColRelative = this.lastColRelative = false;

    computeRefBounds(tableIndex, areaType, itemType, firstColumn, lastColumn); // [firstRow, firstCol, lastRow, lastCol]

    // Precedence makes this (flags2 == 0 && l1 == 0 && areaType != 0) || tableIndex != -1, so any
    // table index other than -1 emits a reference, while -1 emits one only when option bits 0x10
    // and 0x20 are clear and the area type is nonzero; otherwise error code 4 is emitted.
    if (flags2 == 0 && l1 == 0 && areaType != 0 || tableIndex != -1) {
      CommentShape extRef;
      // The range index resolves as in the 3-D reference tokens, with the same fallback to this
      // workbook.
      if (externNames != null) {
        extRef = (CommentShape)this.externNames.get(extBookidx);
        if (extRef != null) {
          extRef = this.context.getRef(extRef.getLegacyNewIndex());
        }else{
          extRef = this.context.fetchRef(
            this.context.findOrAddExternal(this.sheet, false, null, this.sheet), 0, 0);
        }
      }else{
        extRef = this.context.fetchRef(
          this.context.findOrAddExternal(this.sheet, false, null, this.sheet), 0, 0);
      }

      boolean withSpecial = true;
      if (withSpecial)
      {
        // Emitted with code 59, the class parseFormula reads as a 3-D area, together with the
        // table description and the computed bounds.
        emitter.addTableRef(extRef, tableIndex, areaType, itemType, firstColumn, lastColumn, rawFlags, firstRow, firstCol, lastRow, lastCol, firstRowRelative, firstColRelative, lastRowRelative, lastColRelative, (short)59, zero());

      }else{

        emitter.addRef3d(extRef, firstRow, firstCol, firstRowRelative, firstColRelative, (short)58, zero());
      }

    }else{
      cellValue.setErrorCode((short)4);
      emitter.addValue(cellValue, 0);
    }

  }

  /**
   * This is left unchanged if no table matches tableIndex or the resolved range is empty, so the fields
   * keep the values of the last reference read.
   */
  private void computeRefBounds(int tableIndex, int areaType, int itemType, int firstColumn, int lastColumn) {
    // A new resolver is built for each call and cleared at the end.
    StructuredRefResolver resolver = new StructuredRefResolver(this.sheet);
    SpreadsheetTable table = resolver.findTableByIndex(tableIndex);
    if (table != null) {
      // Relative bounds are made relative by subtracting the offsets; parseSharedFormula marks
      // only the rows relative, and only for item type 0x10, so a bound at row 10 with rowOffset 4
      // is stored as 6.
      Bounds bounds = resolver.buildArea(table, areaType, itemType, this.rowOffset, firstColumn, lastColumn);
      if (!bounds.isEmpty()) {
        this.firstRow = bounds.getFirstRow();
        this.lastRow = bounds.getLastRow();
        this.firstCol = bounds.getFirstCol();
        this.lastCol = bounds.getLastCol();
        if (this.firstRowRelative)
          this.firstRow -= this.rowOffset;
        if (this.lastRowRelative)
          this.lastRow -= this.rowOffset;
        if (this.firstColRelative)
          this.firstCol -= this.colOffset;
        if (this.lastColRelative)
          this.lastCol -= this.colOffset;
      }
    }
    resolver.clear();
  }

  public int getParsedEnd() {
    return this.parsedEnd;
  }

  /**
   * Reads a count, then for each formula a token size and a total length followed by that many
   * bytes, and parses each with no sheet, offsets or flags. A count of 0 or less leaves formulas
   * and buffer unchanged.
   */
  public void readFormulas(SheetParser parser) throws Exception {
    int count = parser.readCount();
    if (count > 0) {
      // Reused for every formula and replaced only when one is longer, so a 500-byte formula grows
      // it from 384 to 500 bytes.
      this.buffer = new byte[384];
      this.formulas = new ArrayFormula[count];
      for (int j = 0; j < count; j++) {
        // size is the token size and limit is the full length including trailing array data. They
        // become size and limit for parseFormula.
        int size = parser.readLength();
        int limit = parser.readLength();
        if (limit > this.buffer.length) {
          this.buffer = new byte[limit];
        }
        parser.readBytes(this.buffer, 0, limit);
        this.formulas[j] = ((ArrayFormula)parseFormula(this.buffer, 0, size, limit, null, 0, 0, 0));
      }
    }
  }

  /**
   * Registers a book in reading order; its position in externBooks is the bookIndex later passed
   * to addName. The engine's groups deduplicate books through findOrAddSlot, so externBookRef may
   * be an earlier equal book rather than this one.
   */
  public void addExternBook(boolean currentbook, boolean addIn, String path, String[] sheetNames) {
    if (this.externBooks == null) {
      this.externBooks = new IndexArray(ExternalBook.class);
    }
    ExternalBook book = new ExternalBook(this.context);
    book.marked = addIn;
    book.setPath(path);
    // An add-in book gets no sheet; any other is this workbook or the loaded workbook whose path
    // matches.
    if (!addIn) {
      book.sheet = (currentbook ? this.sheet : this.context.sheets.find(path));
    }
    int nameCount = sheetNames == null ? 0 : sheetNames.length;
    // Names are numbered 0, 1, 2 in order; when the group already held an equal book they are
    // renumbered below to that book's indices, found by name.
    for (int j = 0; j < nameCount; j++) {
      ExternName externName = new ExternName(this.context, sheetNames[j]);
      book.names.add(externName);
      externName.setLegacyNewIndex(j);
    }
    int groupIndex = this.context.groups.findOrAddSlot(book);
    book.setLegacyNewIndex(groupIndex);
    this.externBookRef = this.context.getGroup(groupIndex);
    this.externBookRef.addSheet(this.sheet);
    if (this.externBookRef != book) {
      for (int k = 0; k < nameCount; k++) {
        ExternName externName = book.getNameAt(k);
        externName.setLegacyNewIndex(this.externBookRef.findName(externName.name));
      }
    }
    // The local book, not the shared one, is recorded and made current, so addAddinFunction and
    // getExternName see the names as read.
    this.externBooks.add(book);
    this.currentExternBook = book;
    this.context.markDirty();
  }

  /**
   * Renumbers external books, names and ranges. With a null sheet and not closing, each external
   * defined name first makes sure a range exists for every sheet, and those ranges are marked used
   * afterwards. Closing drops unused entries instead of renumbering.
   */
  public void compact(SheetImpl sheet, boolean isClosing) {
    RecalcEngine ce = this.context;
    boolean sheetFlagged = false;
    if (!isClosing && sheet == null)
    {
      int i = this.sheet.getDefinedNameCount();
      while (i-- > 0) {
        DefinedName definedName = this.sheet.getNameEntry(i);
        if (definedName.isExternal()) {
          sheetFlagged = true;
          for (int l = 0; l < this.sheet.getSheetCount(); l++) {
            ce.findRef(this.sheet, l, l, this.sheet);
          }
        }
      }
    }
    // The engine's tables are emptied before refreshDetail runs over the workbook.
    ce.ensureReady();
    ce.marked = false;
    ce.nameResolver.clear();
    ce.groups.reset();
    ce.markGroupSheet(this.sheet);
    ce.refs.reset();
    try
    {
      this.sheet.refreshDetail(true, true, sheet, isClosing, false, false, (short)1);
    }
    catch (InterruptedException exception)
    {
      // An interrupt restores the thread's flag and leaves compaction unfinished.
      Thread.currentThread().interrupt();
      return;
    }

    if (sheetFlagged) {
      for (int k = 0; k < this.sheet.getSheetCount(); k++) {
        ce.fetchRef(ce.findExternal(this.sheet), k, k).setUsedIndexFlag();
      }
    }

    // A used range marks its book used; only used books have refs and names compacted, and the
    // resolver size is kept in externNameCount.
    if (isClosing) {
      int k = ce.refCount();
      while (k-- > 0) {
        CommentShape ref = ce.getRef(k);
        if (ref.isUsedIndexFlag()) {
          ref.book.setUsedIndexFlag();
        }
      }

      k = ce.groupCount();
      while (k-- > 0) {
        ExternalBook book = ce.getGroup(k);
        if (!book.isUsedIndexFlag()) continue;
        book.refs.compact(0);
        book.names.compact(book.names.size());
      }

      k = ce.nameResolver.size();
      this.externNameCount = k;
      ce.groups.compact(0);
      ce.refs.compact(0);
    }
    else {
      // Numbering starts at 1 if refreshDetail set the engine's marked flag again, else 0, and
      // each used book and each used name take the next number in group order; names are numbered
      // even in a book that is not itself used. For example, with the flag clear, one used book
      // holding two used names gets 0 and the names 1 and 2.
      this.externIndex = (ce.marked ? 1 : 0);
      for (int l = 0; l < this.context.groupCount(); l++) {
        ExternName externName;
        ExternalBook book = this.context.getGroup(l);
        if (book.isUsedIndexFlag()) {
          book.setLegacyNewIndex(this.externIndex++);
        }
        for (int i1 = 0; i1 < book.getNameCount(); i1++) {
          externName = book.getNameAt(i1);
          if (externName.isUsedIndexFlag()) {
            externName.setLegacyNewIndex(this.externIndex++);
          }
        }
        book.refs.compact(0);
      }
    }
  }

  /**
   * Closing compaction with no sheet.
   */
  public void compactAll() {
    compact((SheetImpl) null, true);
  }

  /**
   * ref must be an ExternalReference, as readAddinRef returns; it writes its own record.
   */
  public void writeAddinRecord(SheetWriter writer, SheetRef ref) throws Exception {
    ExternalReference externalReference = (ExternalReference)ref;
    externalReference.writeRecord(writer, ref);
  }

  /**
   * Writes one record 430 per group book with a defined new index, each followed by a record 35
   * for every ref with a defined index, then one record 23 listing every defined range. This
   * workbook writes its sheet count, an add-in book a count of 1, and another book its name count,
   * encoded path and names.
   */
  public void writeExternSheets(SheetWriter writer) throws Exception {
    CharBuffer nameBuffer = this.sheet.getContext().obtainBuffer();

    RecalcEngine ce = this.context;
    for (int i = 0; i < ce.groupCount(); i++) {
      ExternalBook book = ce.getGroup(i);
      if (!book.isLegacyNewIndexDefined()) continue;
      this.formulaLength = 0;
      writer.beginRecord(430);

      if (book.sheet == this.sheet) {
        writer.writeShort((short)this.sheet.getSheetCount());
        writer.writeByte((byte)1);
        writer.writeByte((byte)4);
      }
      else if (book.marked) {
        writer.writeShort((short)1);
        writer.writeByte((byte)1);
        writer.writeByte((byte)58);
      }
      else {
        boolean isurl = book.isUrl();
        RichString encodedName = writer.text;

        // A URL is written unchanged after two marker characters and a character holding its
        // length, so a 20-character URL gets three header characters, the last with value 20.
        nameBuffer.setText(book.getDisplayName());
        if (isurl) {
          encodedName.begin('\001');
          encodedName.append('\005');
          encodedName.append((char)book.getDisplayName().length());
          encodedName.appendText(book.getDisplayName());

        }else{
          // encode the path with the BIFF path control characters
          encodedName.begin('\001');
          while (!nameBuffer.atEnd()) {
            char ch = nameBuffer.current();
            if (isPathSeparator(ch)) {
              // A doubled separator becomes \001@ and consumes both characters, a leading single
              // one becomes \002 and any other \003; readAddinRef turns each back into separators.
              if (nameBuffer.peekAt(1) == ch) {
                encodedName.append('\001');
                encodedName.append('@');
                nameBuffer.advance();
              }
              else if (nameBuffer.position == 0) {
                encodedName.append('\002');
              }
              else {
                encodedName.append('\003');
              }
              nameBuffer.advance();
              continue;
            }
            // A "..\" or "../" at the start or after a separator or colon becomes \004, consuming
            // 3 characters.
            if ((ch == '.') &&
              (nameBuffer.position == 0 ||
              isPathSeparator(nameBuffer.peekAt(-1)) ||
              nameBuffer.peekAt(-1) == ':') &&
              (nameBuffer.peekAt(1) == '.') &&
              (isPathSeparator(nameBuffer.peekAt(2)))) {
              encodedName.append('\004');
              nameBuffer.position += 3;
              continue;
            }

            // A drive letter and colon become \001 and the upper-cased letter, dropping the colon
            // and a following backslash, so "c:\dir" is encoded as \001C then "dir".
            if (((ch >= 'A') && (ch <= 'Z')) ||
              ((ch >= 'a') && (ch <= 'z'))) {
              if (nameBuffer.peekAt(1) == ':') {
                encodedName.append('\001');
                encodedName.append(Character.toUpperCase(ch));
                nameBuffer.position += (nameBuffer.peekAt(2) != '\\' ? 2 : 3);
                continue;
              }

            }
            encodedName.append(ch);
            nameBuffer.advance();
          }
        }
        // The name count, the encoded path and each name follow in order.
        writer.writeShort((short)book.names.size());
        writer.writeRichString(encodedName);
        for (int k = 0; k < book.names.size(); k++) {
          writer.writeString(book.getNameAt(k).name);
        }

      }

      writer.endRecord();
      // Each ref with a defined index gets its own record: the loaded flag, an int 0, the name and
      // its formula.
      for (int i1 = 0; i1 < book.getRefCount(); i1++)
      {
        AddinFunctionRef addinRef = book.getRefAt(i1);
        if (!addinRef.isLegacyNewIndexDefined()) continue;
        writer.beginRecord(35);

        String addinName = addinRef.addinName;

        writer.writeShort((short)SheetWriter.flagValue(addinRef.isAddinLoaded));
        writer.writeInt(0);

        writer.writeByte((byte)writer.prepareString(addinName, 255));

        writer.writeStringBody();

        // When the formula encodes to nothing, an add-in book writes a zero length and any other
        // book a two-byte formula of bytes 28 and 23.
        int encodedLength = writer.encodeFormula(addinRef.reference, 0, 0, 0);
        if (encodedLength > 0) {
          writer.writeShort((short)encodedLength);
          writer.writeEncoded();
        }
        else {
          if (book.marked) {
            writer.writeShort((short)0);
          }
          else {
            writer.writeShort((short)2);
            writer.writeByte((byte)28);
            writer.writeByte((byte)23);
          }
        }
        writer.endRecord();
      }
    }

    // Counted first because the record starts with the count; the same filter then writes each
    // range.
    int definedCount = 0;
    int refCount = ce.refCount();
    int i2 = refCount;
    while (i2-- > 0) {
      CommentShape  ref = ce.getRef(i2);
      if (ref.isLegacyNewIndexDefined()) {
        definedCount++;
      }
    }
    if (definedCount > 0) {
      writer.beginRecord(23);
      writer.writeShort((short)definedCount);
      for (int j = 0; j < refCount; j++) {
        CommentShape  ref = ce.getRef(j);
        if (!ref.isLegacyNewIndexDefined()) continue;
        ExternalBook book = ref.book;
        // Each range writes its book's new index and then its first and last index; for another
        // book a non-negative index is mapped through the book's names, while negative ones are
        // written as they are.
        writer.writeShort((short)book.getLegacyNewIndex());
        int nameIndex = ref.firstIndex;
        for (int k = 0; k < 2; k++) {
          if ((book.sheet != this.sheet) && (nameIndex >= 0)) {
            nameIndex = book.getNameAt(nameIndex).getLegacyNewIndex();
          }
          writer.writeShort((short)nameIndex);
          nameIndex = ref.lastIndex;
        }
      }
      writer.endRecord();
    }

    this.sheet.getContext().releaseBuffer(nameBuffer);
  }

  /**
   * Borrows a builder from the engine and sets the masks by format: XLSX and unlisted formats keep
   * 1048575 rows and 16383 columns with no flag bits, while XLT and XLS use 65535 and 255 with
   * flag bits -32768 and -128.
   */
  FormulaCodec(RecalcEngine engine, Workbook workbook, FileFormat fmt) {
    this.context = engine;
    this.emitter = engine.borrowBuilder();
    this.addinManager = FuncRegistry.getOrCreate(engine.ctx);

    this.sheet = workbook;
    this.version = fmt;
    this.cellValue = new CellValue();
    this.rowMask = 1048575;
    this.colMask = 16383;
    this.rowFlagBit = 0;
    this.colFlagBit = 0;
    switch (fmt)
    {
    case XLSX:
      this.rowMask = 1048575;
      this.colMask = 16383;
      break;
    case XLT:case XLS:
      this.rowMask = 65535;
      this.colMask = 255;
      this.rowFlagBit = -32768;
      this.colFlagBit = -128;
      break;
    default:
      break;
    }

    // emptyPtg wraps a value with error code 7; writeFormula writes it in place of a token that
    // matches the mask by both length and offset.
    sharedValue = new CellValue();
    sharedValue.setErrorCode((short)7);
    emptyPtg = new LiteralToken(sharedValue, 0);
  }

  /**
   * Reads an array constant at pos without moving the token cursor and returns the offset just
   * past it. A byte gives the columns minus 1 and a short the rows minus 1, so 2 and 1 mean 3
   * columns and 2 rows; each value starts with a type byte.
   */
  int readArrayValues(int pos, CellGrid array) {
    if (version.code == 3)
      return readArrayConstant(pos, array);
    CellValue[] row;

    int rows = 0; int cols = 0;

    int savedPos = this.pos; this.pos = pos;
    cols = readUnsignedByte() + 1;
    rows = readUnsignedShort() + 1;

    // The check counts one byte per value as a lower bound; overruns and unknown types throw
    // Error, which parseFormula's catch turns into an error formula.
    if (!(rows > 0 && cols > 0 && this.pos + rows * cols <= this.formulaLimit)) {
      throw new Error();
    }

    array.resize(rows, cols);

    for (int y = 0; y < rows; y++) {
      row = array.getRow(y);
      for (int x = 0; x < cols; x++) {
        CellValue value = row[x];
        short type = (short)readUnsignedByte();
        switch (type) {
        case 1:
          value.setNumber(readDouble());
          break;

        case 2:
          readString(value.initText(0), true);
          break;

        // Types 4 and 16 read one value byte and skip 7 more, so they span 8 bytes like a number.
        case 4:
          value.setBool(readUnsignedByte() != 0);
          this.pos += 7;
          break;

        case 16:
          value.setFormatIndex(readUnsignedByte());
          this.pos += 7;
          break;

        default:
          throw new Error();
        }
      }
    }
    int end = this.pos;
    if (end > this.formulaLimit)
      throw new Error();
    this.pos = savedPos;
    return end;
  }

  /**
   * Layout for version code 3: an int row count and an int column count first, and type bytes
   * numbered differently from readArrayValues: 0 number, 1 string, 2 boolean, 4 int format index.
   */
  int readArrayConstant(int pos, CellGrid array)
  {
    CellValue[] row;

    int rows = 0; int cols = 0;
    int savedPos = this.pos; this.pos = pos;
    int type = 0;
    rows = readInt();
    cols = readInt();

    if (!(rows > 0 && cols > 0 && this.pos + rows * cols <= this.formulaLimit)) {
      throw new Error();
    }

    array.resize(rows, cols);
    for (int y = 0; y < rows; y++) {
      row = array.getRow(y);
      for (int x = 0; x < cols; x++) {
        CellValue value = row[x];
        type = (short)readUnsignedByte();
        switch (type) {
        case 1:
          readString(value.initText(0), true);
          break;

        case 2:
          value.setBool(readUnsignedByte() != 0);
          break;

        case 0:
          value.setNumber(readDouble());
          break;

        case 4:
          value.setFormatIndex(readInt());
          break;

        default:
          throw new Error();
        }
      }
    }
    int end = this.pos;
    this.pos = savedPos;
    return end;
  }

  /**
   * Area indices in tokens are 1-based, so idx 1 returns element 0.
   */
  TextHolder getArea(int idx) {
    return (TextHolder)this.areaRefs.get(idx - 1);
  }

  /**
   * A negative idx refers to this workbook with the given sheet indices; otherwise the book comes
   * from idx's area and the sheets from the areas at idx and lastSheet.
   */
  CommentShape resolveRefArea(int idx, int firstSheet, int lastSheet) {
    ExternalBook book;
    if (idx < 0) {
      book = this.context.findOrAddExternal(this.sheet, false, null, this.sheet);
    }
    else {
      TextHolder area = getArea(idx);
      book = this.context.getGroup(area.bookIndex);
      firstSheet = area.sheetIndex;

      area = getArea(lastSheet);
      lastSheet = area.sheetIndex;
    }

    // Three XORs swap reversed sheets without a temporary: first 5 and last 2 give last 7, then
    // first 2, then last 5.
    if (firstSheet > lastSheet) {
      lastSheet ^= firstSheet;
      firstSheet ^= lastSheet;
      lastSheet ^= firstSheet;
    }
    return this.context.fetchRef(book, firstSheet, lastSheet);
  }

  /**
   * Builds an ExternalReference from the current record, adds it to the engine's extras and
   * returns the entry stored at the added index. Record 81 gives an area with two-byte rows and
   * one-byte columns, 82 a name, and 437 one character followed by 3 skipped bytes; any other
   * record returns null. A length-prefixed string with the encoded path follows.
   */
  public SheetRef readAddinRef(SheetParser parser, boolean relative) throws XlsException, IOException
  {
    boolean flag = true;
    ExternalReference externalReference = null;
    switch (parser.getRecordId())
    {
    case 81:
      int firstRow = parser.readUnsignedShort();
      int lastRow = parser.readUnsignedShort();
      int firstCol = flag ? parser.readByte() & 0xff : parser.readShort() & 0xff;
      int lastCol = flag ? parser.readByte() & 0xff : parser.readShort() & 0xff;
      externalReference = new ExternalReference(this.context, firstRow, firstCol, lastRow, lastCol, relative);
      break;

    case 82: // 'R'
      String definedName = parser.readUnicodeString();
      externalReference = new ExternalReference(this.context, (short)1, definedName, relative);
      break;

    case 437:
      String s1 = String.valueOf((char)(parser.readByte() & 0xff));
      parser.skip(3);
      externalReference = new ExternalReference(this.context, (short)2, s1, relative);
      break;

    default:
      return null;
    }
    short encodedLength = parser.readShort();
    String encoded = "";
    if(encodedLength > 0)
      encoded = parser.readString(encodedLength);
    TextBuffer bookName = null;
    TextBuffer text = new TextBuffer();
    int inBracket = 0;
    int end = encoded.length();
    if(end > 0)
    {
      int index = 0;
      // The first character picks the form: 0 or ':' has no path, 1 an encoded path, 2 to 4 the
      // rest as it is, and anything else the whole string as it is.
      switch((short) encoded.charAt(index++))
      {
      case 0: // '\0'
      case 58: // ':'
        break;

      case 1: // '\001'
        // an encoded path; the part in brackets is the book name
        while(index < end)
        {
          char ch = encoded.charAt(index++);
          switch(ch)
          {
          case 1: // '\001'
            // \001 followed by a letter decodes to "X:\", and \001@ to a doubled separator, which
            // mirrors the encoding in writeExternSheets.
            if(index < end && encoded.charAt(index) == '@')
            {
              index++;
              text.append('\\');
              text.append('\\');
              continue;
            }
            text.append(encoded.charAt(index++));
            text.append(':');
            text.append('\\');
            continue;

          // \002 and \003 reach the separator step below, and \004 adds ".." before it; other
          // codes continue without it.
          case 2: // '\002'
          case 3: // '\003'
            break;

          case 4: // '\004'
            text.appendText("..");
            break;

          case 5: // '\005'
          case 6: // '\006'
          case 7: // '\007'
          case 8: // '\b'
          case 9: // '\t'
            continue;

          case 91: // '['
            if(inBracket == 0 && bookName == null)
            {
              inBracket = 1;
              continue;
            }
            throw new XlsException("InvalidFile");

          case 93: // ']'
            if(inBracket != 0)
            {
              bookName = text;
              text = new TextBuffer();
              inBracket = 0;
            }
            continue;

          default:
            text.append(ch);
            continue;
          }

          // The platform's File.separatorChar is appended unless the text already ends with a
          // separator or '['.
          char last = text.lastChar();
          if(!isPathSeparator(last) && last != '[')
            text.append(File.separatorChar);
        }

        // Without a bracketed part the whole decoded text is the book name and no sheet text
        // remains.
        if(bookName == null)
        {
          bookName = text;
          text = null;
        }
        break;

      case 2: // '\002'
      case 3: // '\003'
      case 4: // '\004'
        text.appendRange(encoded, index, end - index);
        break;

      default:
        text.appendRange(encoded, index - 1, end - (index - 1));
        break;
      }
    }
    // An empty remainder counts as no sheet text.
    if(text != null && text.length() == 0)
      text = null;
    externalReference.setNames(this.context, this.sheet, parser.getSource(), bookName != null ? bookName.toString() : null, text != null ? text.toString() : null);
    return (ExternalReference)this.context.extras.get(this.context.extras.add(externalReference));
  }

  /**
   * Resolves all external references of the workbook.
   */
  public void linkAddins() throws XlsException
  {
    // Entries are resolved from the last added down to the first, with no sheet given.
    for (int i = this.context.extras.size(); i-- > 0;)
      ((ExternalReference)this.context.extras.get(i)).resolveSheet(this.context, this.sheet, null);
  }

  /**
   * Resolves all external references of the workbook against sheetimpl.
   */
  public void linkAddinsWith(SheetImpl sheetimpl) throws XlsException
  {
    for (int i = this.context.extras.size(); i-- > 0;)
      ((ExternalReference)this.context.extras.get(i)).resolveSheet(this.context, this.sheet, sheetimpl);
  }
}
