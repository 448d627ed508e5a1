package com.selnotia.util;
import java.util.Locale;

public class CalendarLocaleData implements LocaleFormats.Configurable {
	static Locale defaultLocale = Locale.getDefault();
	private ObjectCache cache = null;
	private ObjectCache cache2 = null;
	private static final byte codeTable[] = {
	};

	/**
	 * fills the format tables of info for every entry
	 */
	protected void initLayout(NonSpacingCharRanges ranges, DateFormatInfo info, int kind) {
		int length = getLength(info);
		info.builtinFormats = new String[length];
		info.decimalFlags = new boolean[length];
		info.formatIds = new int[length];
		info.flagArray = new boolean[length];
		for(int i = 0; i < length; ++i) {
			info.builtinFormats[i] = formatPattern(info, i);
			info.decimalFlags[i] = needsConversion(info,i);
			info.formatIds[i] = mapType(info,i);
			info.flagArray[i] = isSpecial(info, i);
		}
		// entries without a pattern of their own share the pattern of the entry they map to
		for(int i = 0; i < length; ++i) {
			if(null == info.builtinFormats[i]) {
				info.builtinFormats[i] = info.builtinFormats[info.formatIds[i]];
			}
		}
		info.formatBytes = getEmptyData(info);
	}
	/**
	 * expands the placeholder characters of the literal pattern for typeID using info
	 */
	public String formatPattern(DateFormatInfo info, int typeID) {
		String origPattern = getLiteral(info, typeID);
		if(origPattern == null) return null;
		CharSink buffer = new CharSink(origPattern);
		CharSink repl = new CharSink();
		for(int index = 0; index < buffer.length(); ++index){
			char ch = buffer.charAt(index);
			int charCode = (int) ch;
			// codes 2..17 select year, month, day or hour text in their variants
			if(charCode >= 2 && charCode <= 17) {
				charCode -= 2;
				boolean abbr = charCode >= 8;
				boolean short1 = (charCode % 8) < 4;
				switch(charCode % 4) {
				case 0:
					repl = info.getYearText(abbr,short1);
					break;
				case 1:
					repl = info.getMonthText(abbr, short1);
					break;
				case 2:
					repl = info.getDayText(abbr, short1);
					break;
				case 3:
					repl = info.getHourText(abbr, short1);
					break;
				}
				if(repl.length() == 0) {
					buffer.delete(index--, 1);
					continue;
				}
			} else {
				switch(ch){
				case '\1': {
					repl.append('.');
					repl.appendRepeated('0', info.digitCount != 0 ? info.digitCount : 2);
					break;
				}
				case '\u0012': {
					repl = info.getAmPmText();
					if(repl.length() == 0){
						buffer.delete(index--,1);
						continue;
					} else {
						break;
					}
				}
				case '\u0013': {
					repl = info.getEraText();
					if(repl.length() == 0){
						buffer.delete(index--, 1);
						continue;
					} else {
						break;
					}
				}
				case '\u0014': {
					repl.write(info.yearWidth != 4? "" : "yyyy");
					break;
				}
				case '\u0015': {
					repl.write(info.yearFormatText);
					break;
				}
				case '\u0016': {
					repl.write(info.monthFormatText);
					break;
				}
				case '\u0017': {
					repl.write(info.dayFormatText);
					break;
				}
				case '\u0018': {
					if(info.twelveHour) {
						repl.write("");
						repl.append("");
					} else {
						buffer.delete(index--, 1);
						continue;
					}
					break;
				}
				case '\u0019': {
					repl.appendRepeated('h',info.hourWidth);
					break;
				}
				case '\u001a': {
					if(!info.twelveHour) {
						repl.write("");
						repl.append("");
					} else {
						buffer.delete(index--, 1);
						continue;
					}
					break;
				}
				case '\u001b': {
					repl.write(info.env.localeId != 47? "":"");
					break;
				}
				case '\u001c': {
					repl.write(info.amText);
					break;
				}
				case '\u001d': {
					repl.write(info.pmText);
					break;
				}
				case '\u001e': {
					repl.write(info.eraText);
					break;
				}
				// escape: the following character selects an extended placeholder
				case '\u001f': {
					if(index < buffer.length() - 1) {
						buffer.delete(index, 1);
						switch(buffer.charAt(index)) {
						case '\1': {
							repl.appendRepeated('?',info.digitCount != 0 ? info.digitCount : 2);
							break;
						}
						case '\2': {
							repl.write(info.ampmShortText);
							break;
						}
						case '\3': {
							repl.write(info.periodText);
						
							break;
						}
						case '\4': {
							repl.write(info.zoneText);
							break;
						}
						case '\005': {
							repl.write(info.offsetText);
							break;
						}
						case '\6': {
							repl.write(info.prefixText);
							break;
						}
						case '\7': {
							repl.write(info.infixText);
							break;
						}
						case '\b': {
							repl.write(info.suffixText);
							break;
						}
						case '\t': {
							repl.write(info.weekdayPattern);
							break;
						}
						case '\n': {
							repl.write(info.weekdayText);
							break;
						}
						case '\13': {
							repl.write(info.useAltYear?"":"");
							break;
						}
						case '\f': {
							repl.write(info.weekdayMode != 2?"":"");
							break;
						}
						case '\r': {
							repl.write(info.quarterText);
							break;
						}
						case '\16': {
							repl.write(info.quarterAltText);
							break;
						}
						case '\17': {
							repl.write(info.halfYearText);
							break;
						}
						case '\20': {
							repl.write(info.eraMode != 2?"":"");
							break;
						}
						case '\21': {
							repl.write(info.weekdayShortText);
							break;
						}
						case '\22': {
							repl.write(info.weekdayLongText);
							break;
						}
						case '\23': {
							repl.write(info.dayOfYearText);
							break;
						}
						case '\24': {
							repl.write(info.yearWidth != 4?"" : "????");
							break;
						}
						case '\25': {
							repl.write(info.weekText);
							break;
						}
						case '\26': {
							repl.write(info.monthNameText);
							break;
						}
						case '\27': {
							repl.write(info.dayNameText);
							break;
						}
						case '\30': {
							repl.write(info.hourWidth != 2? "" : "");
							break;
						}
						default: {
							buffer.insert('\037', index++);
							continue;
						}
						}
					}
					 break;
				}
					
				}
			}
			if(repl.length() != 0) {
				buffer.replace(index, 1, repl);
				index += repl.length() - 1;
				repl.clear();
			}
		}
		return buffer.toString();
	}

