/*
 * Applies text from a character buffer, either as it is or together with an argument list; both
 * forms return an int result and can throw SpreadsheetException.
 */
package com.selnotia.spreadsheet;

import com.selnotia.text.ArgumentList;
import com.selnotia.util.MutableCharBuffer;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SpreadsheetException;

public interface RangeApplier extends RangeSource, SharedConst
{
    int applyTo(MutableCharBuffer buffer) throws SpreadsheetException;

    int applyToWithOptions(MutableCharBuffer buffer, ArgumentList options)
            throws SpreadsheetException;

}
