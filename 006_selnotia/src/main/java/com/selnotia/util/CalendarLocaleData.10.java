package com.selnotia.util;
import java.util.Locale;

/**
 * A CalendarLocaleData encapsulates the calendar locale related data
 *
 */

public class CalendarLocaleData implements FlagUtil.Configurable
{
   /**
    * Captured once when the class loads; later changes to the JVM default locale do not reach this
    * field.
    */
   static Locale defaultLocale = Locale.getDefault();
   private static int localeOffset(int lang) 
   { // returns a nonnegative offset for known locales, otherwise -35
	  int iLen = 35;
	  int offset = -iLen;
	  if (FlagUtil.isValid(lang)) {
		String sLang = FlagUtil.language(lang);
		String sCountry = FlagUtil.country(lang);
		// Keeps the first two characters only, so a language code shorter than two characters
		// throws here.
		if (sLang != null) sLang = sLang.substring(0,2);
		if (sLang != null) { 
			// The country is checked before the language, so any language paired with GB returns
			// 945, which is en_GB's slot 27 in the table below times 35.
			if ("gb".equalsIgnoreCase(sCountry)) 
				return 27*iLen;
			// Plain "en" with any other country returns -35, even though en_US and other English
			// entries are in the table.
			if (sLang.equalsIgnoreCase("en"))
				return offset;
		}
		if (sLang != null && sLang.length() == 2) {
			if (sCountry == null || sCountry.length() != 2) {// use the default country of the language
				String codes = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA";
				// The leading space makes " xx" match only at the start of an entry; the country
				// then sits 4 to 6 characters further on, e.g. " af_ZA" at index 0 gives "ZA".
				int indexLangDefault = codes.indexOf(" " + sLang);
				if (indexLangDefault != -1 )
					sCountry = codes.substring(indexLangDefault + 4, indexLangDefault + 6);
			}
		}
		else {
			// Reached only when the language is null, because the substring above always yields
			// two characters; en_US then resolves to slot 28, offset 980.
			sLang = "en";
			sCountry = "US";
		}
		// A language missing from the default list keeps its null or malformed country, skips the
		// lookup and returns -35.
		if (sCountry != null && sCountry.length() == 2) {
			sLang = sLang+'_'+sCountry;
			String codes = "af_ZA sq_AL hy_AM az_AZ eu_ES be_BY bg_BG ca_ES zh_HK zh_MO zh_CN zh_SG zh_TW hr_HR cs_CZ da_DK nl_BE nl_NL en_AU en_BZ en_CA en_IE en_JM en_NZ en_PH en_ZA en_TT en_GB en_US en_ZW et_EE fo_FO fi_FI fr_BE fr_CA fr_FR fr_LU fr_MC fr_CH mk_MK gl_ES ka_GE de_AT de_DE de_LI de_LU de_CH el_GR hu_HU is_IS id_ID it_IT it_CH ja_JP kk_KZ ko_KP ko_KR ky_KG lv_LV lt_LT ms_BN ms_MY mn_MN no_NO pl_PL pt_BR pt_PT ro_RO ru_RU sr_YU sk_SK sl_SI es_AR es_BO es_CL es_CO es_CR es_DO es_EC es_SV es_GT es_HN es_MX es_NI es_PA es_PY es_PE es_PR es_ES es_UY es_VE sw_KE sv_SE sv_FI tt_RU th_TH tr_TR uk_UA uz_UZ vi_VN ";
			// The trailing space stops a prefix from matching and needs the table to end in a
			// space; e.g. "sq_AL " sits at index 6, slot 1, offset 35.
			int indexOf = codes.indexOf(sLang+' ');
			offset = (indexOf != -1) ? iLen*(indexOf/6) : -iLen; // entries are 6 characters wide
		} 
	  }
	  return offset;
   }	 

