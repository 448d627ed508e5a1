/*
 * Holds the engine state that registered participants share: locale-derived format options, pooled
 * text buffers, lazily created slot values and a reentrant owner lock. Participants join through
 * register, or through attach, which with a non-empty id moves a participant to a context from a
 * static pool of named contexts, naming this one or creating one when no name matches. Work on the
 * context is bracketed by acquire and release (or lock/unlock, startBatch/endBatch). When the
 * outermost release ends, scheduled pivot updates and then change listeners are flushed before the
 * owner is cleared and one waiter is woken. BookSave steps run the same two flushes.
 */
package com.selnotia.util;

import com.selnotia.h.Participant;
import com.selnotia.ss.pivot.PivotListener2;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.EventObject;

public class EngineContext extends ContextBase
{
 /**
  * Head of the singly linked list of named contexts, chained through nextInPool; every read and
  * write of it happens inside synchronized (lock).
  */
 private static EngineContext pool;

 private abstract static class ContextEvent extends EventObject
 {
  ContextEvent(EngineContext context)
  {
   super(context);
  }
  
  /**
   * Decides which ChangeListener call a dispatched event makes.
   */
  protected abstract void fire(ChangeListener l);
 }
 
 private static class ContextEventDispatcher extends EventDispatcher
 {
  /**
   * Casts each event to ContextEvent and each listener to ChangeListener and lets the event make
   * the call.
   */
  @Override
  protected void notifyListener(EventListener l, EventObject e)
  {
   ((ContextEvent)e).fire((ChangeListener)l);
  }
 }
 
 /**
  * Static monitor shared by all contexts; it guards the pool list and slotCount.
  */
 private static final Object lock = new Object();
 
    private String name;
 private EngineContext nextInPool;
    /**
     * Number of parties blocked in acquire's wait; release notifies only when it is nonzero, and
     * checkInterrupted throws while it is positive.
     */
    private int waitCount;
    /**
     * Reentrancy count of the current owner; release clears owner when it falls to 0.
     */
    private int depth;
    /**
     * Holder of the lock: the thread for lock and unlock, or any object passed to acquire and
     * release.
     */
    private Object owner;
 private final ContextEventDispatcher dispatcher = new ContextEventDispatcher();
 /**
  * The participants joined to this context; unregister leaves the pool once it is empty.
  */
 private final ObjectArray handles = new ObjectArray(Participant.class);
 /**
  * Tables waiting for flushUpdates, in request order; guarded by the list's own monitor, not the
  * context's.
  */
 private final ArrayList<PivotListener2> pendingPivots = new ArrayList<PivotListener2>();
    /**
     * Cache of cell references served by obtainRef and refilled by recycleRef.
     */
    private final CellRefList refCache = new CellRefList(16);
 final RuleBasedCollator settings;
 private final UnicodeBlocks resources;
 /**
  * Free list of array-backed buffers, chained through CharBuffer.next.
  */
 private CharBuffer freeBuffers;
 /**
  * Free list of string-backed buffers, kept apart so obtainString reuses only buffers that held
  * strings.
  */
 private CharBuffer freeStrings;
 /**
  * Stack of cleared builders; acquireBuilder takes from the end.
  */
 private final ArrayList<TextBuilder> freeBuilders = new ArrayList<TextBuilder>();
 final Date createdAt = new Date();
 final CellValue formats = new CellValue();
 /**
  * keyBuffer and valueBuffer are scratch space for compareKeys, overwritten on every call.
  */
 final TextBuffer keyBuffer = new TextBuffer();
 final TextBuffer valueBuffer = new TextBuffer();
 public final DateTimeValue styles  = new DateTimeValue();
    final DoubleFormatter numberFormatter = new DoubleFormatter();
    final DateTimeValue tempStyles = new DateTimeValue();
 private final DoubleFormatter outputFormatter = new DoubleFormatter();
 /**
  * Values of ContextSlot instances, indexed by their slot index; setSlot grows it on demand.
  */
 private Object[] slots = new Object[32];
 /**
  * Count of slot indexes handed out across all contexts; setSlot sizes the array to cover it.
  */
 private static int slotCount;
    /**
     * Four DigitAccumulators bound to this context, filled by both constructors.
     */
    final DigitAccumulator[] workers = new DigitAccumulator[4];
    /**
     * One reusable event; dispatching it calls onChange on each listener.
     */
    private final ContextEvent     flushEvent = new ContextEvent(this)
    { @Override protected void fire(ChangeListener e) { e.onChange(); }  };

