/*
 * Reads and sets a display mode on a flag holder, and declares two shared flag counters whose
 * indices come from one static sequence.
 */
package com.selnotia.ss;

import com.selnotia.util.FlagHolder;

// the source that can provide the display mode state
public interface ModeSource extends FlagHolder {
  static final IdCounter counter = new IdCounter();
  static final IdCounter altCounter = new IdCounter();

  DisplayMode.Mode getMode();

  void setMode(DisplayMode.Mode mode);

  final static class IdCounter extends FlagHolder.FlagBit {
    /**
     * Shared by every IdCounter, so each computeIndex call on any counter returns the next
     * integer, starting at zero.
     */
    private static int nextId = 0;

    @Override
    public int computeIndex() {
      return nextId++;
    }
  }

}
