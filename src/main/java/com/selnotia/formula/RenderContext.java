package com.selnotia.formula;

import com.selnotia.ss.SheetContext;
import com.selnotia.util.CellValue;
import com.selnotia.util.FlagUtil;
import com.selnotia.util.FormatSettings;
import com.selnotia.util.TextBuffer;

/**
 * Turns a token chain into text by using a stack of output buffers indexed by top.
 */
public class RenderContext extends EvalStack
{

    public void setSheet(SheetContext sheet)
    {
        this.sheet = sheet;
    }

    public TextBuffer render(int outIndex, FormatSettings info, int flags)
    {
        this.top = outIndex;
        formatInfo = info;
        this.flags = flags;
        // Outside the default locale, separators come from the format settings. The default uses
        // commas for arguments and arrays and a semicolon for unions. buf[0] mirrors the array
        // separator.
        if(FlagUtil.isLocalized(formatInfo.locale.localeId))
        {
            arraySep = buf[0] = formatInfo.arraySeparator.ch;
            argSep = formatInfo.argSeparator.ch;
            unionSep = formatInfo.unionSeparator.ch;
        } else
        {
            buf[0] = ',';
            argSep = ',';
            arraySep = ',';
            unionSep = ';';
        }
        FormulaToken p = formula.head;
        do
        {
            if(this.top == 248)
            {
                this.top = 248;
            }
            // The slot the next token will claim is cleared first, because tokens pre-increment
            // top before writing.
            buffers[this.top + 1].clear();
            p.render(this);
            // Each pending parenthesis wraps the entire text of the current slot.
            for(int parens = p.getPrecedence(); parens > 0; parens--)
            {
                TextBuffer output = buffers[this.top];
                output.insertChar('(', 0);
                output.append(')');
            }

        } while((p = p.next) != null);
        // The finished text is whichever slot top points to after the last token.
        return buffers[this.top];
    }

    RenderContext(RecalcEngine context, TextBuffer outputs[])
    {
        super(context, outputs);
        buf = new char[1];
        relative = false;
        this.context = context;
        scratch = new CellValue();
        scratch.initText(0);
    }

    public RecalcEngine context;
    public FormatSettings formatInfo;
    public int flags;
    public char arraySep;
    public char argSep;
    public char unionSep;
    public char buf[];
    public SheetContext sheet;
    public CellValue scratch;
    RenderContext parent;
}
