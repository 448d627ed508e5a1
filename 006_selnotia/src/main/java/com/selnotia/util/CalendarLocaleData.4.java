package com.selnotia.util;

/**
 * Each method fills fields of the given FormatSymbols in place and returns nothing; setFieldType
 * reads the token that readPattern stores, so readPattern must run first for the same format.
 */
public class CalendarLocaleData implements FlagUtil.Configurable
{
	// Sets the date order and the date token from the locale entry at index; a negative index means no entry
	private void readPattern(NonSpacingCharRanges ranges, FormatSymbols format, int index)
	{
		// A negative index skips the table entirely: order 0 here and a plain '/' token below, so
		// no charAt can run with a negative offset.
		if(index < 0)
		{
			format.dateOrder = 0;
		}
		else
		{
			// The entry's character at index + 15 picks the date order. Callers must keep index +
			// 15 inside the table, or charAt throws StringIndexOutOfBoundsException.
			switch(",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN"
					.charAt(index + 15))
			{
				// Only 'D' and 'Y' give a non-zero order; any other character, including a space,
				// falls to 0.
				case 'D':
					format.dateOrder = 1;
					break;
				case 'Y':
					format.dateOrder = 2;
					break;
				default:
					format.dateOrder = 0;
					break;
			}
		}
		// The table token starts at index + 19 and is built only for a non-negative index whose
		// locale has no fixed separator. Otherwise the token is the single '/' character, so a
		// valid index can still end up with the slash token.
		format.token = index >= 0 && !FlagUtil.hasFixedSeparator(format.localeId)
				? new FormatTokenImpl(ranges,
				",.,2YR:    nm  Y224/R    LYLYYN2LYN;,.1YR:PD  MD  Y224-Lek  RNRNNN2LYN,.,1NR:        D224.\u0564\u0580.  RYRYNN2LYN;, 1NR:        D224.man. RYRYNN2LYN;,.2NR:        Y224/\u20ac    RYRYNN0LYN;, 2NR:        D224.\u0440.   RYRYNN2LYN;, 2NR:        D124.\u043b\u0432   RYRYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/HK$  LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  D114/P    LNLNNY2LYN,.,1NL:\u4e0a\u5348  \u4e0b\u5348  Y114-\uffe5    LNLNYN2LYN,.,1YL:\u4e0a\u5348  \u4e0b\u5348  D114/$    LNLNNY2LNN,.,2YL:\u4e0a\u5348  \u4e0b\u5348  Y114/NT$  LNLNNN2LYN;,.1NR:        D114.kn   RYRYNN2LYN;, 1NR:dop.odp.D114.K\u010d   RYRYNN2LYN;,.2NR:        D224-kr   LYLYNY2LYN;,.1NR:        D214/\u20ac    RYRYNN2LYN;,.1NR:        D114-\u20ac    LYLYNN2RYN,.,1YR:AM  PM  D214/$    LNLNNN2LYN;.,2YR:AM  PM  D224/BZ$  LNLNNY2LYN,.,1YR:AM  PM  D224/$    LNLNNN2LYN,.,2NR:AM  PM  D224/\u20ac    LNLNNN2LYN,.,2YR:AM  PM  D224/J$   LNLNNN2LNN,.,1YR:a.m.p.m.D214/$    LNLNNN2LYN,.,1YR:AM  PM  M114/Php  LNLNNY2LNN,.,2YR:AM  PM  Y224/R    LYLYYN2LYN;.,2YR:AM  PM  D224/TT$  LNLNNY2LYN,.,2NR:AM  PM  D224/\u00a3    LNLNNN2LYN,.,1YR:AM  PM  M114/$    LNLNNY2LNN,.,1YR:AM  PM  M114/Z$   LNLNNY2LNN;, 1NR:EL  PL  D214.kr   RYRYNN2LYN;,.2NR.        D224-kr   LYLYNY2LYN;, 1NR:        D114.\u20ac    RYRYNN2LYY;,.1NR:        D214/\u20ac    RYRYNN2LYN;, 2NR:        Y224-$    RYRYNY2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;, 2NR:        D224/\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.2NR:        D224.\u0434\u0435\u043d. RYRYNN2LYN;,.1YR:a.m.p.m.D222/\u20ac    LYLYNN2LYN;, 1NR:        D224.Lari RYRYNN2LYN;,.2NR:        D224.\u20ac    LYLYNN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.CHF  LYLYYN2LYN;,.2NR:        D224.\u20ac    RYRYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN;,.1YR:\u03c0\u03bc  \u03bc\u03bc  D114/\u20ac    RYRYNN2LYN;, 1NR:de. du. Y224.Ft   RYRYNN2LYN;,.2NR:        D114.kr.  RYRYNN2LYN;,.1NR:        D224/Rp   LNLNNY0LYN;,.1NR.        D224/\u20ac    LYLYNN2LYN;.'2NR:        D224.SFr. LYLYYN2LYN,.,1NL:\u5348\u524d  \u5348\u5f8c  Y114/\\    LNLNNN0LYN;, 1NR:        D224.\u0422    LNLNNN2LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN,.,1YL:\uc624\uc804  \uc624\ud6c4  Y224-\\    LNLNNN0LYN;, 1NR:        D222.\u0441\u043e\u043c  RYRYNN2LYN;, 1NR:        Y224.Ls   LYLYNN2LYN;,.2NR:        Y224.Lt   RYRYNN2LYN;,.1NR:        D224/$    LNLNNY0LYN;,.1NR:        D224/R    LNLNNY0LYN;, 1NR:        Y222.\u20ae    RNRNNN2LYN;, 2NR:        D224.kr   LYLYNY2LYY;, 2NR:        Y224-z\u0142   RYRYNN2LYN;,.2NR:        D114/R$   LYLYNY2LYN;,.1NR:        D224-\u20ac    RYRYNN2LYN;,.2NR:        D224.lei  RYRYNN2LYN;, 1NR:        D224.\u0440.   RNRNNN2LYN;,.1NR:        D114.Din. RYRYNN2LYN;, 1NR:        D114.Sk   RYRYNN2LYN;,.1NR:        D114.SIT  RYRYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/$b   LYLYYN2LYN,,.1NR:a.m.p.m.D224-$    LYLYNN2LYN,,.2YR:a.m.p.m.D224/$    LYLYYN2LYN,,.2YR:a.m.p.m.D224/\u20a1    LNLNNY2LYN,.,2YR:a.m.p.m.D224/RD$  LNLNNY2LYN,,.1NR:a.m.p.m.D224/$    LYLYYN2LYN,.,2YR:a.m.p.m.D224/$    LNLNNY2LYN,.,2YR:a.m.p.m.D224/Q    LNLNNY2LYN,.,2YR:a.m.p.m.D224/L.   LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LNLNNN2LYN,.,2YR:a.m.p.m.D224/C$   LYLYYN2LYN,.,2YR:a.m.p.m.M224/B/.  LYLYYN2LYN,,.2YR:a.m.p.m.D224/Gs   LYLYYN2LYN,.,2YR:a.m.p.m.D224/S/.  LYLYNY2LYN,.,2YR:a.m.p.m.D224/$    LYLYYN2LYN;,.1NR:a.m.p.m.D224/\u20ac    RYRYNN0LYN,,.2YR:a.m.p.m.D224/$U   LYLYYN2LYN,,.2YR:a.m.p.m.D224/Bs   LYLYNY2LYN,.,1YR:AM  PM  M114/S    LNLNNY2LNN;, 2NR:        Y224-kr   RYRYNN2LYN;, 2NR:        D114.\u20ac    RYRYNN2LYY;, 1NR:        D224.\u0440.   RYRYNN2LYN,.,1NR:        D114/\u0e3f    LNLNNN2LYN;,.2NR:        D224.TL   RYRYNN2LYN;, 1NR:        D224.\u0433\u0440\u043d. RYRYNN2LYN;, 2NR:        D224.\u0441\u045e\u043c  RYRYNN2LYN,,.1YR:SA  CH  D224/\u20ab    RYRYNN2LYN",
				index + 19) : new FormatTokenImpl(ranges, '/');
	}

