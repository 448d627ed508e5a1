package com.selnotia.util;

/**
 * Manage the Unicode blocks and define special characters.
 * 
 */

public class CharBlockTable extends CharBlockBase
{
	@Override
	protected void defineBlocks()
	{
	    defineBlock( '\u0000','\u036F',  "");   //latin & diacritic
	    defineBlock( '\u1E00','\u1EFF',  "");   //Latin Extended Additional
	    defineBlock( '\u2000','\u267F',  "");   //Unicode punctuation
	    defineBlock( '\u2700','\u27BF',  "");   //Dingbats
	    defineBlock( '\u2800','\u28FF',  "");   //Braille
	    defineBlock( '\uFB00','\uFB4F',  "");   //AlphaPresentation
	    defineBlock( '\uFE20','\uFE2F',  "");   //CombiningHalfMarks
	    defineBlock( '\uFE50','\uFE6F',  "");   //SmallForm
	    defineBlock( '\uFF00','\uFFEF',  "");   //HalfFullWidth
	    defineCharacters("");
	    defineSpecialCharacters("");
	}
	
	public static CharBlockTable getInstance(CacheOwner owner)
	{		
		return getInstance(owner, owner != null ? owner.getCulture() : 0);
	}
	
	public static CharBlockTable getInstance(CacheOwner owner, int culture)
	{
		if (culture==0)
		    culture = CodeUtil.getDefaultCode();
		
		// unsupported cultures fall back to a fixed default
		if(!CodeUtil.isValidCode(culture))
			culture = 1415342;
			
	    CharBlockTable charBlocks = null;   
	    
	    CacheEntry cached = null;
	    if (owner!=null)
	        cached = owner.lookup(getCacheKey(), culture, culture);
	    if(cached == null){
	        charBlocks = new CharBlockTable();
	        charBlocks.setCulture(culture);
	       
	        if (owner!=null)
	            owner.register(charBlocks);
	        
	    }else{
	        charBlocks = (CharBlockTable) cached;
	    }
	    return charBlocks;
	}
}
