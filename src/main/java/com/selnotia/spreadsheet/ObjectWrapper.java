package com.selnotia.spreadsheet;

import com.selnotia.drawing.Shape;
import com.selnotia.util.BaseObject;
import com.selnotia.util.ObjectCache;
import com.selnotia.util.SheetException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The Class ObjectWrapper wraps a Shape, locking the book around some accesses.
 *
 */
public class ObjectWrapper extends BaseObject {

    private Shape target;
    private SheetDrawing sheetContext;
    private ObjectCache cache;

    /**
     * Leaves target and sheetContext null; most methods need the other constructor.
     */
    public ObjectWrapper() {
    }

    /**
     * Creates a new ObjectWrapper.
     *
     * @param target
     *          the target object to wrap.
     */
    public ObjectWrapper(Shape target) {
        this.target = target;
        // The drawing is looked up by header id, so target.header must be set before wrapping.
        sheetContext = SheetDrawing.forId(target.header.getId());
    }

    /**
     * Gets the target wrapped by this instance.
     *
     * @return the target Shape.
     */
    public Shape getTarget() {
        return target;
    }

    /**
     * Gets the index of this object.
     *
     * @return the index of this object.
     */
    public int getIndex() {
        return getInfo().index;
    }

    /**
     * Sets the index of this object.
     *
     * @param index the index of the object.
     */
    public void setIndex(int index) {
        getInfo().index = index;
    }

    /**
     * Gets the name of this object.
     *
     * @return the name of this object.
     */
    public String getName() {
        return target.getName();
    }

    /**
     * Gets the wrapper stored at this object's index in the drawing.
     *
     * @return the wrapper at this object's index.
     */
    public ObjectWrapper getNextSheet() {
        // Both the index read and the wrapper lookup happen under the book lock.
        lock();
        ObjectWrapper wrapper = sheetContext.wrapperAt(getInfo().index);
        unlock();
        return wrapper;
    }

    /**
     * Returns the wrapped target.
     */
    public Shape getSharedTarget() {
        return target;
    }

    /**
     * Gets the type code of the wrapped object.
     *
     * @return the object type code.
     */
    public short getType() {
        // Only reading the type is locked; the mapping below runs unlocked.
        lock();
        short type = target.type;
        unlock();
        // Example: type 1 subtype 2 gives 0, and type 4 gives 12. Type 2 and unlisted type 1
        // subtypes fall through to the Worksheet check, and any other type throws.
        switch (type) {
            case 1:
                switch (target.subtype) {
                    case 0:
                        return 1;
                    case 1:
                        return 2;
                    case 2:
                        return 0;
                    case 3:
                        return 5;
                    default:
                        break;
                }
                break;
            case 2:
                break;
            case 3:
                return 7;
            case 4:
                return 12;
            default:
                throw new UnsupportedOperationException();
        }
        if (target instanceof Worksheet) {
            return 4;
        }
        return 7;
    }

    /**
     * Validates an object type code.
     *
     * @param type the object type code.
     * @return true if the type ranges from 0 to 13.
     */
    public static boolean isValidType(short type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                return true;

            default:
                return false;
        }
    }

    public void loadBytes(byte[] bytes) throws SheetException {
        // Only type 3 targets load data; other types fail before the lock is taken.
        if (target.type != 3) {
            throw new SheetException((short) 0x25);
        }
        lock();
        try {
            ((com.selnotia.drawing.SheetObject) target).load(bytes);
        } finally {
            unlock();
        }
    }

    public void loadFile(String name) throws SheetException {
        if (target.type != 3) {
            throw new SheetException((short) 0x25);
        }
        lock();
        FileInputStream in = null;
        try {
            in = new FileInputStream(name);
            ((com.selnotia.drawing.SheetObject) target).load(in);
        } catch (FileNotFoundException e) {
            ((com.selnotia.drawing.SheetObject) target).load((byte[]) null);
            return;
        } finally {
            unlock();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do once loading has finished
                }
            }
        }
    }

    /**
     * Sets the name of this object.
     *
     * @param name the new name of the object.
     */
    public void setName(String name) {
        target.setName(name);
    }

    /**
     * Loads and returns the cache for this object.
     *
     * @return the cache, created on first use.
     */
    public ObjectCache getCache() throws SheetException {
        if (cache == null) {
            // Created once per wrapper by the factory for the header kind, but reloaded from the
            // target on every call.
            cache = (ObjectCache) sheetContext.getFactory().create(target.header.kind);
        }
        cache.load(target);
        return cache;
    }

    /**
     * Updates the cache associated with this object.
     */
    public void flush() {
        // getCache must have run first, because cache stays null until then.
        cache.save(target);
    }

    private void lock() {
        sheetContext.book.acquire();
    }

    private void unlock() {
        sheetContext.book.release();
    }

    private ObjectInfo getInfo() {
        // Shape.info is untyped; the wrapper keeps its ObjectInfo there, made on first use.
        if (!(target.info instanceof ObjectInfo)) {
            target.info = new ObjectInfo();
        }
        return (ObjectInfo) target.info;
    }
}
