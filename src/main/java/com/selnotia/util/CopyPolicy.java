/*
 * Fixed copy policies, each mapping five kinds of member handling (own, borrow, generic, copy,
 * share) to one shared Merge strategy. A Merge gets the unmodified and the modified value of one
 * member and decides which survives and what happens to the other: released through RefUtil,
 * linked to the survivor, copied into it, or rejected with an exception. Plain values (objects,
 * booleans, shorts, ints, doubles, int arrays) are picked by one boolean per Merge, while
 * reference kinds are handled per constant. Each post-merge hook is a separate step after a merge;
 * by default only the shared and const hooks act, linking the unmodified side to the modified one.
 * Both classes have private constructors, so the only instances are the constants declared here.
 */
package com.selnotia.util;

public abstract class CopyPolicy {
	/**
	 * Every instance is an anonymous subclass declared inside this class. The subclasses name the
	 * first argument unmodified and the second modified.
	 */
	public static abstract class Merge {
		// when set, plain values keep the unmodified side
		private final boolean flag;

		/**
		 * Plain-value rule shared by the merge methods for plain values: flag true keeps left,
		 * false keeps right. For example, mergeInt(3, 7) gives 7 under MERGE_ASSIGN (flag false)
		 * and 3 under MERGE_COPY_IF_SET (flag true).
		 */
		public Object mergeObject(Object left, Object right, CopyInfo copyinfo) {
			return flag ? left : right;
		}

		public boolean mergeBoolean(boolean left, boolean right, CopyInfo copyinfo) {
			return flag ? left : right;
		}

		public short mergeShort(short left, short right, CopyInfo copyinfo) {
			return flag ? left : right;
		}

		public int mergeInt(int left, int right, CopyInfo copyinfo) {
			return flag ? left : right;
		}

		public double mergeDouble(double left, double right, CopyInfo copyinfo) {
			return flag ? left : right;
		}

		/**
		 * When flag is true the kept array is cloned through RefUtil.cloneArray, so the result
		 * does not alias left. MERGE_COPY_IF_SET inherits this clone, while MERGE_KEEP overrides
		 * it to return left itself.
		 */
		public int[] mergeIntArray(int[] left, int[] right, CopyInfo copyinfo) {
			return flag ? RefUtil.cloneArray(left) : right;
		}

		public abstract Mutable merge(Mutable left, Mutable right, CopyInfo copyinfo);

		public abstract SharedConst mergeConst(SharedConst left, SharedConst right, CopyInfo copyinfo);

		public abstract Shared mergeShared(Shared left, Shared right, CopyInfo copyinfo);

		public abstract void mergeOps(MutableCopyOps left, MutableCopyOps right, CopyInfo copyinfo);

		public abstract void mergeLinked(Linkable left, Linkable right, CopyInfo copyinfo);

		/**
		 * Does nothing by default; only MERGE_TAKE_RIGHT_CLEAR, MERGE_FORBID and MERGE_COPY_IF_SET
		 * give it a body.
		 */
		public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
		}

