/*
 * A Bounds subtype that cannot be copied. Both newInstance and copy are final and always throw
 * UnsupportedOperationException, so no subclass can enable copying.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.CopyInfo;
import com.selnotia.format.Bounds;

public class UncopyableStub extends Bounds {

    @Override
    public final Mutable newInstance(CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(Const tcopy, CopyInfo copyinfo) {
        throw new UnsupportedOperationException();
    }

}
