package com.selnotia.util;

/**
 * Locale-specific character classification tables.
 */

public class CharTable
  extends CellRef
{
  /**
   * Assigned once when the class loads and used as the level for the one-argument constructor.
   */
  private static int defaultFlags = CellRef.nextId();

  // two level tables: 64 pages of 1024 characters each.
  public int charPages[][];
  public int charPageExtra[][];

  public int bmpPropsA[];
  public int bmpPropsB[];

  public short variant;

  /**
   * Direct lookup for characters below 0x100, filled by loadTables.
   */
  public int latin1Primary[] = new int[256];
  public int latin1Secondary[] = new int[256];

  public int rangePrimary[];
  public int rangeSecondary[];

  /**
   * Bounds of the extended range that has its own lookup tables.
   */

  public char rangeStart, rangeEnd;


  protected CharTable(int level, int extra)
  {
    super(level,extra,extra);
  }

  protected CharTable(int extra)
  {
    this(defaultFlags,extra);
  }

  protected CharTable()
  {
    this(0);
  }

  private void setMode(int mode)
  {
    col = mode;
    row = mode;
    // Only the low 11 bits select a variant; any other mode leaves variant as it was.
    switch(mode & 0x7ff)
    {
      case 210:
        variant = 1;
        break;
      case 321:
        variant = 2;
        break;
      default:
        break;
    }

    // create the main table.
    charPages = new int[0x10000>>>10][];
    charPageExtra = new int[0x10000>>>10][];
  }

  /**
    * Load the tables by mode
    */

  public void loadTables(int mode)
  {
    // The page arrays must exist before onInit, where derived classes load ranges. The latin1 and
    // range tables copied afterwards are snapshots that later page changes do not update.
    setMode(mode);

    // let the derived class define its ranges before the lookup tables are filled
    onInit();


    // now load latin1.
    for(int i = 0; i < 0x100; i++)
    {
      latin1Primary[i] = getPrimaryEntry((char)i);
      latin1Secondary[i] = getSecondaryEntry((char)i);
    }


    // extended range, packed as start << 16 | end.
    int bs = LocaleIdUtil.codePageToUnicodeRanges(mode);
    // Example: bs 0x01000180 gives start 0x0100 and end 0x0180, so each range table has 0x81, that
    // is 129, entries.
    rangeStart = (char)(bs >>> 16);
    rangeEnd = (char)bs;

    // An end of 0 means no extended range; no character at or above 0x100 can then be at most
    // rangeEnd.
    if(rangeEnd>0)
    {
      rangePrimary = new int[rangeEnd - rangeStart + 1];
      rangeSecondary = new int[rangeEnd - rangeStart + 1];

      for(int c = rangeStart; c <= rangeEnd; c++)
      {
        rangePrimary[c - rangeStart] = getPrimaryEntry((char)c);
        rangeSecondary[c - rangeStart] = getSecondaryEntry((char)c);
      }
    }
  }

  /**
    * Hook for derived classes, called before the lookup tables are filled.
   */

  protected void onInit()
  {
  }

  /**
    * Init part of one page.
   */

  private void fillRange(int page, int start, int end, boolean emb)
  {
    // Example: page 2, slot 5 is character 0x805, so the primary entry is 0x8400805, or 0x8410805
    // when emb is set.
    int embed = 0x8400000 | (emb ? 0x10000 : 0);  // primary

    for(int i = start; i < end; i++)
    {
      charPages[page][i] = embed | (page << 10) | i;
      charPageExtra[page][i] = ((page << 10) | i) & 0xffff;
    }
  }

  /**
    * Mark a range of characters.
   */

  private void markRange(char sta, char end, boolean defined)
  {
    // A page is allocated on first touch. In a new page, slots before sta and after end get the
    // emb default, and the range itself is filled only when defined. In an existing page, defined
    // only clears bit 0x10000 across the range.
    for(int p = sta >> 10, pe = end >>> 10; p <= pe; p++)
    {
      if(charPages[p] == null)
      {
        charPages[p] = new int[0x400];
        charPageExtra[p] = new int[0x400];

        // Init to the specified value for the range given.
        int start = 0;
        if(p == sta >>> 10)
        {
          fillRange(p,start,sta & 0x3ff,true);
          start = sta & 0x3ff;
        }
        if(p == end >> 10)
        {
          // es is one past end within its page.
          int es = (end & 0x3ff) + 1;
          if(defined)
            fillRange(p,start,es,false);
          fillRange(p,es,0x400,true);
        }
        else if(defined)
          fillRange(p,start,0x400,false);
      }
      else if(defined)
      {
        for(int i = p == sta >> 10 ? sta & 0x3ff : 0, ie = p == end >> 10 ? (end & 0x3ff) + 1 : 0x400; i < ie; i++)
          charPages[p][i] &= ~0x10000;
      }
    }
  }

  /**
    * Load a range of characters from encoded string data, four chars per character.
   */

  protected void loadRange(char sta, char end, String s)
  {
    markRange(sta,end,false);

    // s holds four chars per character, with low half first. Example: chars 0x0041 and 0x0002
    // form 0x00020041. Characters past the end of s take the entry java.lang.Character gives.
    int c = sta;
    for(int pos = 0; c <= end && pos + 3 < s.length(); c++, pos += 4)
    {
      int page = c >>> 10;
      int slot = c & 0x3ff;

      charPages[page][slot] = s.charAt(pos) | (s.charAt(pos + 1) << 16);
      charPageExtra[page][slot] = s.charAt(pos + 2) | (s.charAt(pos + 3) << 16);
    }
    for(; c <= end; c++)
      charPageExtra[c >>> 10][c & 0x3ff] = computeEntry((char)c);
  }

  /**
    * The entry of a character that the data holds none for: its upper-case form as simple char,
    * with 0x40000000 for a letter, 0x20000000 for an ideograph and 0x10000 for lower case.
    * A digit or any other character maps to itself with no bits.
   */

  private static int computeEntry(char ch)
  {
    return Character.toUpperCase(ch) | (Character.isLetter(ch) ? 0x40000000 : 0)
      | (Character.isIdeographic(ch) ? 0x20000000 : 0) | (Character.isLowerCase(ch) ? 0x10000 : 0);
  }

  /**
    * Load primary table.
   */

  protected void loadPrimary(String s)
  {
    // allocate some room; two encoded chars per entry.
    bmpPropsA = new int[s.length() / 2];
    // copy.
    for(int i = 0, pos = 0; i < bmpPropsA.length; i++, pos += 2)
      bmpPropsA[i] = s.charAt(pos) | (s.charAt(pos + 1) << 16);

  }

  /**
    * Load secondary table.
   */

  protected void loadSecondary(String s)
  {
    // allocate some room; two encoded chars per entry.
    bmpPropsB = new int[s.length() / 2];
    // copy.
    for(int i = 0, pos = 0; i < bmpPropsB.length; i++, pos += 2)
      bmpPropsB[i] = s.charAt(pos) | (s.charAt(pos + 1) << 16);
  }

  /**
    * Compute entry flags.
    * @param alphabetic Entry is alphabetic.
    * @param punct Is a punct character.
   */

  public static int computeFlags(boolean alphabetic, boolean punct)
  {
    // Starts with every bit set except 0x40000000. alphabetic clears 0x10000 and punct clears
    // 0x20000; for example, alphabetic alone gives 0xBFFEFFFF.
    int flags = ~0x40000000;
    if(alphabetic)
      flags &= ~0x40010000;
    if(punct)
      flags &= ~0x40020000;
    return flags;
  }

  /**
    * Get the classification flags for a character.
   */

  public final int getCharFlags(char ch)
  {
    int entry;

    // see if we can do a quick lookup from one of the direct tables.
    if(ch < 0x100)
      entry = latin1Secondary[ch];
    else
      if(ch <= rangeEnd && ch >= rangeStart)
        entry = rangeSecondary[ch - rangeStart];
    else
    {
      int r[] = charPageExtra[ch >>> 10];
      if(r == null)
        return 0x40000000 | ch;
      else
        entry = r[ch & 0x3ff];
    }

    // A set high bit means the entry refers to properties; otherwise the entry is the flags.
    if((entry & 0x80000000) != 0)
    {
      int flags = 0x40000000;

      // the entry refers to a run of primary properties that are combined.
      if((entry & 0x40000000) != 0)
      {
        flags |= 0x20000;

        // The low 16 bits are the start in bmpPropsA, and bits 16 to 20 are a count of 0 to 31.
        // Example: 0xC0030010 reads indexes 0x12, 0x11 and 0x10 in that order, stopping early once
        // flags is 0.
        int offset = entry & 0xffff;
        int qued = offset + ((entry & 0x1f0000) >>> 16);

        while(qued-- > offset && flags != 0)
        {
          int pent = bmpPropsA[qued];
          // Bit 0x10000 is taken from each entry in turn; the other bits are ANDed together.
          flags = (flags & (pent | 0x10000)) | (pent & 0x10000);
        }
      }

      return flags;
    }
    else
      return entry;
  }

  /**
    * map char to simple char. if it is non-alpha, returns same
   */

  public final short getSimpleChar(char ch)
  {
    int entry;

    // Characters below 'a' are returned unchanged with no lookup.
    if(ch < 'a')
      return (short)ch;

    // see if we can do a quick lookup from one of the direct tables.
    if(ch < 0x100)
      entry = latin1Secondary[ch];
    else
      if(ch <= rangeEnd && ch >= rangeStart)
        entry = rangeSecondary[ch - rangeStart];
    else
    {
      int r[] = charPageExtra[ch >>> 10];
      if(r == null)
        return (short)ch;
      else
        entry = r[ch & 0x3ff];
    }

    if((entry & 0x80000000) != 0)
    {
      return (short)ch;
    }
    else // the entry holds the mapped char directly
    {
      // Only the low 16 bits of the entry are kept.
      return (short)(entry);
    }
  }

  public final short[] mapChars(char str[])
  {
    if(str == null)
      return null;
    // Null gives null; otherwise the result has the same length.
    short res[] = new short[str.length];
    for(int i = str.length; --i >= 0;)
    {
      char c = str[i];
      res[i] = getSimpleChar(c);
    }
    return res;
  }

  /**
   * Return primary entry or default.
   */

  public final int getPrimaryEntry(char ch)
  {
    int r[] = charPages[ch >>> 10];

    // This equals what fillRange writes with emb set, so an unallocated page reads like an
    // untouched slot.
    return r == null ? 0x8000000 | 0x10000 | 0x400000 | ch : r[ch & 0x3ff];
  }

  /**
   * Return secondary entry or default.
   */

  public final int getSecondaryEntry(char ch)
  {
    int r[] = charPageExtra[ch >>> 10];

    // A missing page maps the character to itself.
    return r == null ? ch : r[ch & 0x3ff];
  }

  public final boolean isDigit(short ch)
  {
    return (ch <= '9' && ch >= '0');
  }

  public final boolean isAlphabetic(short ch)
  {
    // 0xd7 and 0xf7 are excluded from the 0xc0 to 0xff span.
    return (ch <= 'Z' && ch >= 'A') ||
            (ch <= 0xff && ch >= 0xc0 && ch != 0xd7 && ch != 0xf7) ||
            (ch == 0x30fc) || // katakana prolonged sound mark
                (getCharFlags((char)ch) & 0x40000000) != 0;
  }

  public final boolean isAlphanumeric(short ch)
  {
    return (ch <= '9' && ch >= '0') ||
           (ch <= 'Z' && ch >= 'A') ||
           (ch <= 0xff && ch >= 0xc0 && ch != 0xd7 && ch != 0xf7) ||
           (ch == 0x30fc) || // katakana prolonged sound mark
            (getCharFlags((char)ch) & 0x40000000) != 0;
  }

  /**
    * Whether the character may be part of an identifier.
   */
  public final boolean isIdentifierPart(short ch)
  {
    return
        ((ch <= '9' && ch >= '0') ||
         (ch <= 'Z' && ch >= 'A') ||
         (ch <= 0xff && ch >= 0xc0 && ch != 0xd7 && ch != 0xf7) ||
         (ch == 0x30fc) || // katakana prolonged sound mark
         ch == '_' ||
         (getCharFlags((char)ch) & 0x40000000) != 0 ||
         ch == -4 || ch == -3);
  }

  public final boolean isIdeographic(short ch)
  {
    // Only values above 0xff can count, which excludes negative shorts.
    return (ch > 0xff && (getCharFlags((char)ch) & 0x20000000) != 0);
  }

  public final boolean isSameClass(short ch1, short ch2)
  {
    // Equal characters always match; otherwise bit 0x10000 of their flags decides.
    return ch1 == ch2 || (getCharFlags((char)ch1) & 0x10000) == (getCharFlags((char)ch2) & 0x10000);
  }

  public final boolean sameCase(short ch1, short ch2)
  {
    return isSameClass(ch1, ch2);
  }

  /**
   * The simple char of ch in the low 16 bits, with its classification flags above.
   */
  public final int charWithFlags(char ch)
  {
    return (getCharFlags(ch) & 0xffff0000) | (getSimpleChar(ch) & 0xffff);
  }

  public final char normalizeChar(char ch)
  {
    return (char) getSimpleChar(ch);
  }

  public final short codeOf(char ch)
  {
    return getSimpleChar(ch);
  }

  /**
   * Whether a sheet or book name must be quoted in a formula: when it is empty, starts with a
   * digit, holds a character that is no identifier part or '.', or reads as a cell reference.
   * A null name needs no quotes.
   */
  public final boolean needsQuotes(String name)
  {
    if (name == null)
      return false;
    int n = name.length();
    if (n == 0 || isDigit(getSimpleChar(name.charAt(0))))
      return true;
    for (int i = 0; i < n; i++)
    {
      short c = getSimpleChar(name.charAt(i));
      if (!isIdentifierPart(c) && c != '.')
        return true;
    }
    return looksLikeReference(name);
  }

  public final boolean needsQuotes(TextBuffer name)
  {
    return name != null && needsQuotes(name.toString());
  }

  /** Block of a character that may start a name: a letter, '_' or '\\'. */
  public static final int NAME_START_BLOCK = 0;
  /** Block of a digit. */
  public static final int DIGIT_BLOCK = 1;
  /** Block of any other character. */
  public static final int OTHER_BLOCK = 2;

  /**
   * The block a character falls in, for the quoting of names.
   */
  public int blockOf(char ch)
  {
    if (ch == '_' || ch == '\\' || Character.isLetter(ch))
      return NAME_START_BLOCK;
    return Character.isDigit(ch) ? DIGIT_BLOCK : OTHER_BLOCK;
  }

  /**
   * Whether a name may start with a character of the block unquoted.
   */
  public boolean isNameStartBlock(int block)
  {
    return block == NAME_START_BLOCK;
  }

  /**
   * Whether the name reads as an A1 reference (letters then digits) or an R1C1 reference.
   */
  private static boolean looksLikeReference(String name)
  {
    String upper = name.toUpperCase();
    int i = 0;
    while (i < upper.length() && upper.charAt(i) >= 'A' && upper.charAt(i) <= 'Z')
      i++;
    int letters = i;
    while (i < upper.length() && upper.charAt(i) >= '0' && upper.charAt(i) <= '9')
      i++;
    if (i == upper.length() && letters >= 1 && letters <= 3 && i > letters)
      return true;
    return upper.matches("R[0-9]*C?[0-9]*") || upper.matches("C[0-9]*");
  }

  /**
   * Return true if a character is neither an identifier part nor one of
   * . : [ ] and the katakana middle dot or prolonged sound mark.
   */

  public final boolean isNonPunct(short ch1)
  {
    return
       !(
        isIdentifierPart(ch1) ||
        ch1 == '.' || ch1 == ':' || ch1=='['||ch1==']' ||
            ch1==0x30fb || ch1==0x30fc);
  }

    /**
     * Return true if the text contains a character for which isNonPunct holds.
     */
    public final boolean containsWordChar(TextBuffer text) {
        if (text != null) {
            for(int i=0;i<text.length;i++) {
                // Characters are mapped before the same test isNonPunct uses; null or empty text
                // gives false.
                short ch=getSimpleChar(text.chars[i]);
                if(!(isIdentifierPart(ch) ||
                ch == '.' ||ch == ':' ||ch=='[' ||ch==']' ||
                        ch==0x30fb ||ch==0x30fc)) {
                            return true;
                        }
            }
        }

        return false;
    }

  /**
   * Return true if the text starts with a digit or contains a character for which
   * isNonPunct holds.
   */

  public final boolean isWordLike(String text)
  {
      if(text==null)
      {
          return false;
      }
    // text must be non-empty.
    short ch = getSimpleChar(text.charAt(0));
    if (isDigit(ch)){
      return true;
    }

    for(int i = text.length(); --i >= 0;)
    {
      ch = getSimpleChar(text.charAt(i));
      if(!(isIdentifierPart(ch) || ch == '.' || ch == ':' || ch=='['||ch==']' || ch==0x30fb ||ch==0x30fc))
        return true;
    }
    return false;
  }

  /**
   * Convert to simple type to allow comparison
   */

  public static int normalizeKind(int kind)
  {
    // The top 6 bits select the kind, and the results keep the low 26 bits zero: 3, 8, 9 and 22 to
    // 27 map to 2; 10 to 4; 11 to 5; 12 to 6; 14 to 13; 16 to 15; 29 to 28. Any other kind is
    // returned whole.
    switch(kind >>> 26)
    {
      case 3:
      case 8:
      case 9:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
        return 134217728;
      case 10:
        return 268435456;
      case 11:
        return 335544320;
      case 12:
        return 402653184;
      case 14:
        return 872415232;
      case 16:
        return 1006632960;
      case 29:
        return 1879048192;
    }

    return kind;
  }

  /**
   * Get default character flags set.
   */

  public static int getDefaultFlags()
  {
    return defaultFlags;
  }
}
