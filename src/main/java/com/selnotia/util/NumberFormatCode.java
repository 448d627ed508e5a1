package com.selnotia.util;

/**
 * Holds up to four sections. A non-null literalText marks text that failed to parse and takes
 * precedence over the sections.
 */
public class NumberFormatCode
  extends MutableConst
{
  /**
   * The different sections of the code.
   */

  public final static int MAX_SECTIONS = 4;

  public NumberFormatPattern sections[];
  public int precision;
  public boolean general; // whether this represents the 'general' format.
  public boolean localeSpecific;

  /**
   * Used only when the format is invalid; it keeps the original text.
   */

  public TextBuffer literalText;

  /**
   * Clear out the contents.
   */

  @Override
  public void clear()
  {
    // Sections are reset in place, so the array and its four objects survive. general, precision
    // and localeSpecific are left as they are.
    for(int i = 0; i < MAX_SECTIONS; i++)
      sections[i].clear();
    literalText = null;
  }

  /**
   * Create a new, empty number format code.
   */

  @Override
  public Mutable createInstance(CopyInfo info)
  {
    return new NumberFormatCode();
  }

  /**
   * Compare this against another number format code.
   */

  @Override
  public int compare(Const o, CopyInfo info)
  {
    NumberFormatCode ea = (NumberFormatCode)o;
    // Serves as an equality test: the result is 0 or 1 unless both codes carry literal text.
    // precision and localeSpecific are not compared.
    if(general != ea.general)
      return 1;
    if(literalText != null)
      return ea.literalText != null ? literalText.compareTo(ea.literalText) : 1;
    else if(ea.literalText != null)
      return 1;
    for(int i = 0; i < MAX_SECTIONS; i++)
      if(!sections[i].equalsState(ea.sections[i]))
        return 1;
    return 0;
  }

  /**
   * Test whether two things are the same.
   */

  @Override
  public boolean equals(Object object)
  {
    if(object instanceof NumberFormatCode)
      return equals((NumberFormatCode)object);
    else
      return false;
  }

  /**
   * Get a hash code.
   */

  @Override
  public int hashCode()
  {
    int h = 0;

    // When literal text is present it alone decides h; the sections are not hashed.
    if(literalText != null)
      h = literalText.hashCode();
    else
    {
      for(int i = 0; i < MAX_SECTIONS; i++)
        h += sections[i].hashCode();
    }

    return (general ? 1 : 0) + (h << 4);
  }

  /**
   * Copy from another format code.
   */

  @Override
  public void copyFrom(Const o, CopyInfo info)
  {
    super.copyFrom(o,info);

    NumberFormatCode ea = (NumberFormatCode)o;
    general = ea.general;
    precision = ea.precision;
    localeSpecific=ea.localeSpecific;

    // The copy gets its own TextBuffer instance rather than sharing the source's.
    literalText = ea.literalText != null ? new TextBuffer(ea.literalText) : null;
    for(int i = 0; i < MAX_SECTIONS; i++)
      sections[i].copyFrom(ea.sections[i]);
  }

  /**
   * Render a cell value to the run builder.
   */

  public boolean renderTo(EngineContext context, CellValue value, TextRunBuilder runs)
  {
    // Return instantly if this represents a literal.
    if(literalText != null)
    {
      // An invalid code renders this marker instead of any section.
      runs.reset();
      runs.appendText("#FMT!");
      return true;
    }

    // Reset the run builder.
    runs.reset();

    // Apply conditions
    if(value.isNumber() && sections[0].mode != 8)
    {
      // The first section whose condition matches the number wins; a kind 8 section ends the
      // search.
      for(int i = 0; i < MAX_SECTIONS; i++)
      {
        if(sections[i].mode == 8)
          break;
        if(sections[i].matchesCondition(value))
          return sections[i].format(context,value,this,runs);
      }
    }
    else
    {
      // For other values, or when the first section is kind 8, a kind 8 section is used, or a kind
      // 0 section that is the last one present (the next is kind 9 or there is none).
      for(int i = 0; i < MAX_SECTIONS; i++)
        if(sections[i].mode == 8 ||
            (i == MAX_SECTIONS - 1 || sections[i + 1].mode == 9) && sections[i].mode == 0)
          return sections[i].format(context,value,this,runs);
    }

    // Just copy the raw contents otherwise.
    value.format(runs,context,null);
    return true;
  }

  /**
   * Query the first section's format type.
   */

  public short getType()
  {
    // Returns 0 for invalid text and 2 for a locale-specific code; otherwise it returns the first
    // section's kind.
    return literalText == null ? localeSpecific ? (short)2 : sections[0].mode : (short)0;
  }

  /**
   * Query whether the first section represents a date format.
   */

  public boolean isDate()
  {
    return literalText == null && sections[0].dateFlag;
  }

  /**
   * Query whether the first section represents a date/time format.
   */

  public boolean isDateTime()
  {
    return literalText == null && (sections[0].dateFlag || sections[0].elapsedFlag);
  }

  /**
   * Query whether we represent the 'general' format.
   */

  public boolean isGeneral()
  {
    return general;
  }

  /**
   * Query whether we represent an elapsed time.
   */

  public boolean isElapsed()
  {
    return literalText == null && sections[0].elapsedFlag;
  }

  /**
   * Parse from the given text.
   * @return whether the text is a valid format code.
   */

  public boolean parse(EngineContext context, TextBuffer text, int offset[], FormatOptions options)
  {
    CharBuffer buffer = context.obtainFromBuffer(text);
    boolean ok = parseInto(context,buffer,offset,options);
    context.releaseBuffer(buffer);
    return ok;
  }

  /**
   * Determines if there are conflicting conditions among the sections.
   */

  public boolean hasConflictingSections()
  {
    // Only matters when the second section has a tail. Different operators conflict, and operator
    // 8 also conflicts when the two values differ.
    if(sections[1].hasBracket)
    {
      if(sections[0].token == sections[1].token)
        return sections[0].token == 8 ? sections[0].digitCount != sections[1].digitCount : false;
      else
        return true;
    }
    else
      return false;
  }

  /**
   * Indicates the second section is fractional.
   */

  public boolean isFractional()
  {
    return sections[1].hasFraction;
  }


  /**
   * Parse from the given buffer.
   * @return whether the format is valid; on a token error offset[0] receives its position.
   */
  public boolean parseInto(EngineContext context, CharBuffer buffer, int offset[], FormatOptions options)
  {
    // Supplies the section separator and the general text for these options.
    CachedNumberFormat cache = CachedNumberFormat.getCached(context,options);

    // Reset the objects.
    clear();

    for(int i = 0; ; )
    {
      // The third and fourth sections start in state 6 before their tokens are parsed.
      if(i > 1)
        sections[i].compareOp = 6;
      if(!sections[i].parseTokens(context,buffer,options))
      {
        if(offset != null)
          offset[0] = buffer.position - 1;
        return false;
      }

      // If we're at the end, make sure the remaining stuff is OK.
      if(buffer.atEnd())
      {
        boolean appendText = false;

        // i is the index of the last parsed section. Cases 3, 2 and 1 fall through so earlier
        // sections get their states settled.
        switch(i)
        {
          case 0:
            if(sections[i].compareOp == 7)
              sections[i].compareOp = 6;
            else
              appendText = true;
            break;
          case 3:
            // A trailing kind 9 section becomes kind 8; any kind other than 8 or 0 makes the code
            // invalid.
            if(sections[3].mode == 9)
              sections[3].mode = 8;
            else if(sections[3].mode != 8 && sections[3].mode != 0)
              return false;
            // fall through
          case 2:
            if(sections[2].mode != 8)
            {
              if(sections[0].compareOp == 7)
                sections[0].compareOp = 5;
              if(sections[1].compareOp == 7)
                sections[1].compareOp = 3;
              break;
            }
            // fall through
          case 1:
            if(sections[0].compareOp == 7)
            {
              if(sections[1].compareOp == 7)
              {
                sections[0].compareOp = 1;
                sections[1].compareOp = 3;
                break;
              }
              sections[0].compareOp = 5;
            }
            if(sections[1].compareOp == 7)
            {
              if(sections[0].compareOp == 1 && sections[0].threshold == 0)
                sections[1].compareOp = 3;
              else
                sections[1].compareOp = 6;
            }
            else if(sections[i].compareOp != 6)
              appendText = true;

            break;
        }

        // If we should add some remaining text, do so now.
        if(appendText)
        {
          // The general text is appended and parsed as the following section.
          buffer.appendRaw(cache.generalText);
          sections[i + 1].compareOp = 6;
          sections[i + 1].parseTokens(context,buffer,options);
        }

        // Remove undefined conditionals.
        for(; i >= 0; i--)
          if(sections[i].mode == 9)
            sections[i].mode = 1;

        literalText = null;
        return true;
      }

      // Not at the end yet; a section of kind 8 cannot be followed by another.
      if(sections[i].mode == 8)
        return false;

      // Too many sections?
      if(++i == MAX_SECTIONS)
        return false;

      // Move past the section separator.
      buffer.matchCode(cache.sectionSep);
    }
  }

  /**
   * Apply this number format to the object.
   */

  public void applyTo(EngineContext context, CellValue value)
  {
    // Invalid codes leave the value untouched, and only the first matching section scales it.
    if(literalText != null)
      return;
    for(int i = 0; i < MAX_SECTIONS; i++)
    {
      if(sections[i].mode == 8)
        break;
      if(sections[i].matchesCondition(value))
      {
        sections[i].applyScale(context,value);
        break;
      }
    }
  }

  /**
   * Get this number format code as plain text.
   */

  public void formatTo(EngineContext context, FormatOptions options, TextBuffer text)
  {
    if(literalText != null)
    {
      text.copyFrom(literalText);
      return;
    }

    CachedNumberFormat cache = CachedNumberFormat.getCached(context,options);
    text.clear();

    // The first section is always written; writing stops at four sections or at the first kind 9
    // after it. Example: kinds 0, 0, 9, 9 give two sections joined by one separator.
    for(int i = 0; ; )
    {
      sections[i].writeTo(context,text,options);
      if(++i == MAX_SECTIONS || sections[i].mode == 9)
        break;
      text.append(cache.sectionSep);
    }
  }

  /**
   * Construct a new number format with the given precision and general flag.
   */

  public NumberFormatCode(int precision, boolean general)
  {
    this();
    this.precision = precision;
    this.general = general;
  }

  /**
   * Construct a new number format.
   */

  public NumberFormatCode()
  {
    // All four sections always exist, so every method indexes 0 to 3 without null checks.
    sections=new NumberFormatPattern[MAX_SECTIONS];
    for(int i = 0; i < MAX_SECTIONS; i++)
      sections[i] = new NumberFormatPattern();
  }
}