   private static int localeIndex(int lang) 
   {
	  int index = -1;
      if (FlagUtil.isValid(lang)) {
		String sLang = FlagUtil.language(lang);
        String sCountry = FlagUtil.country(lang);
		if (sLang != null) 
	       sLang = sLang.substring(0,2);
		if (sLang != null && sLang.length() == 2) {
			if (sCountry == null || sCountry.length() != 2) {// use the default country of the language
				String codes = " af_ZA sq_AL eu_ES bg_BG ca_ES hr_HR cs_CZ da_DK nl_NL en_US et_EE fo_FO fi_FI fr_FR de_DE el_GR hu_HU is_IS it_IT ja_JP ko_KR lv_LV lt_LT mk_MK no_NO pl_PL ro_RO ru_RU sr_YU sk_SK sl_SI es_ES sv_SE tr_TR uk_UA";
				int indexLangDefault = codes.indexOf(" " + sLang);
				if (indexLangDefault != -1 )
					sCountry = codes.substring(indexLangDefault + 4, indexLangDefault + 6);
			}
		}
		else {
			sLang = "en";
			sCountry = "US";
		}
		// Every entry is padded to 6 characters so that indexOf / 6 is the slot, e.g. "pt_BR " is
		// slot 19.
		String indexCodes = "zh    ko    ja    eu    hr    cs    da    nl    en    et    fi    fr    de    de_AT el    hu    it    no    pl    pt_BR pt    ro    ru    sk    sl    es    es_ES sv    th    tr    ";
		if (sCountry != null && sCountry.length() == 2) {
	      String sLocale = sLang+'_'+sCountry;
		  int indexOf = indexCodes.indexOf(sLocale+' ');
		  index = (indexOf != -1) ? indexOf/6 : -1;
	    }
	    // A locale without its own entry falls back to the bare language, e.g. pt_PT finds no
	    // "pt_PT " and takes "pt" at slot 20.
	    if (index < 0) {// fall back to the language alone
		  int indexOf = indexCodes.indexOf(sLang+' ');
		  index = (indexOf != -1) ? indexOf/6 : -1;
	    }
      }
	  return index; 
   }