 private final int version;
 private final FormatOptions config;
    private final LocaleInfo profile;
 public final ConstText trueValue;
 public final ConstText falseValue;
 public final CellWriter limits;
 public boolean truncated;
    public boolean  flagged = false;
    
 public EngineContext()
 {
  this(0, 0);
 }
 
 public EngineContext(int localeValue, int version)
 {
  // A zero localeValue or version falls back to LocaleIdUtil.getFactoryId.
  LocaleIdUtil.ensureFactory();
  for (int i = 0; i < this.workers.length; ++i)
      this.workers[i] = new DigitAccumulator(this);
  
  this.version = version != 0 ? version : LocaleIdUtil.getFactoryId();
  int lid = localeValue != 0 ? localeValue : LocaleIdUtil.getFactoryId();
  this.config  = configFor(this.version);
  this.profile = profileFor(this.version);
  // limits reads config.defaultWriter, so config must be assigned before it.
  this.limits = this.config.defaultWriter;
  this.settings = LocaleIdUtil.createCellFormatFor(this);
  this.resources = UnicodeBlocks.getInstance(this);
  
  this.falseValue = new ConstText(this, "FALSE");
  this.trueValue = new ConstText(this, "TRUE");
 }
 
 /**
  * A copy shares version, config, profile, the TRUE and FALSE texts and limits with its source,
  * but gets its own settings, resources and workers bound to the copy; name, pool link, owner,
  * participants, listeners and buffer pools begin empty.
  */
 protected EngineContext(EngineContext source, CopyInfo info)
 {
  super(source, info);
  
  this.version = source.version;
  this.config  = source.config;
  this.profile = source.profile;
  this.trueValue = source.trueValue;
  this.falseValue = source.falseValue;
  this.limits = source.limits;

  this.settings = LocaleIdUtil.createCellFormatFor(this);
  this.resources = UnicodeBlocks.getInstance(this);
  
  for (int i = 0; i < this.workers.length; ++i)
      this.workers[i] = new DigitAccumulator(this);
 }
 
 @Override
 protected Mutable createCopy(CopyInfo info)
 {
  return new EngineContext(this, info);
 }
 
 @Override
 protected void copyState(Const source, CopyInfo info)
 {
  EngineContext data = (EngineContext)source;
  
  // Only the base state is copied here; the fields of this class are already set by the copy
  // constructor.
  super.copyState(source, info);
 }
 
 /**
  * Synchronized on the context, the same monitor acquire waits on and release notifies through.
  */
 public synchronized void register(Participant h)
 {
  this.handles.append(h);
  h.setContext(this);
 }
 
 /**
  * Once the last participant leaves a named context, the context is taken out of the pool, so a
  * later attach with that id no longer finds it.
  */
 public synchronized void unregister(Participant h)
 {
  h.setContext((EngineContext)null);
  
  this.handles.removeElement(h);
  
  if (this.handles.size() == 0
      && this.name != null)
  {
   removeFromPool(this);
  }
 }
 
 /**
  * Returns the context that h ends up in; an empty id counts as null. With an id, a pooled context
  * of that name is used; with none, this context (or a new one) takes the name. With a null id on
  * a named context, this context drops its name, or h moves to a new unnamed context. When the
  * result is another context, h is moved into it.
  */
 public EngineContext attach(String id, Participant h) throws XlsException
 {
     EngineContext sharedContext = this;
     // The owner is read before any move, so the lock held on this context can be carried to the
     // new one.
     Object currentOwner = this.owner;
    
  if (id != null && id.length() == 0)
   id = null;
  
  if (id != null)
  {
       synchronized (lock)
      {
                boolean found = false;
                for (EngineContext ctx = pool; ctx != null; ctx = ctx.nextInPool)
       {
          if (ctx.name.equals(id))
             {
        sharedContext = ctx;
        found = true;
        break;
       }
      }
                if (!found)
      {
       // With a single participant this context takes the name itself; with several, only h moves
       // to a new named context and the others keep this one.
       if (this.handles.size() == 1)
       {
        sharedContext = this;
        // The context may still be pooled under an earlier name, and pushPool would otherwise link
        // it a second time.
        if (!inPool(this))
        pushPool(this);
        this.name = id;
       }
       else
       {
                        sharedContext = new EngineContext();
        pushPool(sharedContext);
        sharedContext.name = id;
       }
      }
        }
    }
    else if (this.name != null)
    {
        synchronized (lock)
        {
     if (this.handles.size() == 1)
     {
      this.name = null;
      if (inPool(this))
      removeFromPool(this);
     }
     else
     {
      sharedContext = new EngineContext();
     }
        }
    }
    
    // The target is acquired for the caller's owner before h is moved, so no other owner runs
    // between unregister and register. Example: the caller holds this context at depth 3. acquire
    // gives the target depth 1, and unlockDepthFor frees this context and returns 3. lockAgainFor
    // re-enters, making 2, then adds 2, making 4. The final release leaves 3, the depth the caller
    // had. For a caller without ownership the count is 0, and the release frees the target and
    // flushes it.
    if (sharedContext != this)
    {
     sharedContext.acquire(currentOwner);
     try
     {
          this.unregister(h);
          sharedContext.lockAgainFor(currentOwner, this.unlockDepthFor(currentOwner));
      sharedContext.register(h);
        }
     finally
     {
          sharedContext.release(currentOwner);
      }
    }
    
    return sharedContext;
 }
 
