package com.selnotia.util;

import java.util.Arrays;

public class Pooled {
	private static final class SharedSlots {
		private static int counter = 0;

		static synchronized int nextSlot() {
			return counter++;
		}

		/**
		 * Slot numbers are global across instances. The array starts just past the slots issued so
		 * far and grows to slot+8 when needed.
		 */
		private SharedConst[] slots = new SharedConst[counter + 8];

		void clear() {
			Arrays.fill(slots, null);
		}

		void set(int slot, SharedConst value) {
			if (slot >= slots.length) {
				SharedConst[] grown = new SharedConst[slot + 8];
				System.arraycopy(slots, 0, grown, 0, slots.length);
				slots = grown;
			}
			slots[slot] = value;
		}
	}

	private static final class SharedIndex {
		private SharedConst[] consts = new SharedConst[32];

		private int size = 0;
		private int markIndex = Integer.MAX_VALUE;

		private long savedSize = 0;

		private long baseId = nextBase();
		private long currentBase = baseId;

		long add(SharedConst from, SharedConst value) {
			// Nothing is registered for 0. Bases start at 1<<32, so 0 never passes isValid.
			if (from == value)
				return 0;

			if (size == consts.length) {
				SharedConst[] newConsts = new SharedConst[consts.length * 2];
				System.arraycopy(consts, 0, newConsts, 0, consts.length);
				consts = newConsts;
			}
			consts[size] = value;
			// The reference packs the current base in the upper 32 bits and the index in the lower
			// 32. Base 3<<32 at index 5 gives 0x300000005.
			return (currentBase | size++);
		}

		SharedConst get(long id, SharedConst from) {
			return isValid(id) ? consts[(int)id] : from;
		}

		void mark() {
			markIndex = size;
			// Entries from markIndex on carry a fresh base, so rollback can invalidate exactly
			// those.
			currentBase = savedSize = nextBase();
		}

		void rollback() {
			// Requires a prior mark(): with markIndex at MAX_VALUE, Arrays.fill rejects the range.
			// Restoring baseId makes references issued since mark fail isValid.
			Arrays.fill(consts, markIndex, size, null);
			size = markIndex;
			markIndex = Integer.MAX_VALUE;

			currentBase = baseId;
		}

		// the upper 32 bits of a reference must match the base of the range its index falls into
		boolean isValid(long ref) {
			return (ref & ~0xFFFFFFFFL) == ((((int)ref) < markIndex) ? baseId : savedSize);
		}

		void reset() {
			// A new base invalidates every earlier reference. An empty index keeps its base.
			if (size > 0) {
				Arrays.fill(consts, null);
				markIndex = Integer.MAX_VALUE;

				currentBase = baseId = nextBase();
				size = 0;
			}
		}

		private static int baseCounter = 1;

		private static synchronized long nextBase() {
			return ((long)(baseCounter++)) << 32;
		}
	}

	private static final class IdCounter {
		int getId() {
			return id;
		}

		void refresh() {
			id = nextCounter();
		}

		private static int counter = 1;

		private static synchronized int nextCounter() {
			return counter++;
		}

		private int id = nextCounter();
	}

	protected static class Pool {
		private Pooled head;

		public Pooled pop() {
			if (head == null)
				return null;
			Pooled r = head;
			// Per-thread stack linked through next. pop unlinks the instance so a reused one holds
			// no chain.
			head = r.next;
			r.next = null;
			return r;
		}

		public void push(Pooled pooled) {
			pooled.next = head;
			head = pooled;
		}
	}

	private static ThreadLocal POOL = new ThreadLocal() {
		@Override
		protected Object initialValue() {
			return new Pool();
		}
	};
	private final SharedIndex head;
	private final SharedSlots pool;
	private final IdCounter ids;
	private final Object context;

	private Pooled next;

	public Pooled() {
		this(null, null);
	}

	public Pooled(Pooled parent) {
		this(null, parent);
	}

	protected Pooled(Object context, Pooled parent) {
		// A child shares the index, slots and id counter with its parent, so clearAll through
		// either clears both. The context is inherited unless one is given.
		this((parent != null) ? parent.head : new SharedIndex(),
		(parent != null) ? parent.pool : new SharedSlots(), (parent != null) ? parent.ids : new IdCounter(),
		(context != null) ? context :
		(parent != null) ? parent.context : null);
	}

	private Pooled(SharedIndex head, SharedSlots pool, IdCounter ids, Object context) {
		this.head = head;
		this.pool = pool;
		this.ids = ids;
		this.context = context;
	}

	public int getId() {
		return this.ids.getId();
	}

	public Object getContext() {
		return this.context;
	}

	public long register(SharedConst from, SharedConst to) {
		return head.add(from, to);
	}

	public void clearAll() {
		head.reset();
		pool.clear();
		ids.refresh();
	}

	public static Pooled obtain() {
		Pooled result = ((Pool)POOL.get()).pop();
		if (result == null)
			result = new Pooled();
		return result;
	}

	// only plain instances go back to the per-thread pool
	public void recycle() {
		clearAll();
		// Subclass instances are cleared but not pooled. State is cleared before obtain can hand
		// this instance out again on this thread.
		if (getClass() == Pooled.class)
			((Pool)POOL.get()).push(this);
	}

	public static synchronized int nextIndex() {
		return SharedSlots.nextSlot();
	}

	public void setConst(int slot, SharedConst value) {
		pool.set(slot, value);
	}

	public SharedConst getConst(long ref, SharedConst from) {
		return head.get(ref, from);
	}

	public boolean contains(long ref) {
		return head.isValid(ref);
	}

	public void mark() {
		head.mark();
	}

	public void rollback() {
		head.rollback();
	}
}
