package com.selnotia.ss.layout;

import com.selnotia.ss.BiffException;
import com.selnotia.util.SheetException;

/**
 * a sorted integer list
 */
public class SortedIntList extends IntervalBase {
    /**
     * the sorted values
     */
    private int[] values;
    /**
     * 大小
     */
    private int size;
    /**
     * 游标
     */
    private int cursor;

    SortedIntList() {
    }

    @Override
    protected void read(Record record) throws BiffException {
    }

    /**
     * reset the values and the length to zero
     */
    protected void reset() {
        // Setting values to null makes the next merge copy its input instead of intersecting.
        values = null;
        size = 0;
        cursor = 0;
    }

    /**
     * 判断数组中是否有下一个元素
     *
     * @return boolean true -- 有元素
     */
    protected boolean hasNext() {
        return cursor < size;
    }

    /**
     * 获取当前元素的下一个数据
     *
     * @return int
     */
    protected int next() {
        // No bounds check is made here; call hasNext first.
        return values[cursor++];
    }

    /**
     * 如果数组未定义就返回true
     *
     * @return boolean
     */
    protected boolean isUnset() {
        return values == null;
    }

    /**
     * keep only the values of {@link #values} that are also in the given sorted
     * list; if {@link #values} is null, it is created from the first
     * {@code length} entries
     *
     * @param length length of the int array
     * @param ai     int array
     * @throws SheetException if unable to merge
     */
    @Override
    public void merge(int length, int[] ai) throws SheetException {
        // The first merge copies the first length entries, so ai must hold at least length values.
        if (values == null) {
            values = new int[length];
            size = length;
            System.arraycopy(ai, 0, values, 0, length);
            return;
        }
        // Both arrays must be ascending. The result keeps only the common values, e.g. {1,3,5}
        // merged with {3,4,5} gives {3,5}. Each match consumes one entry from each side, so
        // duplicates pair one to one.
        int ai1[] = new int[size + length];
        int l = 0;
        int i = 0;
        int j = 0;
        while (l < size && i < length) {
            if (ai[i] < values[l])
                i++;
            else if (values[l] < ai[i])
                l++;
            else {
                ai1[j++] = ai[i++];
                l++;
            }
        }
        // An empty intersection leaves a zero-length array, not null, so isUnset stays false and
        // later merges stay empty.
        size = j;
        values = new int[size];
        System.arraycopy(ai1, 0, values, 0, size);
    }
}
