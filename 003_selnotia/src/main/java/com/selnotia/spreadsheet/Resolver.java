package com.selnotia.spreadsheet;

import com.selnotia.core.Range;
import com.selnotia.drawing.Canvas;

public interface Resolver {

    int indexOf(Canvas canvas, int cursor, int windowSize);

    void attachTo(Canvas sheet);

    int getCount();

    Range getRange();
}
