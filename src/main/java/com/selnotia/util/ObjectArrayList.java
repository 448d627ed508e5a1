/*
 * Keeps objects in a typed backing array whose component type is fixed when it is built, with a
 * size counter kept apart from capacity. Growth runs through resize and computeCapacity, which
 * grow by a size-dependent step and shrink only on exact requests. Every size change passes
 * through setSize so the onResize hook fires. A Strategy per element class, found by reflection
 * and cached per thread and in a shared default cache, sets the target size and moves the elements
 * for copy and mergeFrom. Searching and removing by object compare identity, not equals.
 */
package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectArrayList extends SortableBase implements MutableCopyOps {
    /**
     * Per-element-class hooks: growCapacity picks the size a copy resizes to, and copyBackward and
     * copyForward move elements for copy and mergeFrom. forInstance gives the object each list
     * stores.
     */
    public static interface Strategy {
        Strategy forInstance();

        int growCapacity(int requestedCapacity, int oldCapacity, CopyInfo pooled);

        void copyBackward(Object[] inElements, Object[] outElements, int copyCount, ObjectArrayList inList, int size, CopyInfo pooled);

        void copyForward(Object[] inElements, Object[] outElements, int copyCount, ObjectArrayList inList, int size, CopyInfo pooled);
    }

    /**
     * Walks the elements from index 0 and stops at size or at the first null element, since
     * hasNext only tests the prefetched value.
     */
    protected class ElementIterator implements Iterator {

        public void reset() {
            index = 0;
            next = getOrNull(index);
            current = null;
        }

        /**
         * Returns the prefetched element and prefetches the one after, so the list is read one
         * step ahead of the caller.
         */
        public Object next() {
            current = next;
            if (current == null)
                throw new NoSuchElementException();
            next = getOrNull(++index);
            return current;
        }

        public boolean hasNext() {
            return next != null;
        }

        /**
         * Removes the first identical element and steps the index back, because the prefetched
         * element has shifted down one slot. Calling it before any next throws
         * IllegalStateException.
         */
        public void remove() {
            if (current != null) {
                remove2(current);
                index--;
            } else
                throw new IllegalStateException();
        }

        private int index;
        private Object next;
        private Object current;

        protected ElementIterator() {
            reset();
        }
    }

    /**
     * Keeps the requested size and copies the first copyCount elements position for position.
     * copyBackward throws, so copy on a list with this strategy fails with
     * UnsupportedOperationException once the source has elements.
     */
    public static class DefaultStrategy implements Strategy {
        public Strategy forInstance() {
            return this;
        }

        public int growCapacity(int requestedCapacity, int oldCapacity, CopyInfo context) {
            return requestedCapacity;
        }

        public void copyBackward(Object[] inElements, Object[] outElements, int copyCount, ObjectArrayList inList,
                int outOffset, CopyInfo context) {
            throw new UnsupportedOperationException();
        }

        public void copyForward(Object[] inElements, Object[] outElements, int copyCount, ObjectArrayList inList,
                int inOffset, CopyInfo context) {
            System.arraycopy(inElements, 0, outElements, 0, copyCount);
        }

        private static Class emptyTypes[] = new Class[0];

        public DefaultStrategy() {
        }
    }

    private static class StrategyCache {
        // Uses a class's own public s_arrayStrategy field, else inherits one from its
        // superclass or interfaces; results are cached here and in DEFAULT.
        Strategy lookup(Class elementClass) {
            // A null class maps straight to the default strategy without touching either cache.
            if (elementClass == null)
                return defaultStrategy;
            Strategy ret;
            try {
                // This cache is read before the DEFAULT lock is taken; the slow path then checks
                // DEFAULT's map too, so a result found by one cache serves the others.
                ret = (Strategy) strategyCache.get(elementClass);
                if (ret == null) {
                    synchronized (DEFAULT) {
                        if (this != DEFAULT)
                            ret = (Strategy) DEFAULT.strategyCache.get(elementClass);
                        if (ret == null) {
                            Field fields[] = elementClass.getFields();
                            for (int i = 0; i < fields.length && ret == null; i++) {
                                Field field = fields[i];
                                // Only a public field named s_arrayStrategy that this class
                                // declares itself counts, and its value must be a Strategy;
                                // inherited ones are found through the recursion below.
                                if (field.getName().equals("s_arrayStrategy")
                                        && field.getDeclaringClass() == elementClass
                                        && field.get(null) instanceof Strategy)
                                    ret = (Strategy) field.get(null);
                            }
                            if (ret == null) {
                                Class strategyOwner = null;
                                Class interfaces[] = elementClass.getInterfaces();
                                // The index starts one past the interfaces, which picks the
                                // superclass first and then the interfaces from last to first.
                                // Each is resolved recursively through lookup.
                                for (int i = interfaces.length; i >= 0; i--) {
                                    Class superclass = i >= interfaces.length ? elementClass.getSuperclass()
                                            : interfaces[i];
                                    if (superclass != null) {
                                        Strategy superStrategy = lookup(superclass);
                                        if (superStrategy != defaultStrategy) {
                                            // The owner is the class that declares the strategy's
                                            // own class, or the inherited type itself when the
                                            // strategy class is top-level; owners decide which
                                            // inherited strategy is more specific.
                                            Class superStrategyOwner = superStrategy.getClass().getDeclaringClass();
                                            if (superStrategyOwner == null)
                                                superStrategyOwner = superclass;
                                            // A strategy whose owner is a subtype of the current
                                            // owner replaces it, and one whose owner is a
                                            // supertype is ignored. Owners unrelated either way
                                            // raise the ambiguity error, which leaves as an
                                            // UndeclaredThrowableException.
                                            if (ret != null
                                                    && !strategyOwner.isAssignableFrom(superStrategyOwner)) {
                                                if (!superStrategyOwner.isAssignableFrom(strategyOwner))
                                                    throw new InstantiationException(
                                                            (new StringBuilder())
                                                                    .append("Ambiguous Strategy implementations for ")
                                                                    .append(elementClass.getName())
                                                                    .append("  (Inherits from both ")
                                                                    .append(superStrategyOwner.getName())
                                                                    .append(" and ")
                                                                    .append(strategyOwner.getName()).append(")")
                                                                    .toString());
                                            } else {
                                                ret = superStrategy;
                                                strategyOwner = superStrategyOwner;
                                            }
                                        }
                                    }
                                }

                                if (ret == null)
                                    ret = defaultStrategy;
                            }
                            // The result, default included, is stored in the shared map as well as
                            // this cache, so later lookups for the class skip the reflection.
                            DEFAULT.strategyCache.put(elementClass, ret);
                        }
                        strategyCache.put(elementClass, ret);
                    }
                }
            } catch (InstantiationException e) {
                throw new UndeclaredThrowableException(e);
            } catch (IllegalAccessException e) {
                throw new UndeclaredThrowableException(e);
            }
            return ret;
        }

        StrategyCache() {
            strategyCache = new HashMap();
            defaultStrategy = new DefaultStrategy();
        }

        /**
         * Starts from the given cache's entries, copied under its lock. It shares that cache's
         * default strategy so identity checks against it hold across caches.
         */
        StrategyCache(StrategyCache copy) {
            strategyCache = new HashMap();
            synchronized (copy) {
                strategyCache.putAll(copy.strategyCache);
            }
            defaultStrategy = copy.defaultStrategy;
        }

        static StrategyCache DEFAULT = new StrategyCache();
        static ObjectCache copyFactory = new ObjectCache() {
            protected synchronized Object create(CacheOwner cacheOwner) {
                return new StrategyCache(DEFAULT);
            }
        };
        /**
         * Each thread gets its own cache seeded from DEFAULT, and strategyFor uses it for every
         * constructor lookup.
         */
        static ThreadLocal threadLocal = new ThreadLocal() {
            protected synchronized Object initialValue() {
                return new StrategyCache(DEFAULT);
            }
        };
        final HashMap strategyCache;
        private final DefaultStrategy defaultStrategy;

    }

    public ObjectArrayList(Class elementClass) {
        this(elementClass, strategyFor(elementClass));
    }

    /**
     * Takes a per-instance strategy and the component type from copy, but starts empty with no
     * capacity of its own.
     */
    public ObjectArrayList(ObjectArrayList copy, CopyInfo context) {
        super(copy, context);
        strategy = copy.strategy.forInstance();
        initialize(copy.elements.getClass().getComponentType(), 0);
    }

    public ObjectArrayList(Class elementClass, int initialSize) {
        this(elementClass, initialSize, strategyFor(elementClass), false);
    }

    public ObjectArrayList(Class elementClass, int initialSize, boolean initFull) {
        this(elementClass, initialSize, strategyFor(elementClass), initFull);
    }

    public ObjectArrayList(Class elementClass, Strategy strategy) {
        this(elementClass, 0, strategy);
    }

    public ObjectArrayList(Class elementClass, int initialSize, Strategy strategy) {
        this(elementClass, initialSize, strategy, false);
    }

    /**
     * With initFull the list begins holding initialSize slots as elements; otherwise it begins
     * empty with at least that capacity.
     */
    public ObjectArrayList(Class elementClass, int initialSize, Strategy strategy, boolean initFull) {
        this.strategy = strategy.forInstance();
        initialize(elementClass, initialSize);
        setSize(initFull ? initialSize : 0);
    }

    private static Strategy strategyFor(Class elementClass) {
        return ((StrategyCache) StrategyCache.threadLocal.get()).lookup(elementClass);
    }

    protected final Strategy getStrategy() {
        return strategy;
    }

    public Object[] getElements() {
        return elements;
    }

    /**
     * Returns a new array of the list's component type holding exactly size elements, whereas
     * getElements hands out the backing array with its spare capacity.
     */
    public Object[] toArray() {
        Object ret[] = (Object[]) Array.newInstance(elements.getClass().getComponentType(), size);
        System.arraycopy(elements, 0, ret, 0, size);
        return ret;
    }

    /**
     * Returns the new element's index, which is the old size.
     */
    public int add(Object elt) {
        int index = size;
        resize(index + 1, false);
        elements[index] = elt;
        return index;
    }

    public boolean isFixedSize() {
        return false;
    }

    public void insert(Object elt, int index) {
        insertGap(index, 1);
        elements[index] = elt;
    }

    /**
     * Indices at or past size are ignored, and the size never changes.
     */
    public void clearAt(int n) {
        if (n < size)
            elements[n] = null;
    }

    /**
     * Bounds are clamped to the capacity rather than the size, and numElements becomes an
     * exclusive end index: with capacity 10, start 8 and count 5 it clears slots 8 and 9.
     */
    public void clearRange(int startIndex, int numElements) {
        startIndex = Math.min(startIndex, elements.length);
        numElements = Math.min(startIndex + numElements, elements.length);
        Arrays.fill(elements, startIndex, numElements, null);
    }

    /**
     * Also drops the capacity to a zero-length array of the same component type; nullAndClear
     * instead keeps the array and nulls every slot.
     */
    public void clear() {
        setSize(0);
        if (elements.length > 0)
            setElements(allocate(0));
    }

    public void nullAndClear() {
        if (elements != null)
            Arrays.fill(elements, null);
        setSize(0);
    }

    /**
     * The new list gets the same component type but looks its strategy up again by class instead
     * of reusing this list's.
     */
    public Mutable newInstance(CopyInfo context) {
        return new ObjectArrayList(getComponentType2());
    }

    public void copyFrom(Const c, CopyInfo pooled) {
        throw new UnsupportedOperationException();
    }

    public boolean containsIdentity(Object obj) {
        for (int i = 0; i < size; i++)
            if (obj == elements[i])
                return true;

        return false;
    }

    /**
     * An empty source empties this list; otherwise the list is resized to what the strategy asks
     * for, and that new size is passed as the strategy's last argument. noOverwrite true selects
     * copyBackward, used by copy; false selects copyForward, used by mergeFrom and snapshot.
     */
    protected void copyWith(Const copyArehare, CopyInfo context, boolean noOverwrite) {
        ObjectArrayList copy = (ObjectArrayList) copyArehare;
        if (copy.size == 0)
            clear();
        else {
            resize(strategy.growCapacity(copy.size, size, context), false);
            if (noOverwrite)
                strategy.copyBackward(copy.elements, elements, Math.min(size, copy.size), copy, size,
                        context);
            else
                strategy.copyForward(copy.elements, elements, Math.min(size, copy.size), copy, size,
                        context);
        }
    }

    public final void copy(Const copy, CopyInfo context) {
        copyWith(copy, context, true);
    }

    public final void mergeFrom(Const copy, CopyInfo context) {
        copyWith(copy, context, false);
    }

    /**
     * Builds a fresh list through mergeFrom, so under the default strategy it holds the same
     * element references.
     */
    public final Const snapshot(CopyInfo context) {
        ObjectArrayList ret = (ObjectArrayList) newInstance(context);
        ret.mergeFrom(this, context);
        return ret;
    }

    /**
     * Sets the size to the source's and copies its element references one for one, bypassing the
     * strategy.
     */
    public void replaceWith(Const copy, CopyInfo context) {
        ObjectArrayList c = (ObjectArrayList) copy;
        resize(c.size(), false);
        System.arraycopy(c.elements, 0, elements, 0, size());
    }

    /**
     * Copies through replaceWith, so the new list holds the same element objects as this one.
     */
    public final Const deepCopy(CopyInfo context) {
        ObjectArrayList ret = (ObjectArrayList) newInstance(context);
        ret.replaceWith(this, context);
        return ret;
    }

    /**
     * Shifts the tail left over the removed range and nulls the freed slots at the end. With size
     * 5, removing 2 from index 1 moves elements 3 and 4 to slots 1 and 2, nulls slots 3 and 4, and
     * leaves size 3.
     */
    public void removeRange(int index, int count) {
        int end = index + count;
        int size2 = size - count;
        for (int i = end; i < size; i++)
            elements[i - count] = elements[i];

        for (int i = size2; i < size; i++)
            elements[i] = null;

        setSize(size - count);
    }

    /**
     * Compares by identity and returns the first match; a null argument gives -1 even when null
     * elements are present.
     */
    public int indexOf(Object obj) {
        if (obj != null) {
            for (int i = 0; i < size; i++)
                if (obj == elements[i])
                    return i;

        }
        return -1;
    }

    /**
     * Compares two elements with the collation options of token, or by their own order where
     * token is null.
     */
    protected int compare(Const lhs, Const rhs, Token token) {
        return token != null ? lhs.compare(rhs, token) : lhs.compare(rhs);
    }

    public Class getComponentType2() {
        return elements.getClass().getComponentType();
    }

    /**
     * Returns the first non-null index. When there is none it returns size minus one, or -1 for an
     * empty list, so a non-negative result alone does not prove a non-null element.
     */
    public int firstNonNullIndex() {
        int i = -1;
        do {
            if (i + 1 >= size)
                break;
            if (elements[++i] == null)
                continue;
            return i;
        } while (true);
        return i;
    }

    /**
     * An index at or past size gives null, but a negative index still throws.
     */
    public final Object getOrNull(int index) {
        return index < size ? elements[index] : null;
    }

    /**
     * Not checked against size, so any index below the capacity can be read.
     */
    public final Object getAt(int index) {
        return elements[index];
    }

    public final int size() {
        return size;
    }

    public void ensureSize(int n) {
        if (n > size)
            resize(n, false);
    }

    /**
     * Here size is the gap width and this.size the element count. Inside the list the tail moves
     * right by the gap and the opened slots are nulled. At or past the end the list just grows to
     * startIndex plus the gap.
     */
    public void insertGap(int startIndex, int size) {
        if (startIndex < this.size)
            moveRange(startIndex, startIndex + size, this.size - startIndex);
        else
            resize(startIndex + size, false);
    }

    public final boolean isEmpty() {
        return size == 0;
    }

    /**
     * sz is clamped to what exists from fromIndex up to size. A move to the right grows the size
     * to cover the destination and nulls the vacated part of the source; a move to the left keeps
     * the size. Inserting one slot at index 1 of 3 elements calls moveRange(1, 2, 2): the size
     * grows to 4, slots 1 and 2 move to 2 and 3, and slot 1 is cleared.
     */
    public void moveRange(int fromIndex, int toIndex, int sz) {
        sz = Math.max(0, Math.min(sz, size - fromIndex));
        if (fromIndex < toIndex)
            ensureSize(toIndex + sz);
        if (fromIndex < size)
            System.arraycopy(elements, fromIndex, elements, toIndex, sz);
        // For a left move that overlaps, only the source slots past the destination's end are
        // cleared; without overlap the whole source range is cleared.
        if (fromIndex < toIndex)
            clearRange(fromIndex, Math.min(sz, toIndex - fromIndex));
        else if (fromIndex < toIndex + sz)
            clearRange(toIndex + sz, fromIndex - toIndex);
        else
            clearRange(fromIndex, sz);
    }

    /**
     * Needs a non-empty list, since on an empty one elements[-1] throws
     * ArrayIndexOutOfBoundsException; the vacated slot is nulled.
     */
    public Object pop() {
        Object o = elements[size - 1];
        elements[size - 1] = null;
        setSize(size - 1);
        return o;
    }

    /**
     * Capacity comes from computeCapacity, which on a fresh list gives at least 4 for any positive
     * request. initialSize 2 gives capacity 4, 10 gives 10, and zero gives an empty array.
     */
    public void initialize(Class elementClass, int initialSize) {
        setElements(createArray(elementClass, computeCapacity(initialSize, false)));
        setSize(0);
    }

    /**
     * Resizes to cap and then reports size zero, while slots below cap keep whatever resize left
     * in them.
     */
    public void reserve(int cap) {
        resize(cap, false);
        setSize(0);
    }

    /**
     * Adjusts capacity through resize, then restores the size that was there before.
     */
    public void reserveKeepSize(int cap) {
        int sz = size;
        resize(cap, false);
        setSize(sz);
    }

    public void append(Object element) {
        add(element);
    }

    /**
     * Removes only the first identical element; with assertions off an absent object is ignored.
     */
    public void remove2(Object obj) {
        assert indexOf(obj) >= 0;
        int index = indexOf(obj);
        if (index >= 0)
            removeRange(index, 1);
    }

    /**
     * Grows the size to idx plus 1 when needed before storing, whereas set stores with no size or
     * growth check.
     */
    public final void putGrowing(int idx, Object elem) {
        ensureSize(idx + 1);
        elements[idx] = elem;
    }

    public final void set(int idx, Object elem) {
        elements[idx] = elem;
    }

    /**
     * Grows by a sixth of the size, clamped to 4..1024: size 12 gives 4, size 60 gives 10, and
     * size 12000 gives 1024.
     */
    public int growthIncrement() {
        return Math.min(1024, Math.max(4, size / 6));
    }

    /**
     * An exact request returns the count itself, so it can shrink. Otherwise capacity never drops
     * and grows by at least growthIncrement. With capacity 10 and size 10, a request for 11 gives
     * 14 and a request for 30 gives 30.
     */
    protected final int computeCapacity(int elementCount, boolean exact) {
        int oldCapacity = elements == null ? 0 : elements.length;
        int newCapacity = elementCount;
        if (!exact) {
            if (newCapacity > oldCapacity) {
                newCapacity = oldCapacity + growthIncrement();
                if (newCapacity < elementCount)
                    newCapacity = elementCount;
            } else {
                newCapacity = oldCapacity;
            }
        }
        return newCapacity;
    }

    /**
     * Each change of size passes through here so onResize sees it.
     */
    private void setSize(int sz) {
        size = sz;
        onResize();
    }

    protected void onResize() {
    }

    /**
     * Slots dropped by a smaller size are nulled first, and the array is reallocated only when the
     * capacity changes. Only exact requests can shrink it, and if allocating the smaller array
     * runs out of memory the larger one stays.
     */
    public void resize(int elementCount, boolean exact) {
        int oldCapacity = elements == null ? 0 : elements.length;
        int newCapacity = computeCapacity(elementCount, exact);
        if (elementCount < size)
            clearRange(elementCount, size - elementCount);
        if (newCapacity != oldCapacity) {
            if (newCapacity > oldCapacity) {
                Object temp[] = allocate(newCapacity);
                if (oldCapacity > 0)
                    System.arraycopy(elements, 0, temp, 0, oldCapacity);
                setElements(temp);
            } else if (newCapacity > 0) {
                try {
                    Object temp[] = allocate(newCapacity);
                    System.arraycopy(elements, 0, temp, 0, newCapacity);
                    setElements(temp);
                } catch (OutOfMemoryError e) {
                }
            } else {
                // A capacity of zero goes through clear, which installs an empty array and resets
                // the size before the final setSize.
                clear();
            }
        }
        setSize(elementCount);
    }

    /**
     * Drops trailing null elements and reallocates to the exact remaining size; any Throwable from
     * that resize is swallowed.
     */
    public void shrink() {
        int newSize = size;
        for (; newSize > 0 && elements[newSize - 1] == null; newSize--)
            ;
        if (newSize < size) {
            try {
                resize(newSize, true);
            } catch (Throwable e) {
            }
        }
    }

    /**
     * All array swaps go through this method, so a subclass can override it to observe or replace
     * the backing array.
     */
    protected void setElements(Object temp[]) {
        elements = temp;
    }

    /**
     * Uses the current array's component type, so the element class stays the same as the array
     * grows.
     */
    protected Object[] allocate(int newCapacity) {
        return createArray(elements.getClass().getComponentType(), newCapacity);
    }

    protected Object[] createArray(Class elementClass, int size) {
        return (Object[]) Array.newInstance(elementClass, size);
    }

    public Iterator iterator() {
        return new ElementIterator();
    }

    private final Strategy strategy;
    /**
     * Backing array: its length is the capacity, and only the first size slots count as elements.
     */
    protected Object elements[];
    private int size;
}
