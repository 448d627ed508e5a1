package com.selnotia.ss;

import com.selnotia.registry.HandlerOwner;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.FlagHolder;
import com.selnotia.util.FlaggedObject;
import com.selnotia.util.FormatException;
import com.selnotia.util.Mutable;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * The event state of a registry object: the listeners registered on it. Its flag guards the
 * saved listeners.
 */
public class EventHandler extends FlaggedObject {
    static final class EventsFlag extends FlagHolder.FlagBit {
        @Override
        public int computeIndex() {
            return 0;
        }
    }

    static final EventsFlag EVENTS = new EventsFlag();

    private final List<EventListener> saved = new ArrayList<EventListener>();

    public EventHandler(HandlerOwner owner) {
        super(owner);
    }

    @Override
    public void validateFlag(BitMask flag) throws FormatException {
        if (!(flag instanceof EventsFlag))
            throw new FormatException("InvalidArgument");
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const source, CopyInfo copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the saved listeners back when the flag is set.
     */
    public void applyState(List<EventListener> events) {
        if (checkDirtyBit(EVENTS)) {
            events.clear();
            events.addAll(saved);
        }
    }

    public void saveState(List<EventListener> events) {
        saved.clear();
        saved.addAll(events);
        setFlagAndDirty(EVENTS, true);
    }

    /**
     * Keeps the flag set only while the saved listeners still match.
     */
    public void restoreState(List<EventListener> events) {
        if (checkDirtyBit(EVENTS))
            setFlagAndDirty(EVENTS, saved.equals(events));
    }
}
