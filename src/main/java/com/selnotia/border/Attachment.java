package com.selnotia.border;

import com.selnotia.util.Const;

/**
 * A value attached to a cell's working state, copied with it.
 */
public interface Attachment extends Const {
}
