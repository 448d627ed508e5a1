package com.selnotia.formula;

import com.selnotia.util.CopyInfo;
import com.selnotia.util.CopyableBase;

/**
 * a copyable object carrying a hit flag that can be read, set and cleared.
 */
public class HitTrackable extends CopyableBase
{
/**
 * The flag is public, so callers may read or write it directly as well as through the methods.
 */
public boolean m_bHit;
    /**
     * get hit
     */
	public boolean isHit(){return m_bHit;}
    /**
     * set hit to the given value and return it
     */
	public boolean setHit(boolean bHit) { return m_bHit=bHit;}
    /**
     * set hit
     */
	public void setHit() { m_bHit=true;}
    /**
     * clear hit
     */
	public void clearHit() { m_bHit=false;}
	
    public HitTrackable()
	{}

	/**
	 * Copies through CopyableBase; this constructor does not set m_bHit itself.
	 */
	protected HitTrackable(HitTrackable src, CopyInfo copyInfo)
	{ super(src,copyInfo); }
}
