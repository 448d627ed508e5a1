/*
 * Lays out bidirectional text by classifying its characters into an int flag array and then
 * rewriting the text from those flags. Instances are cached per id, either through an
 * EngineContext or in a shared static pool, and obtain is the way to get one. computeBreaks fills
 * the flags: summary bits for the whole text are OR-ed into flags[0], and a break bit is set on
 * the character before each line break. reorderRuns then drives shapeArabic to retag class bits
 * (mask 0x3FE0) and substituteDigits to swap digits, and rebuilds each run into a new FormatWriter
 * on flagged.shaped.
 */
package com.selnotia.style;

import com.selnotia.util.CellRef;
import com.selnotia.util.CellRefList;
import com.selnotia.util.EngineContext;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextCharIterator;

import java.text.Bidi;
import java.text.BreakIterator;

public class BidiLineLayout extends CellRef
	{
    /**
     * Created on the first computeBreaks call and reused by later calls, with its text reset each
     * time.
     */
    public BreakIterator lineIterator;


  /**
   * Holds the instances for lookups that find nothing in a context; obtain does all its access
   * while synchronized on this list.
   */
  static private CellRefList layoutPool = new CellRefList(4);

  /**
   * Fixed once at class load, and shared by every instance as the cache key for CellRef and for
   * context lookups.
   */
  private static int cacheId
    = nextId();
    
  /**
   * The id is passed as both row and column, which is how obtain finds it again with
   * findByRowCol(id,id).
   */
  protected BidiLineLayout(int id) {
    super(getCacheId(),id,id);
   }
   

  /**
   * Uses the context's version as the id, so each version maps to its own instance.
   */
  public static BidiLineLayout obtain(EngineContext context)
  	{ return obtain(context,context.getVersion()); }

  public static BidiLineLayout obtain(int id)
    { return obtain(null,id); }

  /**
   * Looks in the context first; on a miss it finds or creates the instance in the static pool
   * under its lock, and passes it to recycleRef when a context exists.
   */
  public static BidiLineLayout obtain(
    EngineContext context, int id)
    { 
    CellRef ref = (context != null) ? context.obtainRef(
      getCacheId(),id,id) : null;
    BidiLineLayout match = null;

	if (ref == null)
	  {
      synchronized(layoutPool) {
      CellRef z = layoutPool.findByRowCol(id,id);
      if (z == null)
        layoutPool.add(match = new BidiLineLayout(id));
      else
        match = (BidiLineLayout) z;
      if (context != null) 
      	context.recycleRef(match);
      }
     } 
    else match = (BidiLineLayout) ref;
      
    return match;
   }
     

  /**
   * flags is reused only if it has at least text.length() entries; otherwise a new array with 64
   * spare slots is made, so a 10-char text with a 5-entry array gets int[74]. Callers must keep
   * the returned array, and old bits in a reused array are not cleared.
   */
  public int[] computeBreaks(int[] flags, TextBuffer text)
    {
    if (flags == null || flags.length < text.length())
      flags = new int[text.length()+64];

    // flags[0] also collects summary bits for the whole text
    boolean digitFound = false;
    for (int i=0, n=text.length(); i<n; i++)
      {
      char ch = text.chars[i];
      int b = (ch >> 8);
      int c = ch & 0xFF;

      if (ch >= '0' && ch <= '9')
        digitFound = true;

      if (Character.isWhitespace(ch))
        flags[0] |= 0x100000;
     }

    // A right-to-left base direction (code 2) is recorded as 0x10000000, which reorderRuns tests.
    int direction = getBaseDirection(text);
    if (direction == 2)
      flags[0] |= 0x10000000;

    // Without 0x20000000, shapeArabic and substituteDigits return before changing anything.
    if (digitFound)
      flags[0] |= 0x20000000;

    if (lineIterator == null)
      lineIterator = BreakIterator.getLineInstance();

    lineIterator.setText(new TextCharIterator(text));
    // Each boundary m > 0 marks character m-1 by clearing 0x20000 and setting 0x40000; for "ab cd"
    // the boundaries are 0, 3 and 5, so flags[2] and flags[4] get the bit.
    for (int m = lineIterator.first(); m != BreakIterator.DONE; 
      m = lineIterator.next())
      {
      if (m > 0)
        flags[m-1] = (flags[m-1] & ~0x20000) | 0x40000;
      }

	return flags;
    }

  /**
   * java.text.Bidi takes the direction from the first strong character and defaults to
   * left-to-right; an IndexOutOfBoundsException from it leaves the result at 1.
   */
  public final int getBaseDirection(TextBuffer buffer)
      {
      String text = buffer.toString();
      boolean rtl = false;

      try {
        rtl = !new Bidi(text, 
          Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
        	.baseIsLeftToRight();
        }
      catch (java.lang.IndexOutOfBoundsException exc)
        { }
    	
      return rtl ? 2 : 1;
      }

  /**
   * 0x40000000 in flags[0] forces 2. Otherwise the first entry of class 32 gives 1 and of class 64
   * gives 2, so classes [128, 256, 64] return 2 at index 2; if neither occurs, any class 256 makes
   * it 2, else 1. The scan covers the whole array, spare slots included.
   */
  public short resolveDirection(int[] flags)
    {
    if ((flags[0] & 0x40000000) != 0)
      return 2;
    
	int n = flags.length;
	boolean found = false;
	for (int i=0;i<n;i++)
		{
		switch (flags[i] & 0x3FE0)
          {
          case 32:
            return 1;
          case 64:
            return 2;
          case 256:
            found = true;
          	break;
          }
        }
      
    return found ? (short) 2 : (short) 1;
    }

  public final int measure(TextBuffer text)
    { return measureChars(text.chars,0,text.length); } 

  public int measureChars(char[] chars, int offset, int length)
    {
    TextBuffer buf = new TextBuffer(chars,offset,length);
    int dir = getBaseDirection(buf);
    return dir;
    }  
    


  /**
   * Rewrites class bits of flags in place and returns the direction: 2 when 0x40000000 is set and
   * dir is not 1, else dir, or resolveDirection when dir is 0. Nothing changes unless shaping is
   * enabled and digits were found.
   */
  public short shapeArabic(Flagged flagged, 
      int[] flags, TextBuffer analyzedBuf, short dir)
      {
      if ((flags[0] & 0x40000000) != 0
          && dir != 1)
        return 2;
        
      dir = dir != 0 ? dir : resolveDirection(flags);
      if (!flagged.shapingEnabled || (flags[0] & 0x20000000) == 0)
        return dir;
        
      int usage = 32;
      boolean dirty = false;
      boolean lToR = false;
    
      if (dir == 2)
        {
        // Locale id 50 (low 11 bits) starts the scan in a left-to-right context with usage
        // 0x10040; any other starts with 64.
        switch (flagged.localeId & 0x7FF)
          {
          case 50:
            usage = 0x10040;
            lToR = true; break;
          default:
            usage = 64; break;
          }
        }
    
      int nn = analyzedBuf.length();
      int current = usage;
      int format = (nn > 0) ? flags[0] : 8192;
        
      // each character's class is compared with its neighbours
      for (int i=0; i<nn; i++)
        {
        // previous is the entry before i (usage when i is 0), format the entry after it (8192 past
        // the end); u1 and u2 are their classes.
        int previous = current;
        int u1 = current & 0x3FE0;
        current = format;
        format = (i < nn-1) ? flags[i+1] : 8192;
        int u2 = format & 0x3FE0;
        
        if ((current & 0x60) != 0)
          {
          int strong = current;
          // A strong entry (0x20 or 0x40) sets the left-to-right context from its 0x10000 bit for
          // the entries after it.
          lToR = (current & 0x10000) != 0;
          }
        else
          {
          // In a left-to-right context a class-128 neighbour counts as 256 for the checks below.
          if (lToR)
            {
            if (u1 == 128)
              u1 = 256;
            if (u2 == 128)
              u2 = 256;
            }
          switch (current & 0x3FE0)
            {
            case 128:
              if (lToR)
                {
                flags[i] = current & ~0x3FE0 | 0x100;
                dirty = true;
                }
              continue;
            // Class 512 between two 256 neighbours becomes 256; otherwise it turns strong,
            // 0x10040.
            case 512:
              if (u1 == 256 && u2 == 256)
                {
                flags[i] = current & ~0x3FE0 | 0x100;
                continue;
                }
              flags[i] = current & ~0x3FE0 | 0x10000 | 0x40;
              continue;
            // Class 4096 between two 256 neighbours becomes 256; otherwise it falls through to the
            // 1024 test.
            case 4096:
              if (u1 == 256 && u2 == 256)
                {
                flags[i] = current & ~0x3FE0 | 0x100;
                dirty = true;
                continue;
                }
            case 1024:
              // Compares the raw neighbour entries, not u1 and u2: between two class-128 entries
              // the class becomes 256 in a left-to-right context, else 128.
              if ((previous & 0x3FE0) == 128 && (format & 0x3FE0) == 128)
                {
                flags[i] = current & ~0x3FE0 | (lToR ? 256 : 128);
                dirty = true;
                continue;
                }
              break;
            case 2048:
              break;
            case 8192:
              {
              int boundary = 32;
              continue;
              }
            default:
              continue;
            }
          // Classes that leave the switch, 2048 and unmatched 1024 or 4096, get their class bits
          // cleared.
          flags[i] = current & ~0x3FE0;
          }
        }
        
      // 0x8000000 tells substituteDigits that entries were retagged.
      if (dirty)  flags[0] |= 0x8000000;
        
      return dir;
      }
    
  
  /**
   * Works only for locale id 50, with digit mode on and digits found, and when digit mode is 1 or
   * 0x8000000 is set; otherwise inputBuffer itself is returned.
   */
  public TextBuffer substituteDigits(Flagged flagged, 
    TextBuffer inputBuffer, int[] flags)
    {
    if (flagged.digitMode == 0 || (flags[0] & 0x20000000) == 0)
      return inputBuffer; 
        
    boolean dirty;
    switch (flagged.localeId & 0x7FF)
      {
      case 50:
        dirty = flagged.digitMode == 1; break;
      default:
        return inputBuffer;
      }
    if (!dirty && (flags[0] & 0x8000000) == 0)
      return inputBuffer;
        
    inputBuffer = new TextBuffer(inputBuffer);

    for (int p=0; p<inputBuffer.length; p++)
      {
      int target = flags[p];
      if ((target & 0x3FE0) == 256 || dirty && (target & 0x3FE0) == 128)
        {
        char c = inputBuffer.chars[p];
        // Digits map to U+0660..U+0669, so '7' becomes 0x0660+7 = U+0667; the decimal separator
        // becomes U+066B and the list separator U+060C.
        if (c >= '0' && c <= '9')
          inputBuffer.chars[p] = (char) (0x0660 + c - '0');
        else if (c == flagged.decimalSeparator)
          inputBuffer.chars[p] = (char) 0x066B;
        else if (c == flagged.listSeparator)
          inputBuffer.chars[p] = (char) 1548;
        flags[p] = target & ~0x3FE0 | 0x100;
        }
      }
    
    return inputBuffer;
    }

  
  /**
   * Direction comes from the writer, or when that is 0 from resolveDirection if the RTL summary
   * bit is set, else 1.
   */
  public void reorderRuns(Flagged flagged, int[] flags)
    {
    FormatWriter writer = flagged.original;
    TextBuffer clean0 = writer.getText();
    short dir = writer.getDirection();
    dir = dir != 0 ? dir : ((flags[0] & 0x10000000) != 0) 
      ? resolveDirection(flags) : 1;
    
    // flagged.shaped gets a new writer on every call, including the path that leaves output
    // unchanged.
    FormatWriter after = flagged.shaped = new FormatWriter();
    if ((flags[0] & 0x10000000) != 0 || dir == 2) 
      {  
  	  short d = shapeArabic(flagged,flags,clean0,dir);
        
      TextBuffer charsA = substituteDigits(flagged,clean0,
        flags);
        
      after.getAttributes().copy(flagged.original.getAttributes(),null);
      after.setDirection(d);
      TextBuffer charsB = after.getText();
      charsB.clear();
      int n2 = flagged.runCount();
      charsB.ensureCapacity(charsA.length()*2);
      for (int j = 0; j<n2; j++)
        {
        Flagged.Flag s1 = flagged.getRun(j);
        int i3 = charsB.length;
    
        boolean lToR = false;
        int q = s1.start, limit = s1.end+1;
        // A run containing a 0x40 entry is prefixed with U+200F, or U+200E when d is 1.
        while (q<limit && !lToR)
          {
          int target = flags[q++];
          lToR |= (target & 0x40) != 0;
          }
          
        if (lToR)
          charsB.append((d != 1) 
            ? '\u200F' : '\u200E' );
          
        int u = 0;
        for (int k = s1.start; k<=s1.end; k++)
          {
          int target = flags[k] & 0x3FE0;
          charsB.append(charsA.chars[k]);
          }
    
        if (u != 0)
          {
          charsB.append((char) 0x202C);
          }
          
        // The run's start and end now point into charsB, so run 3..5 with a mark becomes i3..i3+3.
        s1.start = i3; s1.end = charsB.length-1;
        }
    
      flagged.output = flagged.shaped;
        
      return;
      }

    TextBuffer inputBuffer = substituteDigits(flagged,clean0,
      flags);
    // A different reference means digits were substituted, so output is switched to a new writer
    // holding that text; otherwise output is left as it was.
    if (inputBuffer != flagged.original.getText())
    	{
		after.getAttributes().copy(flagged.original.getAttributes(),null);
        after.setDirection(dir);
        after.setText(inputBuffer);

		flagged.output = flagged.shaped;
        }
      
    }


  public static int getCacheId() { return cacheId; }
 }