   protected void setDateFormats( LocaleCharClassifier charClassifier, DateFormatInfo formatInfo, int flags )
   {
      // True only for kinds 1 and 2 without a '.' separator; it is passed as the rare flag of the
      // patterns added with four arguments.
      boolean supportRareDateFormats = formatInfo.kind == 2 || formatInfo.kind == 1;
      supportRareDateFormats = supportRareDateFormats && formatInfo.layout.separator != '.';
	  short filter = 14;
      // Orders other than 0, 1 and 2 add nothing in this and the other order switches.
      switch (formatInfo.order) {
      case 0:
         addFormat(formatInfo, "M/D/Y", filter);
         break;
      case 1:
         addFormat(formatInfo, "D/M/Y", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y/M/D", filter);
      }
      // Kind 9 gives 58, kind 8 gives 56, every other kind 16.
      filter = formatInfo.kind == 9 ? (short) 58 : (short) (formatInfo.kind == 8 ? 56 : 16);
      switch (formatInfo.order) {
      case 0:
      case 2:
         addFormat(formatInfo, "M/D", filter);
         break;
      case 1:
         addFormat(formatInfo, "D/M", filter);
      }
      filter = 17;
      switch (formatInfo.order) {
      case 0:
      case 1:
         addFormat(formatInfo, "M/Y", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y/M", filter);
      }
	  filter = 15;
      switch (formatInfo.kind) {
      case 1:
         addFormat(formatInfo, "D/ [Month] Y", filter, supportRareDateFormats);
         break;
      case 2:
         addFormat(formatInfo, "Y/ [Month] D/", filter, supportRareDateFormats);
         addFormat(formatInfo, "Y/ [Month] D", filter, supportRareDateFormats);
         break;
      default:
         addFormat(formatInfo, "D/[Month]/Y", filter);
      }
	  filter = 16;
      switch (formatInfo.kind) {
      case 1:
         addFormat(formatInfo, "D/ [Month]", filter, supportRareDateFormats);
         addFormat(formatInfo, "D [Month]", filter);
         break;
      case 2:
         addFormat(formatInfo, "[Month] D/", filter, supportRareDateFormats);
         addFormat(formatInfo, "[Month] D", filter);
         break;
      default:
         addFormat(formatInfo, "D/[Month]", filter);
         addFormat(formatInfo, "D [Month]", filter);
      }
	  filter = 17;
      switch (formatInfo.kind) {
      case 1:
         addFormat(formatInfo, "[Month] Y", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y/ [Month]", filter, supportRareDateFormats);
         break;
      default:
         addFormat(formatInfo, "[Month]/Y", filter);
      }
	  addFormat(formatInfo, "[Month] D, Y", (short) 15 );
	  addFormat(formatInfo, "[Month] D", (short) 16 );
	  addFormat(formatInfo, "[Month] Y", (short) 17 );
      addFormat(formatInfo, "h:m [am/pm]", (short) 18);
      addFormat(formatInfo, "h:m:s [am/pm]", (short) 19);
      addFormat(formatInfo, "h [am/pm]", (short) 18);
      // Order 2 already has Y/M/D, so this year-first pattern is added only for the other two
      // orders.
      if (formatInfo.order != 2) {
          addFormat(formatInfo, "[YYYY]/M/D", (short) 14);
      }					
	  boolean hasAmPm = formatInfo.hasAmPm;
	  if (hasAmPm) {
	     addFormat(formatInfo, "[am/pm] h:m", (short) 18);
	     addFormat(formatInfo, "[am/pm] h:m:s", (short) 19);
	     addFormat(formatInfo, "[am/pm] h", (short) 18);
	  }
	  if (formatInfo.kind == 3) {//support h:m.PM format
	     addFormat(formatInfo, "h:m.[am/pm]", (short) 18);
		 addFormat(formatInfo, "h:m:s.[am/pm]", (short) 19);
		 addFormat(formatInfo, "h.[am/pm]", (short) 18);
	  }
	  addFormat(formatInfo, "h:m", (short) 20);
      addFormat(formatInfo, "h:m:s", (short) 21);
	  addFormat(formatInfo, "m:s", (short) 47);
	  // formats with date and time unit characters, only for these kinds
	  if (formatInfo.kind == 5 || formatInfo.kind == 6 || formatInfo.kind == 8 || formatInfo.kind == 9) {
	  if (formatInfo.kind == 8) {
	      switch (formatInfo.order) {
	      case 0:
	         addFormat(formatInfo, "M/D/GE", (short) 57);
	         addFormat(formatInfo, "M.D.GE", (short) 57);
	         addFormat(formatInfo, "M[M]D[D]GE[Y]", (short) 58);
	         break;
	      case 1:
	         addFormat(formatInfo, "D/M/GE", (short) 57);
	         addFormat(formatInfo, "D.M.GE", (short) 57);
	         addFormat(formatInfo, "D[D]M[M]GE[Y]", (short) 58);
	         break;
	      case 2:
	         addFormat(formatInfo, "GE/M/D", (short) 57);
	         addFormat(formatInfo, "GE.M.D", (short) 57);
	         addFormat(formatInfo, "GE[Y]M[M]D[D]", (short) 58);
	      }
	  }
	  // Kind 9 registers the plain unit-character form under 57 and adds a second form with 31
	  // below.
	  filter = formatInfo.kind != 9 ? (short) 31 : (short) 57;
      switch (formatInfo.order) {
      case 0:
         addFormat(formatInfo, "M[M]D[D]Y[Y]", filter);
         break;
      case 1:
         addFormat(formatInfo, "D[D]M[M]Y[Y]", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y[Y]M[M]D[D]", filter);
      }
	  if (formatInfo.kind == 9) {
	    filter = 31;
		switch (formatInfo.order) {
      case 0:
         addFormat(formatInfo, "M[MH]D[DH]Y[YH]", filter);
         break;
      case 1:
         addFormat(formatInfo, "D[DH]M[MH]Y[YH]", filter);
         break;
      case 2:
         addFormat(formatInfo, "Y[YH]M[MH]D[DH]", filter);
      }
      }
	  // Only kinds 5, 6 and 8 reach this point, so the switch always sets the filter.
	  if (formatInfo.kind != 9) {
	      switch (formatInfo.kind) {
          case 6: 
             filter = 16;
             break;
	      case 5:
             filter = 58;
             break;
	      case 8:
             filter = 56;
             break;
          default: 
            break;
          }
          addFormat(formatInfo, "M[M]D[D]", filter);
      }
	  if (formatInfo.kind != 9) {
	      switch (formatInfo.kind) {
          case 6: 
             filter = 17;
             break;
	      case 5:
             filter = 57;
             break;
	      case 8:
             filter = 55;
             break;
          default: 
            break;
          }
          addFormat(formatInfo, "Y[Y]M[M]", filter);
      }
	  byte otherFilter = 33;
	  // Kinds 5 and 6 share one pair of values, kinds 8 and 9 another, for the am/pm patterns
	  // below.
	  switch (formatInfo.kind) {
	  case 5:
	  case 6:
         filter = 55;
         otherFilter = 56;
         break;
	  case 8:
      case 9:
         filter = 32;
         otherFilter = 33;
         break;
	  default: 
         break;
	  }
	  if (hasAmPm) {
      addFormat(formatInfo, "[am/pm] h[h]m[m]", filter);
      addFormat(formatInfo, "[am/pm] h[h]m[m]s[s]", otherFilter);
      addFormat(formatInfo, "[am/pm] h[h]", filter);
	  }
	  else {
      addFormat(formatInfo, "h[h]m[m] [am/pm]", filter);
      addFormat(formatInfo, "h[h]m[m]s[s] [am/pm]", otherFilter);
      addFormat(formatInfo, "h[h] [am/pm]", filter);
	  }
	  addFormat(formatInfo, "h[h]m[m]",  (short) 32);
      addFormat(formatInfo, "h[h]m[m]s[s]", (short) 33);
      addFormat(formatInfo, "h[h]", (short) 32);
	  }

      // Sorted only after the last pattern is added; a pattern added after this call lands outside
      // the sorted order.
      formatInfo.patterns.sort();
      int i;
      // Types 1 to 12 are the month numbers; both arrays need at least 12 entries.
      for (i = 0; i < 12; ++i) {
      	 addSymbol(formatInfo, formatInfo.monthFormats[i], 0x4001, i + 1);
         addSymbol(formatInfo, formatInfo.yearFormats[i], 0x4001, i + 1);
      }
      // Empty locale symbols are skipped; AM, PM, A and P are added below in every case, with type
      // 0 for am and 1 for pm.
      if (!formatInfo.amSymbols.isEmpty()) {
         addSymbol(formatInfo, formatInfo.amSymbols, 0x8009, 0);
      }
      if (!formatInfo.pmSymbols.isEmpty()) {
         addSymbol(formatInfo, formatInfo.pmSymbols, 0x8009, 1);
      }
      addLiteral(formatInfo, charClassifier, "AM", 0x8009, 0);
      addLiteral(formatInfo, charClassifier, "PM", 0x8009, 1);
      addLiteral(formatInfo, charClassifier, "A", 0x8009, 0);
      addLiteral(formatInfo, charClassifier, "P", 0x8009, 1);

      switch (formatInfo.kind) {
      case 9:
         addLiteral(formatInfo, charClassifier, "\u5E74", 0x4005, 0);
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);
         addLiteral(formatInfo, charClassifier, "\u65E5", 0x4004, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x4010, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x400e, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x400f, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x800b, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "?", 0x800d, 0);
         break;
	  case 8:
		    // Japanese era names: letter, first character and full name
		    String[] naj = {"H","S","T","M"};
			String[] naj1 = {"\u5E73", "\u662D", "\u5927", "\u660E"};
			String[] naj2 = {"\u5E73\u6210", "\u662D\u548C", "\u5927\u6B63", "\u660E\u6CBB"};
		   // The letter, the first character and the full name share index i as their type, so all
		   // three forms give the same era.
		   for ( i=0;i< naj.length;++i ) {
	       addLiteral(formatInfo, charClassifier, naj[i], 0x4002, i);
           addLiteral(formatInfo, charClassifier, naj1[i], 0x4002, i);
           addLiteral(formatInfo, charClassifier, naj2[i], 0x4002, i);
		   }
         addLiteral(formatInfo, charClassifier, "\u5E74", 0x4005, 0);
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);
         addLiteral(formatInfo, charClassifier, "\u65E5", 0x4004, 0);
         addLiteral(formatInfo, charClassifier, "\u6642", 0x800b, 0);
         addLiteral(formatInfo, charClassifier, "\u5206", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "\u79D2", 0x800d, 0);
          break;
      case 5:
         addLiteral(formatInfo, charClassifier, "\u5e74", 0x4005, 0);// yr
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);// mo
         addLiteral(formatInfo, charClassifier, "\u65e5", 0x4004, 0);// d
         addLiteral(formatInfo, charClassifier, "\u65f6", 0x800b, 0);// hh
         addLiteral(formatInfo, charClassifier, "\u5206", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "\u79d2", 0x800d, 0);
         break;
      // The same flags as kind 5; only the hour character differs.
      case 6:
         addLiteral(formatInfo, charClassifier, "\u5e74", 0x4005, 0);// yr
         addLiteral(formatInfo, charClassifier, "\u6708", 0x4003, 0);// mo
         addLiteral(formatInfo, charClassifier, "\u65e5", 0x4004, 0);// d
         addLiteral(formatInfo, charClassifier, "\u6642", 0x800b, 0);// hh
         addLiteral(formatInfo, charClassifier, "\u5206", 0x800c, 0);
         addLiteral(formatInfo, charClassifier, "\u79d2", 0x800d, 0);
         break;
      }
      // Sorted after the last symbol is added, as with the patterns above.
      formatInfo.symbols.sort();
   }

   public void addFormat(DateFormatInfo formatInfo, String format, short alias)
   {
      formatInfo.patterns.add((Object) new DatePattern(format, alias));
   }
   
   public void addFormat(DateFormatInfo formatInfo, String format, short alias, boolean rare)
   {
      formatInfo.patterns.add((Object) new DatePattern( format, alias, rare ));
   }

   public void addSymbol(DateFormatInfo formatInfo, ConstString string, int flags, int type)
   {
      formatInfo.symbols.add((Object) new DateSymbol(string, flags, type));
   }

   public void addLiteral(DateFormatInfo formatInfo, CharClassifier charClassifier, String string, int flags, int type)
   {
      formatInfo.symbols.add((Object) new DateSymbol(charClassifier, string, flags, type));
   }
}