 public boolean isOwner(Object who)
 {
  return this.owner == who;
 }
 
    /**
     * The owner is the current thread, so unlock must be called from that same thread.
     */
    public void lock()
    {
        acquire(Thread.currentThread());
    }
    
    /**
     * The current owner only raises depth, without taking the monitor. Any other caller loops:
     * while someone owns the context it waits on the monitor, and once owner is null it claims it
     * with depth 1. Woken waiters recheck owner, so only one of them wins.
     */
    public void acquire(Object who)
    {
        if (who == this.owner)
        {
            this.depth++;
            return;
        }
        
        for (;;)
        {
            synchronized (this)
            {
                if (this.owner != null)
                {
                    try
                    {
                        this.waitCount++;
                        this.wait();
                    }
                    catch (InterruptedException xx)
                    {
       // An interrupt is printed and the wait resumes, so acquire returns only once ownership is
       // obtained.
       xx.printStackTrace();
                    }
                    finally
                    {
                        this.waitCount--;
                    }
                }
                else
                {
                    this.owner = who;
                    this.depth = 1;
                    return;
                }
            }
        }
    }
    
    public void unlock()
    {
        release(Thread.currentThread());
    }

    /**
     * Listeners are flushed while depth is still 1, before ownership is given up. A party that
     * does not own the context releases nothing.
     */
    public void release(Object who)
    {
     if (who != this.owner)
      return;
     // Because the flush runs while the owner still holds depth 1, a listener that locks again as
     // the same owner only raises depth to 2, and its release does not flush a second time.
     if (this.depth == 1)
     {
      flushUpdates();
      flushListeners();
     }
     
        if (--this.depth == 0)
        {
            // The owner is cleared under the monitor and a single waiter is woken; it claims the
            // context in acquire's loop.
            synchronized (this)
            {
                this.owner = null;
                if (this.waitCount != 0)
                    this.notify();
            }
        }
    }
    
    public int unlockDepth()
    {
        return unlockDepthFor(Thread.currentThread());
    }
    
    /**
     * Fully releases the context for who and returns the depth it had, for lockAgainFor to
     * restore. Forcing depth to 1 makes one release flush and free it. For a non-owner it returns
     * 0 and changes nothing.
     */
    public int unlockDepthFor(Object who)
    {
        int result = 0;
        if (isOwner(who))
        {
            result = this.depth;
            this.depth = 1;
            release(who);
        }
        return result;
    }
    
    /**
     * Restores a depth saved by unlockDepth: acquire gives depth 1 on a free context, and count −
     * 1 is added, so count 3 ends at depth 3. A count of 0 or less does nothing.
     */
    public void lockAgain(int count)
    {
        if (count > 0)
        {
            acquire(Thread.currentThread());
            this.depth += count - 1;
        }
    }

    /**
     * Same as lockAgain, for an explicit owner.
     */
    public void lockAgainFor(Object who, int count)
    {
        if (count > 0)
        {
            acquire(who);
            this.depth += count - 1;
        }
    }

    /**
     * Starts a batch of changes: the current thread holds the context until the matching
     * endBatch, and updates and listeners wait until the outermost batch ends.
     */
    public void startBatch()
    {
        lock();
    }

    /**
     * Ends a batch that startBatch began; the outermost end flushes the updates and listeners.
     */
    public void endBatch()
    {
        unlock();
    }

    /**
     * Throws while any party is blocked in acquire waiting for this context.
     */
    public void checkInterrupted() throws InterruptedException
    {
        if (this.waitCount > 0)
            throw new InterruptedException();
    }
    
