/*
 * Compares a criteria value with a cell value and returns a negative, zero or positive result,
 * with zero meaning the cell meets the criterion. The CriteriaState chooses how text is compared:
 * wildcard matching when compiled or literal, otherwise a collator, with case ignored when the
 * state asks. Numbers, booleans and errors are compared through their number field. The wildcard
 * matcher calls itself for each place a '*' could end.
 */
package com.selnotia.formula;

class CriteriaValue
  extends com.selnotia.util.CellValue
{
  private CriteriaState state;

  CriteriaValue(CriteriaState state)
  {
    this.state = state;
  }

  public int compare2(com.selnotia.util.CellValue value, com.selnotia.util.FormatEnv context)
  {
    if (isNumber()) {
      return com.selnotia.math.MathUtil.compare(number, value.number);
    }
    if (isText()) {
      com.selnotia.util.TextBuffer other;
      // When case is ignored, the cell is first written out as text, so a number or boolean cell
      // is also matched by its displayed form.
      if (state.isIgnoreCase()) {
        com.selnotia.util.TextBuffer buffer = new com.selnotia.util.TextBuffer();
        value.writeText(buffer, context);
        other = buffer;
      } else {
        other = value.text;
      }
      // Literal criteria use partial matching, so text left in the target after the pattern ends
      // still counts as a match.
      if ((state.isCompiled()) || (state.isLiteral()))
        return wildcardMatch(this.text, other, 0, 0, context, state.isLiteral());
      com.selnotia.util.RuleBasedCollator collator = state.getSheet().getColumnAt(state.getIndex());
      if (state.isIgnoreCase()) {
        // Case lives in the tertiary weights, so the primary and secondary levels alone ignore it.
        int primary = collator.compareWithStrength(0, this.text.chars, this.text.length(), other.chars, other.length(), false);
        return primary != 0 ? primary : collator.compareWithStrength(1, this.text.chars, this.text.length(), other.chars, other.length(), false);
      }
      return -1 * collator.compareKeys(other.chars, other.length(), true);
    }
    if ((isBool()) || (isError())) {
      if (number < value.number) return -1;
      // The less-than case has already returned, so reaching here means the two numbers are equal.
      if (number <= value.number) return 0;
      return 1;
    }

    // A criteria value of any other kind counts as equal to every cell.
    return 0;
  }

  // Matches target against a pattern where '?' and '*' are wildcards and '~' escapes them.
  private int wildcardMatch(com.selnotia.util.TextBuffer pattern, com.selnotia.util.TextBuffer target, int patternPos, int targetPos, com.selnotia.util.FormatEnv context, boolean partial) {
    boolean wildcards = true;

    com.selnotia.util.NonSpacingCharRanges charClasses = context.getCharClasses();

    int patternLength = pattern.length;
    int targetLength = target.length;

    // An empty pattern matches only an empty target.
    if (patternLength == 0)
      return targetLength != 0 ? -1 : 0;
    if (targetLength == 0) {
      return 1;
    }

    int mask = com.selnotia.util.NonSpacingCharRanges.caseMask(true, false);

    do
    {
      // Both characters are folded and masked in the same way before any comparison, so they are
      // compared in one reduced form.
      int patternChar = charClasses.fold(pattern.chars[patternPos]) & mask;
      int targetChar = charClasses.fold(target.chars[targetPos]) & mask;
      char ch = (char)patternChar;
      // A '~' before '?' or '*' is dropped, and wildcards is cleared so that the next character is
      // matched literally.
      if ((ch == '~') && (patternPos < patternLength - 1) && ((pattern.chars[(patternPos + 1)] == '?') || (pattern.chars[(patternPos + 1)] == '*')))
      {
        patternPos++;
        wildcards = false;
      }
      else if ((ch == '~') && (patternPos < patternLength - 1) && (pattern.chars[(patternPos + 1)] != '?') && (pattern.chars[(patternPos + 1)] != '*') && (pattern.chars[(patternPos + 1)] != '~'))
      {
        patternPos++;
      }
      else if ((ch == '?') && (wildcards)) {
        patternPos++;
        targetPos++;
      }
      else {
        // For example, pattern "a*c" against "abc": 'a' matches, then the '*' tries 'b' (no) and
        // 'c', where the recursive call matches the rest and returns 0.
        if ((ch == '*') && (wildcards)) {
          while ((patternPos < patternLength - 1) && (pattern.chars[(patternPos + 1)] == '?')) {
            patternPos++;
            targetPos++;
          }
          // Each '?' right after the '*' must still consume one target character, so running past
          // the target means no match.
          if (targetPos > targetLength) return 1;
          if (patternPos == patternLength - 1) return 0;
          int next = charClasses.fold(pattern.chars[(patternPos + 1)]) & mask;
          for (; targetPos < targetLength; targetPos++) {
            if ((next == (charClasses.fold(target.chars[targetPos]) & mask) || (pattern.chars[(patternPos + 1)] == '~')) &&
              (wildcardMatch(pattern, target, patternPos + 1, targetPos, context, partial) == 0)) return 0;
          }
          return 1;
        }
        if (patternChar != targetChar) {
          if (patternChar > targetChar) {
            return 1;
          }
          return -1;
        }
        // A "~~" pair matches one '~' in the target, so the second tilde is skipped here.
        if ((ch == '~') && (patternPos < patternLength - 1) && (pattern.chars[(patternPos + 1)] == '~')) {
          patternPos++;
        }
        patternPos++;
        targetPos++;
        wildcards = true;
      }

      if (patternPos == patternLength) {
        return (targetPos != targetLength) && (!partial) ? -1 : 0;
      }
    } while (targetPos != targetLength);

    // When the target is used up, a lone trailing '*' may still match the empty rest.
    if ((patternPos == patternLength - 1) && ((char)(charClasses.fold(pattern.chars[patternPos]) & mask) == '*') && (wildcards)) {
      return 0;
    }
    return 1;
  }
}
