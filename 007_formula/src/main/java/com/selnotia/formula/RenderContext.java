package com.selnotia.formula;

import com.selnotia.ss.SheetContext;
import com.selnotia.util.FormatSettings;
import com.selnotia.util.LocaleUtil;
import com.selnotia.util.TextOutput;
import com.selnotia.util.Variant;

/**
 * Turns a token chain into text by using a stack of output buffers indexed by outIndex.
 */
public class RenderContext extends TokenChain
{

    public void setSheet(SheetContext sheet)
    {
        this.sheet = sheet;
    }

    public TextOutput render(int outIndex, FormatSettings info, int flags)
    {
        this.outIndex = outIndex;
        formatInfo = info;
        this.flags = flags;
        // Outside the default locale, separators come from the format settings. The default uses
        // commas for arguments and arrays and a semicolon for unions. buf[0] mirrors the array
        // separator.
        if(!LocaleUtil.isDefault(formatInfo.locale))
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
        Ptg p = head;
        do
        {
            if(this.outIndex == 248)
            {
                this.outIndex = 248;
            }
            // The slot the next token will claim is cleared first, because tokens pre-increment
            // outIndex before writing.
            outputs[this.outIndex + 1].clear();
            p.render(this);
            // Each pending parenthesis wraps the entire text of the current slot.
            for(int parens = p.getParenCount(); parens > 0; parens--)
            {
                TextOutput output = outputs[this.outIndex];
                output.insert('(', 0);
                output.append(')');
            }

        } while((p = p.next) != null);
        // The finished text is whichever slot outIndex points to after the last token.
        return outputs[this.outIndex];
    }

    RenderContext(PtgVisitor context, TextOutput outputs[])
    {
        buf = new char[1];
        extended = false;
        this.context = context;
        this.outputs = outputs;
        scratch = new Variant();
        scratch.allocText(0);
    }

    public PtgVisitor context;
    public TextOutput outputs[];
    public int outIndex;
    public FormatSettings formatInfo;
    public int flags;
    public char arraySep;
    public char argSep;
    public char unionSep;
    public char buf[];
    public SheetContext sheet;
    public Variant scratch;
    RenderContext parent;
    public boolean extended;
}