	// Picks the field category from the locale id and flags whether the token's separator differs from the expected one
	private void setFieldType(NonSpacingCharRanges ranges, FormatSymbols format, int index)
	{
		// Both fields are reset first, so a reused FormatSymbols never keeps a category or flag
		// from an earlier locale.
		format.category = 0;
		format.separatorDiffers = false;
		// Only the low 11 bits of the locale id (0 to 2047) are matched here; higher bits are
		// ignored unless none of these cases hits.
		switch(format.localeId & 0x7ff)
		{
			case 71:
				format.category = 4;
				break;
			case 115:
				format.category = 7;
				break;
			case 129:
			case 133:
			case 180:
			case 201:
			case 207:
			case 274:
			case 307:
			case 463:
			case 616:
			case 620:
			case 626:
			case 1487:
				format.category = 1;
				break;
			case 277:
				format.category = 2;
				break;
			case 321:
				format.category = 8;
				break;
			case 367:
				format.category = 9;
				break;
			case 406:
				format.category = 10;
				break;
			case 619:
				format.category = 11;
				break;
			case 625:
				format.category = 3;
				break;
			case 648:
				format.category = 13;
				break;
			case 840:
				format.category = 5;
				break;
			case 1556:
				format.category = 12;
				break;
			case 1864:
				format.category = 6;
				break;
			default:
				// This is reached only when the low 11 bits match no case above. It then tests
				// bits 11 to 21; 212992 is 104 << 11, so any id carrying exactly 104 in those bits
				// gets category 1, whatever its low bits.
				switch(format.localeId & 0x3ff800)
				{
					case 212992:
						format.category = 1;
						break;
					default:
						break;
				}
				break;
		}
		// Categories without a case here, including 0, keep separatorDiffers false. token.code is
		// read only for the listed categories, so the token must be set before this switch for
		// them.
		switch(format.category)
		{
			case 1:
			case 2:
			case 4:
			case 7:
			case 11:
				// 46 is the code of '.'; these categories flag any token whose separator is not a
				// dot.
				format.separatorDiffers = format.token.code != 46;
				break;
			case 12:
				// 47 is the code of '/', the same character the fallback token uses, so category
				// 12 with the fallback token never sets the flag.
				format.separatorDiffers = format.token.code != 47;
				break;
			default:
				break;
		}
	}
}