 /**
  * Linear scan; Java monitors are reentrant, so calls from attach's synchronized block do not
  * block here.
  */
 private static boolean inPool(EngineContext ctx)
 {
  synchronized (lock)
  {
   for (EngineContext c = pool; c != null; c = c.nextInPool)
    if (c == ctx)
     return true;
   return false;
  }
 }
 
 /**
  * Prepends without a duplicate check; attach tests inPool first or pushes a newly created
  * context.
  */
 private static void pushPool(EngineContext ctx)
 {
  synchronized (lock)
  {
   ctx.nextInPool = pool;
   pool = ctx;
  }
 }
 
 /**
  * Expects ctx to be in the list, since the walk to its predecessor relies on finding it.
  */
 private static void removeFromPool(EngineContext ctx)
 {
  synchronized (lock)
  {
      if (pool == ctx)
          pool = ctx.nextInPool;
      else
      {
       EngineContext prev = pool;
          while (prev.nextInPool != ctx)
       prev = prev.nextInPool;
       
       prev.nextInPool = ctx.nextInPool;
      }
   ctx.nextInPool = null;
  }
 }
  
  /**
   * Matches the version against seven fixed ids.
   */
  public boolean isXlsxVersion()
    {
     return this.version == 226120
        || this.version == 1359688
        || this.version == 688449
        || this.version == 758127
        || this.version == 225280
        || this.version == 688128
        || this.version == 757760;
    }
 
 /**
  * Matches the version against two fixed ids.
  */
 public boolean isLegacyVersion()
 {
  return this.version == 1327752 || this.version == 1327104;
 }
 
 public final int getVersion()
 {
  return this.version;
 }
    
    /**
     * Exact lookup in the shared reference cache; findRef makes the same call.
     */
    public final CellRef obtainRef(int sheetOffset, int rowOffset, int columnOffset)
    {
        return this.refCache.findExact(sheetOffset, rowOffset, columnOffset);
    }

    public final CellRef findRef(int sheetOffset, int rowOffset, int columnOffset)
    {
        return obtainRef(sheetOffset, rowOffset, columnOffset);
    }
    
    public final void recycleRef(CellRef instance)
    {
        this.refCache.add(instance);
    }
    
    public final FormatOptions getConfig()
    {
     return this.config;
    }

    /**
     * The format options formulas are parsed with: those of the context.
     */
    public final FormatOptions getFormulaFlags()
    {
     return getConfig();
    }

    /**
     * Whether number formats may use the native-digit token t: only in the locales whose format
     * symbols take the local date and time letters, as CachedNumberFormat sets them up.
     */
    public boolean allowsNativeDigits()
    {
     // A null config gives false.
     return this.config != null && !LocaleIdUtil.isSortFlagClear(this.config.localeId);
    }
    
    public final FormatOptions configFor(int version)
    {
     return LocaleIdUtil.createFormatOptions(this, version);
    }
    
    public final LocaleInfo getProfile()
    {
    	return this.profile;
    	}
    	
    public final LocaleInfo profileFor(int version)
    {
     return LocaleIdUtil.createNumberFormatter(this, version);
    }
    
    public final RuleBasedCollator getSettings()
    {
     return this.settings;
    }
    
    /**
     * Loads both strings into the context's scratch buffers and compares them with
     * TextBuffer.matches.
     */
    public boolean compareKeys(String a, String b)
    {
     this.keyBuffer.assign(a);
     this.valueBuffer.assign(b);
     return this.keyBuffer.matches(this.valueBuffer);
    }

    /**
     * namesEqual and equalsName are the same comparison as compareKeys.
     */
    public boolean namesEqual(String a, String b)
    {
     return compareKeys(a, b);
    }

    public boolean equalsName(String a, String b)
    {
     return compareKeys(a, b);
    }
    
    public final UnicodeBlocks getResources()
    {
     return this.resources;
    }
    
    /**
     * Pops the head of freeBuffers and unlinks it, or creates a buffer when the list is empty;
     * hand it back with releaseBuffer.
     */
    public CharBuffer obtainBuffer()
    {
        CharBuffer result = this.freeBuffers;
        if (result != null)
        {
            this.freeBuffers = result.next;
            result.next = null;
        }
        else
            result = new CharBuffer(this);
        
        return result;
    }
    
    public CharBuffer obtainString(String value)
    {
        CharBuffer result = this.freeStrings;
        if (result != null)
        {
            this.freeStrings = result.next;
            result.next = null;
        }
        else
            result = new CharBuffer(this);
        
        result.setString(value);
        return result;
    }
    
