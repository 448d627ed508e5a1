/*
 * Extends CellFormat2 so that rotation code 92 maps to the shared optionValue angle, which travels
 * through TextStyleData as an option flag rather than a rotation. readFrom sets that angle when
 * the flag is present, and writeTo sets the flag from the current rotation.
 */
package com.selnotia.chart;

import com.selnotia.style.CellFormat2;
import com.selnotia.style.StrategyRegistry;
import com.selnotia.style.TextStyleData;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.Mutable;
import com.selnotia.util.XlsException;

public class OptionRecord extends CellFormat2
{

	public OptionRecord(StrategyRegistry r)
	{
		super(r);
	}

	public Mutable newInstance(CopyInfo info)
	{
		OptionRecord r = new OptionRecord(getRegistry());
		return r;
	}

	public void copy(Const c, CopyInfo info)
	{
		super.copy(c, info);
	}

	public static final RotationAngle optionValue = new RotationAngle((short) 92);

	/**
	 * The rotation is compared by reference, so only the optionValue instance writes true, and the
	 * flag is set only while the rotation bit is valid.
	 */
	public void writeTo(TextStyleData d)
	{
		super.writeTo(d);
		if (isValidBit(rotationKey))
			d.setOptionFlag(getRotation() == optionValue);
	}

	
	/**
	 * Runs after the base read, so a present option flag overrides any rotation read there.
	 */
	public void readFrom(TextStyleData d) throws XlsException
	{
		super.readFrom(d);
		if (d.hasOptionFlag())
			setRotation(optionValue);
	}
	
	/**
	 * Code 92 returns the shared optionValue, and every other code uses the base mapping.
	 */
	public RotationAngle rotationFromCode(short code)
	{
		switch (code) {
		case 92:
			return optionValue;
		}
		return super.rotationFromCode(code);
	}
}