	/**
	 * returns the length of localeNames array
	 */
	protected int getLength(DateFormatInfo info) {
		return localeNames.length;
	}

	/**
	 * returns the literal pattern for typeID, with calendar-specific overrides
	 */
	protected String getLiteral(DateFormatInfo info, int typeID) {
		switch(typeID){
		case 31: {
			switch(info.calendarType) {
			case 9: {
				return "";
			}
			case 5:
			case 6:
			case 8: {
				return "";
			}
			}
			break;
		}
		case 32: {
			switch(info.calendarType) {
			case 9: {
				return "";
			}
			case 5: {
				return "";
			}
			case 6:
			case 8: {
				return "";
			}
			}
			break;
		}
		case 33: {
			switch(info.calendarType) {
			case 9: {
				return "";
			}
			case 5: {
				return "";
			}
			case 6:
			case 8: {
				return "";
			}
			}
			break;
		}
		case 14: {
			switch(info.calendarType) {
			case 10:
			case 2: {
				
				if(info.dateStyle == 2) {
					return "";
				}
				break;
			}
			case 7:
			case 4: {
				if(info.dateStyle == 1){
					return "";
				}
				break;
			}
			case 11: {
				return "";
			}
			}
			break;
		}
		case 15: {
			switch(info.calendarType) {
			case 1:
			case 10: {
				
				return info.shortStyle? "" : "";
			}
			case 2: {
				return info.shortStyle? "" : "";
				
			}
			case 12: {
				return info.shortStyle? "" : "";
			}
			
			}
			break;
		}
 		case 16: {
 			switch(info.calendarType) {
			case 1: {
				return info.shortStyle? "" : "";
				
			}
			case 2: {
				return info.shortStyle? "" : "";
				
			}
			case 12: {
				return info.shortStyle? "" : "";
			}
			}
			break;
		}
		case 17: {
			switch(info.calendarType) {
			case 1: {
				return "";
			}
			case 2: {
				return info.shortStyle? "" : "";
			}
			case 12: {
				return info.shortStyle? "" : "";
			}
			}
			break;
		}
		
		case 18: {
			switch(info.calendarType) {
				
				case 5:
				case 6:
				case 8:
				case 9: {
					return "";
				}
				default: {
					if(!info.twelveHour && info.altCalendar) {
						break;
					}
					return "";
				}				
			}
			break;
		}
		case 19: {
			switch(info.calendarType) {
				case 5:
				case 6:
				case 8:
				case 9: {
					return "";
				}
				default: {
					if(!info.twelveHour && info.altCalendar) {
						break;
					}
					return "";
				}
			}
			break;
		}
		case 22: {
			switch(info.calendarType) {
				
				case 10:
				case 2: {
					if(info.dateStyle == 2) {
						return "";
					}
					break;
				}
				case 7:
				case 4: {
					if(info.dateStyle == 1){
							return "";
					}
					break;
				}
				case 11: {
					return "";
				}
			}
			break;
		}
		case 23: {
			if((info.flags & 2047) == 1864) {
				return "";
			}
			break;
			
		}
		case 24: {
			if((info.flags & 2047) == 1864) {
				return "";
			}
		
			break;
		}
		case 25: {
			if((info.flags & 2047) == 1864) {
				return "";
			}
		  
			break;
		}
		case 26: {
			if((info.flags & 2047) != 1864)
				break;
			return "";
		}
		case 55: {
			switch(info.calendarType) {
				case 5: {
					return "";
				}
				case 6: {
					return "";
				}
				case 8: {
					return "";
				}
				case 9: {
					return info.env.localeId != 47? "" : "";
				}
			}
			break;
		}
		case 56: {
			switch(info.calendarType) {
				case 5: {
					return "";
				}
				case 6: {
					return "";
				}
				case 8: {
					return "";
				}
				case 9: {
					return "";
				}
			}
			break;
		}
		
		case 57: {
			switch(info.calendarType) {
				case 5: {
					return "";
				}
				case 6: {
					return "";
				}
				case 8: {
					return info.env.localeId != 46?"":"";
				}
				case 9: {
					return "";
				}
			}
			break;
		}
		case 58: {
			switch(info.calendarType) {
				
				case 5:	{
					return "";
				}
				case 6:	{
						return "";
				}
				case 8:	{
						return "";
				}
				case 9:{
					return info.dateStyle != 1?"" : "";
				}
			}
			break;
		}
		default: break;
		}
		switch(info.calendarType) {
			case 13:	{
				switch(typeID) {
					case 59:	{
						return "";
					}
					case 60: {
						return "";
					}
					case 61: {
						return "";
					}
					case 62: {
						return "";
					}
					case 63: {
						return "";
					}
					case 64: {
						return "";
					}
					case 65: {
						return "";
					}
					case 66: {
						return "";
					}
					case 67: {
						return "";
					}
					case 68: {
						return "";
					}
					case 69: {
						return "";
					}
					case 70: {
						return "";
					}
					case 71: {
						return "";
					}
					case 72: {
						return "";
					}
					case 73: {
						return "";
					}
					case 74: {
						return "";
					}
					case 75: {
						return "";
					}
					case 76: {
						return "";
					}
					case 77: {
						return "";
					}
					case 78: {
						return "";
					}
					case 79: {
						return "";
					}
					case 80: {
						return "";
					}
					case 81: {
						return "";
					}
				}
			}
		}
		return localeNames[typeID];
	}

