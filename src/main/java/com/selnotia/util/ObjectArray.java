/*
 * Stores objects in a growable typed array whose length is the capacity, while size counts the
 * slots in use. Many operations go through reallocate, which sets the size and resizes the array
 * through computeCapacity. An ArrayStrategy decides how copyFrom, copy and mergeFrom transfer
 * elements. Strategies are looked up per element class in a per-thread StrategyCache backed by one
 * shared cache. Search and removal compare by reference identity, and ElementIterator walks the
 * slots up to the first null.
 */
package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class ObjectArray extends AbstractValue implements ConstOperations
{
	protected class ElementIterator implements Iterator
	{
		/**
		 * nextElement is read one slot ahead. A null there ends iteration, so a null element
		 * inside the size stops it early.
		 */
		private Object nextElement;
		private Object current;
		private int index;

		public void rewind()
		{
			this.index = 0;
			this.nextElement = getOrNull(this.index);
			this.current = null;
		}

		@Override
		public Object next()
		{
			this.current = this.nextElement;
			if (this.current == null)
			{
				throw new NoSuchElementException();
			}
			else
			{
				this.nextElement = getOrNull(++this.index);
				return this.current;
			}
		}

		@Override
		public boolean hasNext()
		{
			return this.nextElement != null;
		}

		/**
		 * Removes the first slot holding current and steps index back so the prefetched element
		 * keeps its place. With [a,b,c], next() returns a and sets index to 1; remove gives [b,c]
		 * with index 0, and the next call returns b and prefetches c.
		 */
		@Override
		public void remove()
		{
			if (this.current == null)
			{
				throw new IllegalStateException();
			}
			else
			{
				ObjectArray.this.remove(this.current);
				--this.index;
			}
		}

		protected ElementIterator()
		{
			this.rewind();
		}
	}

	/**
	 * Serves classes with no strategy of their own. Capacity is exactly the requested count and
	 * copying copies references. Moving throws, so copy on an array using this strategy throws
	 * UnsupportedOperationException.
	 */
	public static class DefaultArrayStrategy implements ArrayStrategy
	{
		private static Class[] emptyClasses = new Class[0];

		@Override
		public ArrayStrategy asShared()
		{
			return this;
		}

		@Override
		public int capacityFor(int required, int current, CopyInfo copyInfo)
		{
			return required;
		}

		@Override
		public void moveElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
			throw new UnsupportedOperationException();
		}

		@Override
		public void copyElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
			System.arraycopy(source, 0, target, 0, count);
		}
	}

	/**
	 * capacityFor picks the capacity copyFrom reallocates to, and copyElements or moveElements
	 * then fill count slots of target from source. asShared yields the instance an array keeps.
	 */
	public interface ArrayStrategy
	{
		ArrayStrategy asShared();

		int capacityFor(int required, int current, CopyInfo copyInfo);

		void moveElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo);

		void copyElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo);
	}

	/**
	 * A strategy that copies element references; subclasses override the steps they change.
	 * allocateElements makes the target slots ready, shareElements fills them with shared copies,
	 * and copy, copyElements and moveElements all copy by default.
	 */
	public abstract static class StrategyBase implements ArrayStrategy
	{
		@Override
		public ArrayStrategy asShared()
		{
			return this;
		}

		@Override
		public int capacityFor(int required, int current, CopyInfo copyInfo)
		{
			return required;
		}

		public int computeCapacity(int required, int current, CopyInfo copyInfo)
		{
			return capacityFor(required, current, copyInfo);
		}

		public void allocateElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
		}

		public void shareElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
			System.arraycopy(source, 0, target, 0, count);
		}

		@Override
		public void copyElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
			System.arraycopy(source, 0, target, 0, count);
		}

		@Override
		public void moveElements(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
			copyElements(source, target, count, sourceArray, targetSize, copyInfo);
		}

		public void copy(Object[] source, Object[] target, int count, ObjectArray sourceArray, int targetSize, CopyInfo copyInfo)
		{
			copyElements(source, target, count, sourceArray, targetSize, copyInfo);
		}
	}

	/**
	 * shared is one process-wide cache. perThread and sharedFactory hand out copies seeded from
	 * it, so most lookups hit an unlocked local map and only misses take the lock on shared.
	 */
	private static class StrategyCache
	{
		static StrategyCache shared = new StrategyCache();
		static ContextSlot sharedFactory = new ContextSlot()
		{
			@Override
			protected synchronized Object create(EngineContext context)
			{
				StrategyCache sharedCache = StrategyCache.shared;
				return new StrategyCache(StrategyCache.shared);
			}
		};

		static ThreadLocal perThread = new ThreadLocal()
		{
			@Override
			protected synchronized Object initialValue()
			{
				StrategyCache sharedCache = StrategyCache.shared;
				return new StrategyCache(StrategyCache.shared);
			}
		};
		/**
		 * Maps each looked-up class, or interface, to its resolved strategy, including the
		 * default.
		 */
		final HashMap strategies = new HashMap();
		/**
		 * Copies made from shared reuse its default instance, so identity checks against it work
		 * in every cache.
		 */
		private final DefaultArrayStrategy defaultStrategy;

		// Uses a public "s_arrayStrategy" field declared by the class itself,
		// else the strategy inherited from its superclass or interfaces.
		ArrayStrategy strategyFor(Class type)
		{
			if (type == null)
			{
				return this.defaultStrategy;
			}
			else
			{
				try
				{
					Object strategy = this.strategies.get(type);
					if (strategy == null)
					{
						// Misses lock shared, so its map is read and written under one lock. The
						// lock is reentrant, which lets the recursive lookups for parents below
						// take it again.
						synchronized (shared)
						{
							if (this != shared)
							{
								strategy = shared.strategies.get(type);
							}

							if (strategy == null)
							{
								Field[] fields = type.getFields();

								for (int fieldIndex = 0; fieldIndex < fields.length && strategy == null; ++fieldIndex)
								{
									Field field = fields[fieldIndex];
									if (field.getName().equals("s_arrayStrategy") && field.getDeclaringClass() == type)
									{
										strategy = field.get((Object)null);
									}
								}

								if (strategy == null)
								{
									Class strategyOwner = null;
									Class[] interfaces = type.getInterfaces();

									// An index equal to interfaces.length stands for the
									// superclass, so the superclass is tried first and then the
									// interfaces from last to first.
									int index = interfaces.length;

									while (true)
									{
										while (index >= 0)
										{
											Class parent = index >= interfaces.length ? type.getSuperclass() : interfaces[index];
											if (parent != null)
											{
												ArrayStrategy inherited = this.strategyFor(parent);
												// Only a non-default strategy counts. Its owner is
												// the class enclosing the strategy's class. A
												// strategy owned by a subclass of the current owner
												// replaces the current one, and one owned by a
												// superclass is ignored. Unrelated owners are an
												// error, thrown as InstantiationException and
												// wrapped below.
												if (inherited != this.defaultStrategy)
												{
													Class declaringClass = inherited.getClass().getDeclaringClass();
													if (strategy != null && !strategyOwner.isAssignableFrom(declaringClass))
													{
														if (!declaringClass.isAssignableFrom(strategyOwner))
														{
															throw new InstantiationException("Ambiguous Strategy implementations for " + type.getName() + "  (Inherits from both " + declaringClass.getName() + " and " + strategyOwner.getName() + ")");
														}
													}
													else
													{
														strategy = inherited;
														strategyOwner = declaringClass;
													}
												}
											}

											--index;
										}

										// No parent supplied a strategy, so the default applies;
										// the break ends the loop after this single pass.
										if (strategy == null)
										{
											strategy = this.defaultStrategy;
										}
										break;
									}
								}

								// Storing in shared lets other threads find the result on their
								// next miss without reflection; storing locally gives this thread
								// unlocked hits.
								shared.strategies.put(type, strategy);
							}

							this.strategies.put(type, strategy);
							return (ArrayStrategy)strategy;
						}
					}
					else
					{
						return (ArrayStrategy)strategy;
					}
				}
				catch (InstantiationException e)
				{
					// Reflection and ambiguity failures reach callers as unchecked exceptions.
					throw new UndeclaredThrowableException(e);
				}
				catch (IllegalAccessException e)
				{
					throw new UndeclaredThrowableException(e);
				}
			}
		}

		StrategyCache()
		{
			this.defaultStrategy = new DefaultArrayStrategy();
		}

		/**
		 * Copies the source map under its lock so the snapshot is consistent.
		 */
		StrategyCache(StrategyCache source)
		{
			synchronized (source)
			{
				this.strategies.putAll(source.strategies);
			}
			this.defaultStrategy = source.defaultStrategy;
		}
	}

	private final ArrayStrategy strategy;
	/**
	 * elements.length is the capacity; only the first size slots are in use.
	 */
	protected Object[] elements;
	private int size;

	public ObjectArray(Class arrayType)
	{
		this(arrayType, strategyOf(arrayType));
	}

	/**
	 * Starts empty, with the source's component type and strategy; elements are not copied here.
	 */
	public ObjectArray(ObjectArray copyFrom, CopyInfo cp)
	{
		super(copyFrom, cp);
		this.strategy = copyFrom.strategy.asShared();
		this.allocate(copyFrom.elements.getClass().getComponentType(), 0);
	}

	public ObjectArray(Class arrayType, int capacity)
	{
		this(arrayType, capacity, strategyOf(arrayType), false);
	}

	public ObjectArray(Class arrayType, int capacity, boolean fixedSize)
	{
		this(arrayType, capacity, strategyOf(arrayType), fixedSize);
	}

	public ObjectArray(Class arrayType, ArrayStrategy arrayStrategy)
	{
		this(arrayType, 0, arrayStrategy);
	}

	public ObjectArray(Class arrayType, int capacity, ArrayStrategy arrayStrategy)
	{
		this(arrayType, capacity, arrayStrategy, false);
	}

	/**
	 * From an empty array, allocate rounds a small capacity up to the minimum growth: capacity 2
	 * gives an array of length 4. With fixedSize, the size equals the requested capacity and every
	 * slot starts null.
	 */
	public ObjectArray(Class arrayType, int capacity, ArrayStrategy arrayStrategy, boolean fixedSize)
	{
		this.strategy = arrayStrategy.asShared();
		this.allocate(arrayType, capacity);
		this.setSize(fixedSize ? capacity : 0);
	}

	/**
	 * Looks the strategy up in the calling thread's cache.
	 */
	private static ArrayStrategy strategyOf(Class arrayType)
	{
		StrategyCache caches = (StrategyCache)StrategyCache.perThread.get();
		return caches.strategyFor(arrayType);
	}

	protected final ArrayStrategy getStrategy()
	{
		return this.strategy;
	}

	public Object[] getElements()
	{
		return this.elements;
	}

	/**
	 * The result holds exactly size slots and has the same component type.
	 */
	public Object[] copyOfElements()
	{
		Object[] result = (Object[])Array.newInstance(this.elements.getClass().getComponentType(), this.size);
		System.arraycopy(this.elements, 0, result, 0, this.size);
		return result;
	}

	/**
	 * reallocate grows the capacity if needed and raises size to index+1 before the store; for
	 * example, size 3 returns index 3 and leaves size 4.
	 */
	public int append(Object add)
	{
		int index = this.size;
		this.reallocate(index + 1, false);
		this.elements[index] = add;
		return index;
	}

	public boolean isFixedSize()
	{
		return false;
	}

	public void insertElement(Object element, int index)
	{
		this.insertGap(index, 1);
		this.elements[index] = element;
	}

	/**
	 * An index at or past size changes nothing.
	 */
	public void clearAt(int index)
	{
		if (index < this.size)
		{
			this.elements[index] = null;
		}

	}

	/**
	 * Both ends are clamped to the capacity, not the size, so slots past size can be cleared too.
	 */
	public void clearRange(int start, int count)
	{
		int from = Math.min(start, this.elements.length);
		Arrays.fill(this.elements, from, Math.min(from + count, this.elements.length), (Object)null);
	}

	/**
	 * Unlike reset, this also replaces the storage with an empty array, so the capacity drops to
	 * 0.
	 */
	@Override
	public void clear()
	{
		this.setSize(0);
		if (this.elements.length > 0)
		{
			this.setArray(this.newArray(0));
		}

	}

	/**
	 * Nulls every slot but keeps the current capacity.
	 */
	public void reset()
	{
		if (this.elements != null)
		{
			Arrays.fill(this.elements, (Object)null);
		}

		this.setSize(0);
	}

	/**
	 * The new array looks up a strategy for the component type instead of reusing this array's
	 * strategy.
	 */
	@Override
	public Mutable newInstance(CopyInfo copyinfo)
	{
		return new ObjectArray(this.getComponentType());
	}

	@Override
	public void copyInto(Const source, CopyInfo copyInfo)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Compares by identity, so contains(null) is true when any slot inside the size is null.
	 */
	public boolean containsRef(Object element)
	{
		for (int index = 0; index < this.size; ++index)
		{
			if (element == this.elements[index])
			{
				return true;
			}
		}

		return false;
	}

	public boolean contains(Object element)
	{
		return this.containsRef(element);
	}

	/**
	 * Copies the elements of source into this array, through the strategy's copyElements.
	 */
	public void copyFrom(Const source, CopyInfo copyInfo)
	{
		this.copyFrom(source, copyInfo, false);
	}

	/**
	 * Takes the elements of source as a clone of it.
	 */
	protected void cloneFrom(Const source, CopyInfo copyInfo, boolean forUpdate)
	{
		this.copyFrom(source, copyInfo);
	}

	/**
	 * An empty source clears this array, including its storage.
	 */
	protected void copyFrom(Const source, CopyInfo copyInfo, boolean move)
	{
		ObjectArray other = (ObjectArray)source;
		if (other.size == 0)
		{
			this.clear();
		}
		else
		{
			// The default strategy asks for other.size. reallocate sets size to whatever
			// capacityFor returns, and only min(size, other.size) slots are filled.
			this.reallocate(this.strategy.capacityFor(other.size, this.size, copyInfo), false);
			if (move)
			{
				this.strategy.moveElements(other.elements, this.elements, Math.min(this.size, other.size), other, this.size, copyInfo);
			}
			else
			{
				this.strategy.copyElements(other.elements, this.elements, Math.min(this.size, other.size), other, this.size, copyInfo);
			}
		}
	}

	/**
	 * Takes the move path, so the strategy's moveElements does the work.
	 */
	@Override
	public final void copy(Const const1, CopyInfo copyinfo)
	{
		this.copyFrom(const1, copyinfo, true);
	}

	@Override
	public final void mergeFrom(Const source, CopyInfo copyInfo)
	{
		this.copyFrom(source, copyInfo, false);
	}

	/**
	 * The view is a new instance filled through the copy path of mergeFrom.
	 */
	@Override
	public final Const createView(CopyInfo copyInfo)
	{
		ObjectArray view = (ObjectArray)this.newInstance(copyInfo);
		view.mergeFrom(this, copyInfo);
		return view;
	}

	/**
	 * Copies references directly and does not use the strategy.
	 */
	@Override
	public void assignFrom(Const source, CopyInfo copyInfo)
	{
		ObjectArray other = (ObjectArray)source;
		this.reallocate(other.size(), false);
		System.arraycopy(other.elements, 0, this.elements, 0, this.size());
	}

	public final Const duplicate(CopyInfo copyInfo)
	{
		ObjectArray copy = (ObjectArray)this.newInstance(copyInfo);
		copy.assignFrom(this, copyInfo);
		return copy;
	}

	/**
	 * Shifts the tail down and nulls the freed slots. [a,b,c,d,e] with start 1 and count 2 becomes
	 * [a,d,e,null,null] with size 3, and the capacity is kept.
	 */
	public void removeRange(int start, int count)
	{
		int newSize = this.size - count;
		int first = start + count;

		int index;
		for (index = first; index < this.size; ++index)
		{
			this.elements[index - count] = this.elements[index];
		}

		int clearIndex = newSize;

		while (clearIndex < this.size)
		{
			this.elements[clearIndex++] = null;
		}

		this.setSize(this.size - count);
	}

	public void remove(int start, int count)
	{
		this.removeRange(start, count);
	}

	/**
	 * A null argument gives -1 even when a null slot exists, so remove(null) does nothing.
	 */
	public int indexOf(Object element)
	{
		if (element != null)
		{
			for (int index = 0; index < this.size; ++index)
			{
				if (element == this.elements[index])
				{
					return index;
				}
			}
		}

		return -1;
	}

	public Class getComponentType()
	{
		return this.elements.getClass().getComponentType();
	}

	public int leadingNullCount()
	{
		int index;
		for (index = 0; index < this.size && this.elements[index] == null; ++index)
		{
			;
		}

		return index;
	}

	/**
	 * A negative index still throws; only indexes at or past size give null.
	 */
	public final Object getOrNull(int index)
	{
		return index < this.size ? this.elements[index] : null;
	}

	/**
	 * Checks only against the array length, so slots between size and capacity can be read.
	 */
	public Object get(int index)
	{
		return this.elements[index];
	}

	public final int size()
	{
		return this.size;
	}

	/**
	 * Raises the logical size as well as the capacity: size 2 with minLen 5 leaves size 5 and the
	 * new slots null.
	 */
	public void ensureCapacity(int minLen)
	{
		if (minLen > this.size)
		{
			this.reallocate(minLen, false);
		}

	}

	/**
	 * Opens size null slots at index. [a,b,c] with index 1 and size 1 becomes [a,null,b,c] with
	 * size 4. An index at or past the end extends the size to index+size instead.
	 */
	public void insertGap(int index, int size)
	{
		if (index < this.size)
		{
			this.shiftRange(index, index + size, this.size - index);
		}
		else
		{
			this.reallocate(index + size, false);
		}

	}

	@Override
	public final boolean isEmpty()
	{
		return this.size == 0;
	}

	/**
	 * Sorts the elements into the order of their compare; elements that compare equal keep their
	 * order.
	 */
	public void sort()
	{
		Arrays.sort(this.elements, 0, this.size, new java.util.Comparator()
		{
			// Every element inside the size must be a Const, because each is cast before compare.
			public int compare(Object first, Object second)
			{
				return ((Const) first).compare((Const) second);
			}
		});
	}

	/**
	 * Moving right raises the size to cover destPos+moved and nulls the vacated head of the source
	 * range. Moving left nulls only the source slots not overwritten; for example, size 5 with
	 * shiftRange(2,1,3) copies slots 2..4 to 1..3 and nulls slot 4. A left move never lowers the
	 * size.
	 */
	public void shiftRange(int srcPos, int destPos, int count)
	{
		int moved = Math.max(0, Math.min(count, this.size - srcPos));
		if (srcPos < destPos)
		{
			this.ensureCapacity(destPos + moved);
		}

		if (srcPos < this.size)
		{
			System.arraycopy(this.elements, srcPos, this.elements, destPos, moved);
		}

		if (srcPos < destPos)
		{
			this.clearRange(srcPos, Math.min(moved, destPos - srcPos));
		}
		else if (srcPos < destPos + moved)
		{
			this.clearRange(destPos + moved, srcPos - destPos);
		}
		else
		{
			this.clearRange(srcPos, moved);
		}

	}

	/**
	 * Returns the last element and nulls its slot.
	 */
	public Object pop()
	{
		Object last = this.elements[--this.size];
		this.elements[this.size] = null;
		return last;
	}

	/**
	 * Replaces the storage, so existing elements are dropped; see computeCapacity for the
	 * rounding.
	 */
	public void allocate(Class type, int capacity)
	{
		this.setArray(this.newArrayOf(type, this.computeCapacity(capacity, false)));
		this.setSize(0);
	}

	/**
	 * Grows the capacity to hold size slots but leaves the array logically empty.
	 */
	public void allocateEmpty(int size)
	{
		this.reallocate(size, false);
		this.setSize(0);
	}

	/**
	 * Capacity grows to hold len; the elements and the logical size stay as they were.
	 */
	public void resize(int len)
	{
		int oldSize = this.size;
		this.reallocate(Math.max(len, oldSize), false);
		this.setSize(oldSize);
	}

	public int add(Object v)
	{
		return this.append(v);
	}

	public void remove(Object element)
	{
		int index = this.indexOf(element);
		if (index >= 0)
		{
			this.removeRange(index, 1);
		}

	}

	public void removeElement(Object element)
	{
		this.remove(element);
	}

	/**
	 * An index past the size extends the size to index+1, with any slots in between left null.
	 */
	public final void setElement(int index, Object element)
	{
		this.ensureCapacity(index + 1);
		this.elements[index] = element;
	}

	/**
	 * Does no capacity or size check and leaves the size unchanged.
	 */
	public final void putElement(int i, Object value)
	{
		this.elements[i] = value;
	}

	/**
	 * One sixth of the size, clamped to 4..1024; for example, size 60 gives 10 and size 12000
	 * gives 1024.
	 */
	public int defaultGrowth()
	{
		return Math.min(1024, Math.max(4, this.size / 6));
	}

	/**
	 * safely returns minLen exactly. Otherwise the capacity never shrinks, and growth adds at
	 * least defaultGrowth: length 60, size 60 and minLen 61 give 70.
	 */
	protected final int computeCapacity(int minLen, boolean safely)
	{
		int length = this.elements != null ? this.elements.length : 0;
		int capacity = minLen;
		if (!safely)
		{
			if (minLen > length)
			{
				capacity = length + this.defaultGrowth();
				if (capacity < minLen)
				{
					capacity = minLen;
				}
			}
			else
			{
				capacity = length;
			}
		}

		return capacity;
	}

	/**
	 * reallocate, allocate, clear, reset and removeRange change the size through here, so
	 * onSizeChanged sees those changes.
	 */
	private void setSize(int newSize)
	{
		this.size = newSize;
		this.onSizeChanged();
	}

	protected void onSizeChanged()
	{
	}

	/**
	 * Sets the size to newLen, as reallocate does.
	 */
	public void adjust(int newLen, boolean safely)
	{
		this.reallocate(newLen, safely);
	}

	/**
	 * The size always ends at newLen. Slots dropped by a smaller size are nulled first. A smaller
	 * array is only possible with safely, because computeCapacity otherwise keeps the current
	 * length.
	 */
	public void reallocate(int newLen, boolean safely)
	{
		int length = this.elements != null ? this.elements.length : 0;
		int capacity = this.computeCapacity(newLen, safely);
		if (newLen < this.size)
		{
			this.clearRange(newLen, this.size - newLen);
		}

		if (capacity != length)
		{
			if (capacity > length)
			{
				Object[] grown = this.newArray(capacity);
				if (length > 0)
				{
					System.arraycopy(this.elements, 0, grown, 0, length);
				}

				this.setArray(grown);
			}
			else if (capacity > 0)
			{
				// If the smaller array cannot be allocated, the larger one stays in use.
				try
				{
					Object[] shrunk = this.newArray(capacity);
					System.arraycopy(this.elements, 0, shrunk, 0, capacity);
					this.setArray(shrunk);
				}
				catch (OutOfMemoryError e)
				{
					;
				}
			}
			else
			{
				// A target capacity of 0 replaces the storage with an empty array; the size is
				// then set to newLen, which is 0 here.
				this.clear();
			}
		}

		this.setSize(newLen);
	}

	/**
	 * Trims trailing nulls and sizes the array to fit exactly: size 5 with the last two slots null
	 * leaves size 3 and capacity 3. Any failure leaves the array as it was.
	 */
	@Override
	public void shrink()
	{
		int newSize;
		for (newSize = this.size; newSize > 0 && this.elements[newSize - 1] == null; --newSize)
		{
			;
		}

		if (newSize < this.size)
		{
			try
			{
				this.reallocate(newSize, true);
			}
			catch (Throwable e)
			{
				;
			}
		}

	}

	protected void setArray(Object[] newArray)
	{
		this.elements = newArray;
	}

	/**
	 * The component type comes from the current array, so elements must already exist.
	 */
	protected Object[] newArray(int len)
	{
		return this.newArrayOf(this.elements.getClass().getComponentType(), len);
	}

	protected Object[] newArrayOf(Class type, int len)
	{
		return (Object[])Array.newInstance(type, len);
	}

	/**
	 * Each call returns a new iterator that starts at slot 0.
	 */
	public Iterator iterator()
	{
		return new ObjectArray.ElementIterator();
	}
}