		/**
		 * A null unmodified side is skipped, so there is nothing to link from.
		 */
		public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
			if (unmodified != null)
				unmodified.linkTo(modified, copyinfo);
		}

		public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
			if (unmodified != null)
				unmodified.linkTo(modified, copyinfo);
		}

		private Merge(boolean flag) {
			this.flag = flag;
		}

		/**
		 * Keeps the modified side. Shared members are linked to it through RefUtil, linkables are
		 * linked directly, and a SharedConst member throws.
		 */
		static final Merge MERGE_ASSIGN = new Merge(false) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				// Both casts need the arguments to be SharedConst instances, or null.
				RefUtil.link((SharedConst)unmodified, (SharedConst)modified, copyinfo);
				return modified;
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				if (unmodified != null)
					unmodified.link(modified, copyinfo);
			}
		};

		/**
		 * Replaces the modified side with a fresh copy of the unmodified one: the modified
		 * reference is released first, then RefUtil.copyOf builds the copy that is returned.
		 */
		static final Merge MERGE_COPY = new Merge(false) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return (Shared)RefUtil.copyOf((Mutable)unmodified, copyinfo);
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return RefUtil.copyOf(unmodified, copyinfo);
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
				// The modified side must be non-null whenever the unmodified one is; with no
				// unmodified side, the modified one is emptied instead.
				if (unmodified != null)
					modified.copyFrom(unmodified, copyinfo);
				else if (modified != null)
					modified.clear();
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				// The casts need both linkables to implement MutableCopyOps, or to be null.
				mergeOps((MutableCopyOps)unmodified, (MutableCopyOps)modified, copyinfo);
			}
		};

		/**
		 * Returns the modified side untouched for every reference kind. It also overrides all
		 * three post hooks, so even the default linking of shared and const members is skipped.
		 */
		static final Merge MERGE_NOOP = new Merge(false) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
			}
		};

		/**
		 * Keeps the modified side like MERGE_NOOP, but mergeLinked still links the unmodified side
		 * to it through RefUtil, and the post hooks are silenced.
		 */
		static final Merge MERGE_TAKE_RIGHT = new Merge(false) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				return modified;
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				RefUtil.link((SharedConst)unmodified, (SharedConst)modified, copyinfo);
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
			}
		};

		/**
		 * Returns the modified side after calling RefUtil.release on it. Both postMerge and
		 * postMergeShared release the modified side again, while postMergeConst does nothing.
		 */
		static final Merge MERGE_TAKE_RIGHT_CLEAR = new Merge(false) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return modified;
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return modified;
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return modified;
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
			}
		};

		/**
		 * Every merge method throws UnsupportedOperationException, so this strategy may only reach
		 * the post hooks. postMerge does nothing and the shared hook defers to the const hook.
		 */
		static final Merge MERGE_REJECT = new Merge(false) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				// The isLinked check stops an unmodified value that is already linked from being
				// linked a second time.
				if ((unmodified != null) && !unmodified.isLinked(copyinfo))
					unmodified.linkTo(modified, copyinfo);
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				postMergeConst((SharedConst)unmodified, (SharedConst)modified, copyinfo);
			}
		};

		/**
		 * Flag true keeps the unmodified side for plain values. For references the modified side
		 * is released and the unmodified one returned, and ops-style members have their content
		 * replaced from the unmodified side.
		 */
		static final Merge MERGE_KEEP = new Merge(true) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return unmodified;
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return unmodified;
			}

			@Override
			public int[] mergeIntArray(int[] unmodified, int[] modified, CopyInfo copyinfo) {
				// Returns the same array rather than the clone the base method would make.
				return unmodified;
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				RefUtil.release((Const)modified, copyinfo);
				return unmodified;
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
				// The modified side is filled through replaceWith rather than copyFrom; when there
				// is no unmodified side it is emptied.
				if (unmodified != null)
					modified.replaceWith(unmodified, copyinfo);
				else if (modified != null)
					modified.clear();
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				mergeOps((MutableCopyOps)unmodified, (MutableCopyOps)modified, copyinfo);
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
			}
		};

		/**
		 * Every plain-value merge and postMerge throws. Shared and const members come back as
		 * RefUtil.share of the unmodified side, and the modified argument is ignored.
		 */
		static final Merge MERGE_FORBID = new Merge(false) {
			@Override
			public Object mergeObject(Object unmodified, Object modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean mergeBoolean(boolean unmodified, boolean modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public short mergeShort(short unmodified, short modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int mergeInt(int unmodified, int modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public double mergeDouble(double unmodified, double modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int[] mergeIntArray(int[] unmodified, int[] modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				return RefUtil.share(unmodified, copyinfo);
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				return (Shared)RefUtil.share((SharedConst)unmodified, copyinfo);
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
				// Uses mergeFrom, unlike copyFrom in MERGE_COPY and replaceWith in MERGE_KEEP; the
				// modified side must be non-null here.
				if (unmodified != null) {
					modified.mergeFrom(unmodified, copyinfo);
				}
				else if (modified != null)
					modified.clear();
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				mergeOps((MutableCopyOps)unmodified, (MutableCopyOps)modified, copyinfo);
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException();
			}
		};

		/**
		 * Flag true, so plain values keep the unmodified side. References keep the modified
		 * object's identity but copy the unmodified content into it.
		 */
		static final Merge MERGE_COPY_IF_SET = new Merge(true) {
			@Override
			public SharedConst mergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				throw new UnsupportedOperationException("SharedConst only allowed for borrowed members");
			}

			@Override
			public Shared mergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				return RefUtil.copyInto(unmodified, modified, copyinfo);
			}

			@Override
			public Mutable merge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				// A null modified side is returned as null, and nothing is copied into it.
				if (modified != null)
					modified.copy(unmodified, copyinfo);
				return modified;
			}

			@Override
			public void mergeOps(MutableCopyOps unmodified, MutableCopyOps modified, CopyInfo copyinfo) {
				if (unmodified != null)
					modified.copy(unmodified, copyinfo);
				else if (modified != null)
					modified.clear();
			}

			@Override
			public void mergeLinked(Linkable unmodified, Linkable modified, CopyInfo copyinfo) {
				mergeOps((MutableCopyOps)unmodified, (MutableCopyOps)modified, copyinfo);
			}

			@Override
			public void postMerge(Mutable unmodified, Mutable modified, CopyInfo copyinfo) {
				// The inherited postMerge does nothing, so the copy or clear below is all that
				// this hook does.
				super.postMerge(unmodified, modified, copyinfo);
				if (unmodified != null)
					modified.copy(unmodified, copyinfo);
				else if (modified != null)
					modified.clear();
			}

			@Override
			public void postMergeConst(SharedConst unmodified, SharedConst modified, CopyInfo copyinfo) {
				super.postMergeConst(unmodified, modified, copyinfo);
			}

			@Override
			public void postMergeShared(Shared unmodified, Shared modified, CopyInfo copyinfo) {
				// Links the unmodified side to the modified one first, then copies its content
				// over, or empties the modified side when there is no unmodified one.
				super.postMergeShared(unmodified, modified, copyinfo);
				if (unmodified != null)
					modified.copy(unmodified, copyinfo);
				else if (modified != null)
					modified.clear();
			}
		};
	}

	/**
	 * Same merges as defaultCopy; the only difference is that isTrivial reports true.
	 */
	private static CopyPolicy noneCopy = new CopyPolicy() {
		@Override
		public boolean isTrivial() {
			return true;
		}

		@Override
		public CopyPolicy.Merge getOwnMerge() {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getMerge(CopyInfo copyinfo) {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getCopyMerge() {
			return CopyPolicy.Merge.MERGE_COPY;
		}

		@Override
		public CopyPolicy.Merge getShareMerge() {
			return CopyPolicy.Merge.MERGE_NOOP;
		}

		@Override
		public CopyPolicy.Merge getBorrowMerge() {
			return CopyPolicy.Merge.MERGE_REJECT;
		}
	};

	/**
	 * Assigns for owned and generic members, copies on copy, does nothing on share, and rejects
	 * borrowed members.
	 */
	private static CopyPolicy defaultCopy = new CopyPolicy() {
		@Override
		public CopyPolicy.Merge getOwnMerge() {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getMerge(CopyInfo copyinfo) {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getCopyMerge() {
			return CopyPolicy.Merge.MERGE_COPY;
		}

		@Override
		public CopyPolicy.Merge getShareMerge() {
			return CopyPolicy.Merge.MERGE_NOOP;
		}

		@Override
		public CopyPolicy.Merge getBorrowMerge() {
			return CopyPolicy.Merge.MERGE_REJECT;
		}
	};

	/**
	 * Differs from defaultCopy in two places: copy assigns instead of building a fresh copy, and
	 * share keeps the modified side while linking linkables.
	 */
	private static CopyPolicy deepCopy = new CopyPolicy() {
		@Override
		public boolean isDeep() {
			return true;
		}

		@Override
		public CopyPolicy.Merge getOwnMerge() {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getMerge(CopyInfo copyinfo) {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getCopyMerge() {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getShareMerge() {
			return CopyPolicy.Merge.MERGE_TAKE_RIGHT;
		}

		@Override
		public CopyPolicy.Merge getBorrowMerge() {
			return CopyPolicy.Merge.MERGE_REJECT;
		}
	};

	/**
	 * Copy fills the existing modified object, share hands out a shared reference to the
	 * unmodified side, and borrow still rejects.
	 */
	private static CopyPolicy borrowedCopy = new CopyPolicy() {
		@Override
		public boolean isBorrowed() {
			return true;
		}

		@Override
		public CopyPolicy.Merge getOwnMerge() {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getMerge(CopyInfo copyinfo) {
			return CopyPolicy.Merge.MERGE_ASSIGN;
		}

		@Override
		public CopyPolicy.Merge getCopyMerge() {
			return CopyPolicy.Merge.MERGE_COPY_IF_SET;
		}

		@Override
		public CopyPolicy.Merge getShareMerge() {
			return CopyPolicy.Merge.MERGE_FORBID;
		}

		@Override
		public CopyPolicy.Merge getBorrowMerge() {
			return CopyPolicy.Merge.MERGE_REJECT;
		}
	};

	/**
	 * MERGE_KEEP for every kind except borrow, which does nothing; none of the four predicates is
	 * overridden, so all report false.
	 */
	private static CopyPolicy lazyCopy = new CopyPolicy() {
		@Override
		public CopyPolicy.Merge getOwnMerge() {
			return CopyPolicy.Merge.MERGE_KEEP;
		}

		@Override
		public CopyPolicy.Merge getMerge(CopyInfo copyinfo) {
			return CopyPolicy.Merge.MERGE_KEEP;
		}

		@Override
		public CopyPolicy.Merge getCopyMerge() {
			return CopyPolicy.Merge.MERGE_KEEP;
		}

		@Override
		public CopyPolicy.Merge getShareMerge() {
			return CopyPolicy.Merge.MERGE_KEEP;
		}

		@Override
		public CopyPolicy.Merge getBorrowMerge() {
			return CopyPolicy.Merge.MERGE_NOOP;
		}
	};

	/**
	 * Owned and borrowed members are left alone, while generic and copy merges keep the modified
	 * side after releasing it.
	 */
	private static CopyPolicy shareCopy = new CopyPolicy() {
		@Override
		public boolean isShared() {
			return true;
		}

		@Override
		public CopyPolicy.Merge getOwnMerge() {
			return CopyPolicy.Merge.MERGE_NOOP;
		}

		@Override
		public CopyPolicy.Merge getMerge(CopyInfo copyinfo) {
			return CopyPolicy.Merge.MERGE_TAKE_RIGHT_CLEAR;
		}

		@Override
		public CopyPolicy.Merge getCopyMerge() {
			return CopyPolicy.Merge.MERGE_TAKE_RIGHT_CLEAR;
		}

		@Override
		public CopyPolicy.Merge getShareMerge() {
			return CopyPolicy.Merge.MERGE_NOOP;
		}

		@Override
		public CopyPolicy.Merge getBorrowMerge() {
			return CopyPolicy.Merge.MERGE_NOOP;
		}
	};

	/**
	 * Each predicate reports false unless a policy overrides it: noneCopy, deepCopy, borrowedCopy
	 * and shareCopy each override exactly one, and defaultCopy and lazyCopy none.
	 */
	public boolean isTrivial() {
		return false;
	}

	public boolean isDeep() {
		return false;
	}

	public boolean isBorrowed() {
		return false;
	}

	public boolean isShared() {
		return false;
	}

	public abstract Merge getOwnMerge();

	public abstract Merge getBorrowMerge();

	/**
	 * Every policy declared here ignores copyinfo and returns a fixed strategy.
	 */
	public abstract Merge getMerge(CopyInfo copyinfo);

	public abstract Merge getCopyMerge();

	public abstract Merge getShareMerge();

	/**
	 * The getters return shared singletons, so callers must not expect a fresh policy per call.
	 */
	public static CopyPolicy getNone() {
		return noneCopy;
	}

	public static CopyPolicy getDefault() {
		return defaultCopy;
	}

	public static CopyPolicy getDeep() {
		return deepCopy;
	}

	public static CopyPolicy getBorrowed() {
		return borrowedCopy;
	}

	public static CopyPolicy getShared() {
		return shareCopy;
	}

	private CopyPolicy() {
	}
}