	protected boolean needsConversion(DateFormatInfo info, int typeId) {
		switch(typeId){
		case 23: 
		case 24: 
		case 25: 
		case 26: 
			return !LocaleFormats.isSupported(info.flags)?false : LocaleFormats.getCategory(info.flags) != 3;
		case 30: 
		case 31: 
		case 32: 
		case 33: 
		case 55: 
		case 56: 
		case 57: 
		case 58: 
			switch(info.calendarType) {
				case 5:	
				case 6:	
				case 8:	
				case 9:	{
					return false;
				}
				default: return (typeId >= 23 && typeId <= 36) || (typeId >= 50 && typeId <= 63);
			}
		case 59: 
		case 60: 
		case 61: 
		case 62: 
		case 63: 
		case 64: 
		case 65: 
		case 66: 
		case 67: 
		case 68: 
		case 69: 
		case 70: 
		case 71: 
		case 72: 
		case 73: 
		case 74: 
		case 75: 
		case 76: 
		case 77: 
		case 78: 
		case 79: 
		case 80: 
		case 81: 
			
			return info.calendarType != 13;
		}
		return typeId >= 23 && typeId <= 36 || typeId >= 50 && typeId <= 63;
	}
	protected int mapType(DateFormatInfo info, int typeId) {
		if((typeId >= 27 && typeId <= 29) 
				|| (typeId >= 34 && typeId <= 36) 
				|| (typeId >= 50 && typeId <= 54) 
				|| (typeId >= 59 && typeId <= 63)){
			return 0;
		}
		if((typeId == 31) 
				|| (typeId >= 55 && typeId <= 58)){
			return 14;
		} else if(typeId == 32){
			return !info.altCalendar?20:18;
		} else if(typeId == 33){
			return !info.altCalendar?21:19;
		} else {
			switch(typeId){
			case 59: return 1; 
			case 60: return 2; 
			case 61: return 3; 
			case 62: return 4; 
			case 63: return 5; 
			case 64: return 6; 
			case 65: return 7; 
			case 81: return 14; 
			case 66: return 8; 
			case 67: return 9; 
			case 68: return 10; 
			case 69: return 12; 
			case 70: return 13; 
			case 71: return 14; 
			case 72: return 15; 
			case 73: return 16; 
			case 74: return 17; 
			case 75: return 20; 
			case 76: return 21; 
			case 77: return 22; 
			case 78: return 45; 
			case 79: return 46; 
			case 80: return 47;
			default: 
			return typeId;	}
		}
	
	}
	protected boolean isSpecial(DateFormatInfo info, int typeId) {
		return (typeId >= 5 && typeId <= 8) 
				|| (typeId >= 23 && typeId <= 26) 
				|| (typeId >= 37 && typeId <= 44);
	
	}
	protected byte[] getEmptyData(DateFormatInfo info) {
		return codeTable;
	}
}
