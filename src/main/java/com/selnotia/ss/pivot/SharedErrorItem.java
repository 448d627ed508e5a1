package com.selnotia.ss.pivot;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;

/**
 * A shared item that holds an error value.
 */
public class SharedErrorItem extends SharedItem {

    SharedErrorItem(short code) {
        setErrorCode(code);
    }

    protected SharedErrorItem(SharedErrorItem from, CopyInfo copyInfo) {
        super(from, copyInfo);
    }

    @Override
    public Mutable newInstance(CopyInfo copyInfo) {
        return new SharedErrorItem(this, copyInfo);
    }

    @Override
    public boolean isMissing() {
        return false;
    }

    @Override
    public boolean isMissingItem() {
        return false;
    }
}
