/*
 * Carries no data beyond type code 25. copy returns a new instance, and serialize writes the type,
 * a byte 1 and a zero word.
 */
package com.selnotia.formula;

import com.selnotia.ss.CopyContext;

public class MissingArgToken extends Ptg
{

    @Override
    public Ptg copy(CopyContext context)
    {
        return new MissingArgToken();
    }

    public MissingArgToken()
    {
        super((short)25, 0);
    }

    @Override
    public void serialize(BiffWriter writer)
    {
        writer.writeToken(getPtgType());
        writer.writeByte(1);
        writer.writeWord(0);
    }
}
