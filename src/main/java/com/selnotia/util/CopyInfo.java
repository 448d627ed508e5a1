package com.selnotia.util;

import java.util.Arrays;

public class CopyInfo {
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
			if (markIndex != Integer.MAX_VALUE)
				return;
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
		private CopyInfo head;

		public CopyInfo pop() {
			if (head == null)
				return null;
			CopyInfo r = head;
			// Per-thread stack linked through next. pop unlinks the instance so a reused one holds
			// no chain.
			head = r.next;
			r.next = null;
			return r;
		}

		public void push(CopyInfo pooled) {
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

	private CopyInfo next;

	private boolean shared;

	/**
	 * Mode bits of this pass. A child starts with its parent's bits.
	 */
	public static final int DEEP = 1;
	public static final int RELINK = 2;
	public static final int PLAIN = 4;
	public static final int RECORD = 8;
	public static final int RESTORE = 16;
	public static final int LOCAL = 32;
	public static final int DETACHED = 64;
	public static final int PRIMARY = 128;
	public static final int SECONDARY = 256;

	private int mode;

	public CopyInfo() {
		this(null, null);
	}

	public CopyInfo(CopyInfo parent) {
		this(null, parent);
	}

	/**
	 * A pass tied to the given context.
	 */
	public CopyInfo(Object context) {
		this(context, null);
	}

	protected CopyInfo(Object context, CopyInfo parent) {
		// A child shares the index, slots and id counter with its parent, so clearAll through
		// either clears both. The context is inherited unless one is given.
		this((parent != null) ? parent.head : new SharedIndex(),
		(parent != null) ? parent.pool : new SharedSlots(), (parent != null) ? parent.ids : new IdCounter(),
		(context != null) ? context :
		(parent != null) ? parent.context : null);
		if (parent != null)
			this.mode = parent.mode;
		this.shared = parent != null;
	}

	private CopyInfo(SharedIndex head, SharedSlots pool, IdCounter ids, Object context) {
		this.head = head;
		this.pool = pool;
		this.ids = ids;
		this.context = context;
	}

	/**
	 * Whether the work the pass stands for is still to be done, and whether it is done: a plain
	 * pass does its work as it runs.
	 */
	public boolean isPending() {
		return false;
	}

	public boolean isComplete() {
		return true;
	}

	/**
	 * Tells that the work of the pass is done; a plain pass has no one to tell.
	 */
	protected void fire() {
	}

	public int getId() {
		return this.ids.getId();
	}

	public Object getContext() {
		return this.context;
	}

	/**
	 * The object the copy is made for: the context given at construction, or null.
	 */
	public Object getTarget() {
		return this.context;
	}

	/**
	 * The id of the current pass; clearAll starts a new one.
	 */
	public int getStamp() {
		return getId();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isDeep() {
		return (mode & DEEP) != 0;
	}

	public boolean isRelinking() {
		return (mode & RELINK) != 0;
	}

	public boolean isPlainCopy() {
		return (mode & PLAIN) != 0;
	}

	/**
	 * A recording pass keeps the source's own objects, so that a later restoring pass can reuse
	 * them.
	 */
	public boolean isRecording() {
		return (mode & RECORD) != 0;
	}

	public boolean isRestoring() {
		return (mode & RESTORE) != 0;
	}

	public boolean isReusing() {
		return isRestoring();
	}

	/**
	 * A local pass copies in place, so objects may stand for their own copies.
	 */
	public boolean isLocal() {
		return (mode & LOCAL) != 0;
	}

	public boolean isInPlace() {
		return isLocal();
	}

	public boolean isDetached() {
		return (mode & DETACHED) != 0;
	}

	public boolean isPrimaryCopy() {
		return (mode & PRIMARY) != 0;
	}

	public boolean isSecondaryCopy() {
		return (mode & SECONDARY) != 0;
	}

	public long register(SharedConst from, SharedConst to) {
		return head.add(from, to);
	}

	public void clearAll() {
		head.reset();
		pool.clear();
		ids.refresh();
	}

	public static CopyInfo obtain() {
		CopyInfo result = ((Pool)POOL.get()).pop();
		if (result == null)
			result = new CopyInfo();
		return result;
	}

	public void release() {
		recycle();
	}

	// only plain instances go back to the per-thread pool
	public void recycle() {
		clearAll();
		mode = 0;
		// Subclass instances are cleared but not pooled. State is cleared before obtain can hand
		// this instance out again on this thread.
		if (getClass() == CopyInfo.class && context == null && !shared)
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

	public void put(int slot, SharedConst value) {
		setConst(slot, value);
	}

	/**
	 * The copy registered under ref in this pass, or from when there is none.
	 */
	public SharedConst get(long ref, SharedConst from) {
		return getConst(ref, from);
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