    /**
     * Buffers go back to the list that matches isString. Array buffers drop chars, so the pool
     * does not keep the released array alive.
     */
    public void releaseBuffer(CharBuffer value)
    {
        if (value.isString)
        {
            value.next = this.freeStrings;
            this.freeStrings = value;
        }
        else
        {
            value.chars = null;
            value.next = this.freeBuffers;
            this.freeBuffers = value;
        }
    }
    
    /**
     * A text builder for the caller's use, empty; it is handed back through releaseBuilder.
     */
    public TextBuilder acquireBuilder()
    {
        // Taking from the end of the list makes removal constant time.
        int n = this.freeBuilders.size();
        return n > 0 ? this.freeBuilders.remove(n - 1) : new TextBuilder();
    }

    public void releaseBuilder(TextBuilder value)
    {
        // Clearing here is what makes acquireBuilder's result empty.
        value.clear();
        this.freeBuilders.add(value);
    }
    
    /**
     * These three take a pooled buffer and fill it; the caller returns it with releaseBuffer.
     */
    public CharBuffer obtainFrom(char[] data, int offset, int count)
    {
        CharBuffer result = obtainBuffer();
        result.setChars(data, offset, count);
        return result;
    }
    
    public CharBuffer copyBuffer(CharBuffer value)
    {
        CharBuffer result = obtainBuffer();
        result.setFrom(value);
        return result;
    }
    
    public CharBuffer obtainFromBuffer(TextBuffer value)
    {
        CharBuffer result = obtainBuffer();
        result.setText(value);
        return result;
    }
    
    public void writeNumber(double value, TextBuffer out, CellWriter pf)
    {
        this.outputFormatter.format(value, out, pf);
    }
    
    /**
     * Unlike writeNumber, out is cleared before the number is formatted into it.
     */
    public void rewriteNumber(double value, TextBuffer out, CellWriter pf)
    {
        out.clear();
        this.outputFormatter.format(value, out, pf);
    }
    
    /**
     * Empties both CharBuffer free lists; pooled builders are kept.
     */
    public void clearCache()
    {
     this.freeBuffers = null;
     this.freeStrings = null;
    }
    
    /**
     * An index beyond the array reads as unset, so slots numbered after this context was made read
     * null until setSlot grows the array.
     */
    Object getSlot(int slot)
    {
        return slot >= this.slots.length ? null : this.slots[slot];
    }
    
    Object setSlot(int slot, Object item)
    {
     // Doubling continues until the array covers slotCount, which is above every issued index.
     // Example: length 32, slot 40, slotCount 70 gives 64, then 128.
     if (slot >= this.slots.length)
     {
         int size = this.slots.length * 2;
         while (slotCount > size)
         size *= 2;
         Object[] buf = new Object[size];
         System.arraycopy(this.slots, 0, buf, 0, this.slots.length);
         this.slots = buf;
     }
     
     this.slots[slot] = item;
     return item;
    }
    
    /**
     * Indexes are global, one per ContextSlot instance, and increase by one per call.
     */
    static int nextSlotIndex()
    {
     synchronized (lock)
     {
      return slotCount++;
     }
    }
    
    public void flushListeners()
    {
     try
     {
      this.dispatcher.dispatch(flushEvent);
     }
     catch (Throwable e)
     { // Listener failures are ignored.
     }
     
     // reset runs even when a listener throws.
     this.dispatcher.reset();
    }

    /**
     * Has the pivot table apply its waiting changes when the outermost lock of the context is
     * released; a table asked for several times is brought up to date once.
     */
    public void scheduleUpdate(PivotListener2 table)
    {
     // Guarded by the list's own monitor, so scheduling does not need the context's lock.
     synchronized (this.pendingPivots)
     {
      if (!this.pendingPivots.contains(table))
       this.pendingPivots.add(table);
     }
    }

    public void cancelUpdate(PivotListener2 table)
    {
     synchronized (this.pendingPivots)
     {
      this.pendingPivots.remove(table);
     }
    }

    /**
     * Lets go of a pivot table that is no longer used: a scheduled update of it does not run.
     */
    public void releasePivot(PivotListener2 table)
    {
     cancelUpdate(table);
    }

