package com.selnotia.ss.layout;

import com.selnotia.util.SheetException;

/**
 * 用于行列集合的访问接口
 */
public interface Cursor {

    /**
     * 返回项的数量。
     *
     * @return the number of entries
     */
    public int size();

    /**
     * ask the row collection to apply its current state
     *
     * @throws SheetException if fails to apply the change
     */
    public void apply() throws SheetException;
}
