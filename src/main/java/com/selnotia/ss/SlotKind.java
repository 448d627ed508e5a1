package com.selnotia.ss;

import com.selnotia.util.ShortEnum;

/**
 * The kind of the value in a style slot, by its code.
 */
public final class SlotKind extends ShortEnum {

    SlotKind(short code) {
        super(code);
    }
}