    /**
     * Brings the pivot tables with waiting changes up to date, in the order they asked.
     */
    public void flushUpdates()
    {
     // Takes one table per pass under the list's monitor and flushes it outside, so tables
     // scheduled during a flush are picked up by the same call.
     for (;;)
     {
      PivotListener2 table;
      // A table may ask for an update from another thread than the one that holds the context.
      synchronized (this.pendingPivots)
      {
       if (this.pendingPivots.isEmpty())
        return;
       table = this.pendingPivots.remove(0);
      }
      try
      {
       table.flushPending();
      }
      catch (XlsException e)
      { // A table that fails keeps its old output.
      }
     }
    }

    /**
     * The step that readies book for a save in the file format code: complete brings the book's
     * calculation up to date before the book is written.
     */
    public BookSave beginSave(com.selnotia.ss.Workbook book, short format)
    {
        return new BookSave(this, book);
    }

    /**
     * The step that ends the reading of book from a file in the format code: finish takes the
     * book as read for its saved state, against which later changes to its styles are found.
     */
    public BookSave saveFileToTarget(com.selnotia.ss.Workbook book, short format)
    {
        // Returns the same kind of object as beginSave; the caller chooses the step by calling
        // complete or finish.
        return new BookSave(this, book);
    }

    /**
     * A save step of a book, see beginSave and saveFileToTarget. Both steps also run the work the
     * engine holds for later: the scheduled pivot table updates and the change listeners.
     */
    public static class BookSave
    {
        private final EngineContext engine;

        private final com.selnotia.ss.Workbook book;

        BookSave(EngineContext engine, com.selnotia.ss.Workbook book)
        {
            this.engine = engine;
            this.book = book;
        }

        /**
         * Runs the recalculation the book has pending, as a write of the book does first.
         */
        public void complete()
        {
            // Recalculates when the book calculates automatically or is marked as needing it, then
            // flushes pivots before listeners, the order release uses.
            if (book.isAutoCalc() || book.needsRecalc)
                book.recalcNow(false);
            engine.flushUpdates();
            engine.flushListeners();
        }

        /**
         * Keeps the present state of the book's styles and fonts as the saved one and marks the
         * book as not needing a save.
         */
        public void finish()
        {
            engine.flushUpdates();
            engine.flushListeners();
            // Styles are recorded after the flushes, so the recorded state includes whatever the
            // flushes changed.
            book.saveStyleStates();
            book.saveRequired = false;
        }
    }

    public void addListener(ChangeListener li)
    {
     this.dispatcher.add(li);
    }
    
    public void removeListener(ChangeListener li)
    {
     this.dispatcher.remove(li);
    }
    
    /**
     * enabled set to false turns the check off; expiresAt is in epoch milliseconds, compared with
     * System.currentTimeMillis.
     */
    static class TrialState
    {
        public static boolean enabled = true;
        static long expiresAt = 1767715200000L;
    }
    
    
    public static class TrialChecker
    {
        public static class TrialExpiredError extends Error
        {
            public TrialExpiredError()
            {
                super("This trial version of SelnoTia has timed out.\n\n"+
                      "To inquire about purchasing a license, please\n"+
                      "contact SelnoTia at:\n\n"+
                      "    http://www.vendor.example\n");
            }
        }
        
        private static boolean warned = false;
 
        /**
         * After one passing check, warned makes later calls return null without locking; the flag
         * is rechecked under the class monitor. The time left is computed in fractional days, e.g.
         * 10 days left gives 10.0, and the notice is printed and returned. More than 365 days
         * pulls the expiry to now and counts as 0. At 0 or below, TrialExpiredError is thrown
         * before warned is set, so every later call throws as well.
         */
        public static String checkTrial()
        {
            String result = null;
            if (!TrialState.enabled ||
                warned)
                return null;
            
            synchronized(TrialChecker.class)
            {
                if (warned)
                    return null;
                
                long now = System.currentTimeMillis();
                double remaining = (TrialState.expiresAt - now) / (24 * 60 * 60 * 1000.0);
                
                if (remaining > 365)
                {
                    TrialState.expiresAt = now;
                    remaining = 0;
                }
                    
                Date expires = new Date(TrialState.expiresAt);
    
                if (remaining <= 15)
                {
                    result =  "This is a trial version of SelnoTia which will expire\n"
                      + "on or about "+expires.toString()+"\n\n"
                            + "To inquire about purchasing a license, please\n"
                            + "contact SelnoTia at:\n\n"
                            + "    http://www.vendor.example\n";
                      
                    System.out.println("\n\n" + result);
                }
                
                if (remaining <= 0)
                {
                    throw new TrialExpiredError();
                }
                
                warned = true;
            }
            return result;
        }
    }
 
}
