package com.selnotia.util;

import com.selnotia.math.ByteConverter;

public class NumberFormatPattern extends TextBuffer {
	short mode; // 9 until the section kind is known
	short compareOp; // 7: no condition
	double threshold;
	boolean hasSign, hasFill;
	boolean parenthesized; // the pattern contains a literal '('
	boolean hasBracket;
	boolean hasIntegerDigit, hasFraction, hasCondition;
	/** A date or time section, and a section of elapsed time ([h], [m] or [s]). */
	boolean dateFlag, elapsedFlag;
	short token;
	int digitCount; // bracket number minus one for token 8
	int scale;
	int fracPad; // fixed denominator, 0 if none
	ParseState[] parts = new ParseState[3];
	NumberFormatPattern() {
		for (int i=0; i<3; i++) 
			parts[i] = new ParseState();
		clear();
	}
	@Override
	public Mutable newInstance(CopyInfo copyinfo) {
		return new NumberFormatPattern();
	}
	@Override
	public void copy(Const const1, CopyInfo copyinfo) {
		copyFrom((NumberFormatPattern)const1);
	}
	void copyFrom(NumberFormatPattern other) {
		clear();
		mode=other.mode;
		compareOp = other.compareOp;
		threshold = other.threshold;
		hasSign = other.hasSign;
		hasFill=other.hasFill;
		parenthesized = other.parenthesized;
		hasBracket = other.hasBracket;
		hasIntegerDigit = other.hasIntegerDigit;
		hasFraction=other.hasFraction;
		hasCondition = other.hasCondition;
		dateFlag = other.dateFlag;
		elapsedFlag = other.elapsedFlag;
		token = other.token;
		digitCount = other.digitCount;
		scale = other.scale;
		fracPad =other.fracPad;
		for (int i=0; i<3; i++) 
			parts[i].copyFrom(other.parts[i]);		
		
		super.copyFrom(other);
	}
	boolean equalsState(NumberFormatPattern other) {
		boolean b = mode == other.mode
			&& compareOp == other.compareOp
			&& threshold == other.threshold 
			&& hasSign == other.hasSign
			&& hasFill == other.hasFill
			&& parenthesized == other.parenthesized
			&& hasBracket == other.hasBracket
			&& hasIntegerDigit == other.hasIntegerDigit
			&& hasFraction == other.hasFraction
			&& hasCondition == other.hasCondition
			&& dateFlag == other.dateFlag
			&& elapsedFlag == other.elapsedFlag
			&& token == other.token 
			&& digitCount == other.digitCount
			&& scale == other.scale
			&& fracPad == other.fracPad
			&& super.equalsContent(other);
		for (int i=0; i<3; i++) {
			if (!parts[i].equalsState(other.parts[i])) b = false;
		}
		return b;
	}
	
	@Override
	public void clear() {
		super.clear();
		mode = '\t';
		compareOp = 7;
		threshold = 0.0;
		hasSign = false;
		hasFill = false;
		parenthesized = false;
		hasBracket = false;
		hasIntegerDigit = false;
		hasFraction = false;
		hasCondition = false;
		dateFlag = false;
		elapsedFlag = false;
		token = '\t';
		digitCount = 0;
		scale = 0;
		fracPad = 0;
		for (int i=0; i<3; i++) 
			parts[i].reset();	
	}

	boolean parseTokens(EngineContext book, CharBuffer run, FormatOptions opts) {
		CachedNumberFormat fmt = CachedNumberFormat.getCached(book, opts);
		CharTable table = run.table;
		int startPos = run.position;
		boolean ok = false;
		for (int attempt=0; attempt<2 && !ok; attempt++) {
			boolean hasSlash = false;
			run.position = startPos;
			int mark = 0;
			int commaPos = -1;
			int state = 0; // digit part: 0 integer, 1 fraction, 2 denominator or exponent
			short lastCode = 43;
			clear();
			r1: while (true) {
				if (run.matchText(fmt.generalText)) {
					if (mode == 9) {
						mode = 0;
						append((char)0);
						continue;
					}
				} else {
					short code = run.readChar();
					if (code != 0 && code != fmt.sectionSep.code) {
						for (int stage=attempt; stage<attempt+2; stage++) {
							boolean isCode = stage % 2 == 0;
							if (code == fmt.bracketOpen.code) {
								if (!run.accept((short)36)) {
									int op = 0;
									findModifier:
									while (true) {
										if (op >= 6) {
											for (int i=0; i<9; i++) {
												if (run.matchText(fmt.colorNames[i])) {
													if (!hasBracket) {
														hasBracket = true;
														token = (short)i;
														if (token == 8 && run.readNumber()) {
															if (run.intValue < 1 || run.intValue > 56)
																break r1; // bad bracket
															digitCount = run.intValue-1;
														}
													}
													break findModifier;
												}
											}
											if (!run.matchRun(fmt.hourH) && !run.matchRun(fmt.minuteM) && !run.matchRun(fmt.secondS)
													&& (fmt.localWeekdayChar.ch == '\ufffd' || !run.matchRun(fmt.localWeekdayChar))
													&& (fmt.localHourChar.ch == '\ufffd' || !run.matchRun(fmt.localHourChar))
													&& (fmt.localSecondChar.ch == '\ufffd' || !run.matchRun(fmt.localSecondChar))
													|| !isCode
													|| mode != 9 && mode != 3)
												break r1;
											mode = 4;
											elapsedFlag = true;
											short cur = run.codeAt(-1);
											if (cur == fmt.hourH.code) {
												append((char)26);
											} else if (cur == fmt.minuteM.code) {
												append((char)27);
											} else if (cur == fmt.secondS.code) {
												append((char)28);
											} else if (cur == fmt.localWeekdayChar.code) {
												append((char)38);
											} else if (cur == fmt.localHourChar.code) {
												append((char)39);
											} else {
												append((char)40);
											}
											append((char)run.lastValue);
											if (cur == fmt.secondS.code && run.peekChar() == opts.decimalSeparator.code && run.codeAt(1) == fmt.digitZero.code) {
												run.skip();
												if (!run.matchRun(fmt.digitZero))
													break r1;
												this.scale = run.lastValue;
											}
											hasFraction = true;
											break;
										}
										if (run.matchText(fmt.conditionStrings[op])) {
											if (compareOp != 7) {
												break r1; // second condition
											}
											hasCondition = true;
											compareOp = (short)op;
											if (run.parseDecimal(opts.decimalSeparator))
												threshold = run.parsedNumber;
											break;
										}
										op++;
									}
								} else {
									append((char)25);
									int end = run.indexOf((short)45);
									int end2 = run.indexOf((short)93);
									if (end2 < end || end < 0) end = end2; 
									if (end < 0)
										break r1;
									int len = end-run.position;
									if (len > 0) {
										if (isCode || mode != 9 && !isSpecialMode())
											break r1;
										mode = 2;
									}
									append((char)len);
									appendRange(run.chars, run.position, len);
									run.position = end;
									int rgbInt = 0;
									if (run.accept((short)45) && run.readHex()) {
										rgbInt = run.intValue;
									}
									append((char)rgbInt);
									append((char)(rgbInt>>>16));
								}
								int end = run.indexOf(fmt.bracketClose.code);
								if (end < 0)
									break r1;
								run.position = end+1;
								continue r1;
							} else if (code == fmt.quoteSign.code) {
								int beforeWord = run.position;
								if (!isCode && run.matchText(opts.amPmMarker)) {
									if (run.readChar() == fmt.quoteSign.code) {
										if (mode != 9 && !isSpecialMode())
											break r1;
										mode = 2;
										append((char)5);
										continue r1;
									}
									run.position = beforeWord;
								} 
								append((char)19);
								int en = run.indexOf(fmt.quoteSign.code);
								if (en < 0) break r1;
								int len = en-run.position;
								append((char)len);
								appendRange(run.chars, run.position, len);
								run.position = en+1;
								continue r1;
							} else if (code == fmt.repeatStar.code) {
								if (hasFill)
									break r1;
								hasFill = true;
								append((char)21);
								if (run.peekChar() == 0) break r1;
								append(run.nextChar());
								continue r1;
							} else if (code == fmt.skipUnderscore.code) {
								append((char)22);
								if (run.peekChar() == 0) break r1;
								append(run.nextChar());
								continue r1;
							} else if (code == opts.escape.code) {
								if (run.atEnd()) break r1;
								append((char)18);
								if (run.peekChar() == 40)
									this.parenthesized = true;
								append(run.nextChar());
								continue r1;
							} else if (book.allowsNativeDigits() && fmt.timeT.ch != '\ufffd' && code == fmt.timeT.code) {
								append((char)42);
								continue r1;
							} else if (isCode) {
								if (code == opts.dateSeparator.code && hasIntegerDigit) {
									append((char)23);
									continue r1;
								}
								if (code == opts.timeSeparator.code && hasFraction) {
									append((char)24);
									continue r1;
								}						
							} else {
								if (fracPad == 0 && (code == fmt.digitZero.code
										|| code == fmt.digitHash.code || code == fmt.digitSpace.code) ) {
									if (mode == 9) mode = 1;
									if (!isSpecialMode())
										break r1;
									append((char)(code==fmt.digitZero.code?1: code==fmt.digitHash.code?2: 3));
									if (mode == 6) {
										if (fracPad != 0)
											break r1;
										if (code == fmt.digitSpace.code) {
											if (parts[2].digits == 0) 
												parts[2].present = true;
											hasSlash = true;
										} else if (hasSlash) {
											break r1;
										}
									}
									append((char)state);
									parts[state].digits++;
									continue r1;
								}
								if (mode == 6 && fracPad == 0 && table.isDigit(code)) {
									// fixed denominator
									if (state == 2 && parts[2].digits == 0) {
										parts[2].present = true;
										run.back();
										int start = run.position;
										run.readNumber();
										fracPad = run.intValue;
										parts[2].digits = (run.position-start);
										while (start++ < run.position) {
											append((char)3);
											append((char)2);
										}
										continue r1;
									}
									break r1;
								}
								if (code == fmt.percentSign.code) {
									if (mode == 9 || mode == 1) mode = 5; // percent
									else if (!isSpecialMode())
										return false;
									this.scale -= 2;
									append((char)7);
									continue r1;
								}
								if (code == fmt.exponentE.code) {
									if (mode != 9 && !isSpecialMode())
										break r1;
									
									mode = 7; // scientific
									append((char)6);
									char next = (char)(table.sameCase(code, fmt.exponentE.code)?0:1);
									short sign = run.readChar();
									if (sign == 43) next|=2;
									else if (sign != 45) break r1;
									append(next);
									state = 2;
									continue r1;
								}
								if (mode == 1 && state<=0 && code == fmt.slashSign.code ) {
									append((char)8);
									mode = 6;
									// digits right before the slash belong to the numerator
									for (int i=2; run.position-i >= startPos; i++) {
										short prev = run.codes[run.position-i];
										if (prev != fmt.digitZero.code && prev != fmt.digitHash.code && prev != fmt.digitSpace.code)
											break;
										chars[length-(i-1)*2]++;
										parts[0].digits--;
										parts[1].digits++;
									}
									state = 2;
									continue r1;
								}
								if (code == fmt.textAt.code) {
									if (mode == 9) {
										mode = 8; // text
									}
									if (mode == 8 && (compareOp == 7 || compareOp == 6)) {
										append((char)20);
										continue r1;
									}
									break r1;
								}
								if (code == opts.decimalSeparator.code) {
									append((char)4);
									if (state == 0) {
										state = 1;
										parts[1].present = true;
									}
									continue r1;
								}
								if (code == opts.groupSeparator.code) {
									short next = run.codeAt(-2);
									if (next != fmt.digitZero.code && next != fmt.digitHash.code) {
										a_literal:
										{
											append((char)18);
											append(run.peek(-1));
										}
										continue r1;
									}
									next = run.peekChar();
									if (next != fmt.digitZero.code && next != fmt.digitHash.code) {
										// trailing separators scale by thousands
										do {
											scale += 3;
										} while (run.matchCode(opts.groupSeparator));
										continue r1;
									}
									parts[0].grouping = true;
									continue r1;
								}
							}
							// literal char set
							run.back(); 
							if (isCode) {
								int linkCount=0;
								if (run.matchText(fmt.amPmText)) {
									append((char)15);
									linkCount = -5;
								} else if (run.matchText(fmt.apText)) {
									append((char)16); 
									linkCount = -3;
								} else if (run.matchText(opts.amPmText)) {
									append((char)17);
									linkCount = -opts.amPmText.chars.length;
								}
								if (linkCount != 0) {
									append((char)-linkCount);
									while (linkCount < 0) 
										append(run.peek(linkCount++));
									mark = 1;
									if (commaPos >= 0) {
										chars[commaPos] = '\u0001'; 
									}
									hasFraction = true;
									if (mode == 9 || mode == 3) mode = 4;
									
									if (mode != 4) break r1;
									continue r1;
								}
								
								boolean isFrac = hasFraction && run.lookAheadCode() != opts.dateSeparator.code || run.lookAheadCode() == opts.timeSeparator.code;
								for (int i=0; i<2; i++, isFrac = !isFrac) {
									if (isFrac) {
										if (run.matchRun(fmt.hourH)) { 
											append((char)12);
											append((char)(run.lastValue<2?1:2));
											commaPos = this.length;
											append((char)mark);
										} else if (run.matchRun(fmt.minuteM)) {
											append((char)13);
											append((char)(run.lastValue<2?1:2));
										} else if (run.matchRun(fmt.secondS)) {
											append((char)14);
											append((char)(run.lastValue<2?1:2));
											if (run.peekChar() == opts.decimalSeparator.code && run.codeAt(1) == fmt.digitZero.code) {
												run.skip();
												if (!run.matchRun(fmt.digitZero))
													break r1;
												this.scale = run.lastValue;
											}
										} else if (fmt.localWeekdayChar.ch != '\ufffd' && run.matchRun(fmt.localWeekdayChar)) {
											append((char)35);
											append((char)(run.lastValue<2?1:2));
											commaPos = this.length;
											append((char)mark);
										} else if (fmt.localHourChar.ch != '\ufffd' && run.matchRun(fmt.localHourChar)) {
											append((char)36);
											append((char)(run.lastValue<2?1:2));
										} else if (fmt.localSecondChar.ch != '\ufffd' && run.matchRun(fmt.localSecondChar)) {
											append((char)37);
											append((char)(run.lastValue<2?1:2));
											if (run.peekChar() == opts.decimalSeparator.code && run.codeAt(1) == fmt.digitZero.code) {
												run.skip();
												if (!run.matchRun(fmt.digitZero))
													break r1;
												this.scale = run.lastValue;
											}
										} else {
											continue;
										}
										hasFraction = true;
										if (mode == 9 || mode == 3) mode = 4;
										if (mode != 4) break r1;
										continue r1;
									}
									if (run.matchRun(fmt.yearY)) {
										append((char)11);
										a_year:
										append((char)(run.lastValue<3?2:4));
									} else if (run.matchRun(fmt.monthM)) {
										append((char)9);
										append((char)(run.lastValue<5? run.lastValue: 5));
									} else if (run.matchRun(fmt.dayD)) {
										append((char)10);
										append((char)(run.lastValue<4? run.lastValue: 4));
									} else if (fmt.eraG.ch != '\ufffd' && run.matchRun(fmt.eraG)) {
										append((char)29);
										append((char)(run.lastValue<3? run.lastValue: 3));
									} else if (fmt.eraE.ch != '\ufffd' && run.matchRun(fmt.eraE)) {
										append((char)30);
										append((char)(run.lastValue<2? 1: 2));
									} else if (fmt.amPmA.ch != '\ufffd' && run.matchRun(fmt.amPmA)) {
										append((char)31);
										append((char)(run.lastValue<4? 3: 4));
									} else if (fmt.quarterSymbol.ch != '\ufffd' && run.matchRun(fmt.quarterSymbol)) {
										append((char)34);
										append((char)(run.lastValue<3? 2: 4));
									} else if (fmt.weekOfMonthSymbol.ch != '\ufffd' && run.matchRun(fmt.weekOfMonthSymbol)) {
										append((char)32);
										append((char)(run.lastValue<5? run.lastValue: 5));
									} else if (fmt.weekOfYearSymbol.ch != '\ufffd' && run.matchRun(fmt.weekOfYearSymbol)) {
										append((char)33);
										append((char)(run.lastValue<4? run.lastValue: 4));
									} else if (fmt.buddhistEra.ch != '\ufffd' && run.matchRun(fmt.buddhistEra)) {
										append((char)(41));
										append((char)(run.lastValue<3? 2: 4));
									} else {
										continue;						
									}					
									
									if (mode == 9) mode=3;
									if (mode != 3 && mode != 4) break r1;
									hasIntegerDigit = true;
									continue r1;
								}
							} else if (run.matchText(opts.amPmMarker)) {
								if (mode != 9 && !isSpecialMode())
									break r1;
								mode = 2;
								append((char)5);
								continue r1;
							}
							run.skip();
						}
						append((char)18);
						if (code == 40) {
							this.parenthesized = true;
						}
						append(run.peek(-1));		
						continue; 
					}
					if ((mode != 6 || parts[2].digits != 0) && (attempt != 0 || hasIntegerDigit || hasFraction)) {
						if (length == 0 && (hasCondition || hasBracket)) {
							mode = 0;
							append((char)0);
						}
						append('+'); // end of section
						if (mode == 6 || mode == 7)
							this.scale = 0;
						if (code == fmt.sectionSep.code) run.back();
						dateFlag = (mode == 3 || mode == 4) && !elapsedFlag;
						ok = true;
					}
				}
				break;
			}
		}
		return ok; 
	}

	boolean matchesCondition(CellValue value) {
		boolean b = true; 
		switch(compareOp) {
		case 0:
			b = !(value.number > threshold);
			break;
		case 1:
			b = !(value.number < threshold);
			break;
		case 2:
			b = !(value.number == threshold);
			break;
		case 3:
			b = !(value.number >= threshold);
			break;
		case 4:
			b = !(value.number != threshold);
			break;
		case 5:
			b = !(value.number <= threshold);
			break;
		default:
			break;
		}		
		return b;
	}
	
	void writeTo(EngineContext book, TextBuffer pBuffer, FormatOptions opts) {
		CharBuffer run = book.obtainFromBuffer(this);
		CachedNumberFormat fmt = CachedNumberFormat.getCached(book, opts);
		boolean slash = opts.dateSeparator.code == 47;
		int[] counts = new int[3];
		int total = 0;
		for (int i=0; i<3; i++) {
			total += (counts[i] = parts[i].digits);
		}
		if (hasBracket) {
			pBuffer.append(fmt.bracketOpen);
			pBuffer.append(fmt.colorNames[token]);
			if (token == 8)
				pBuffer.appendInt(digitCount+1);
			pBuffer.append(fmt.bracketClose);
		}
		if (hasCondition) {
			pBuffer.append(fmt.bracketOpen);
			pBuffer.append(fmt.conditionStrings[compareOp]);
			book.writeNumber(threshold, pBuffer, opts.decimalSeparator);
			pBuffer.append(fmt.bracketClose);			
		}
		boolean prevSeg = false;
		
		while (true) {
			if (run.remaining() == 0) {
				book.releaseBuffer(run);
				return;
			}
			short code = (short)run.nextChar();
			switch (code) {
			case 0:
				pBuffer.append(fmt.generalText);
				continue;
			case 1:
			case 2:
			case 3: {
				char part = run.nextChar();
				boolean force = part == 2 && fracPad != 0;
				if (!force)
					pBuffer.append(code != 2 ? code != 3 ? fmt.digitZero : fmt.digitSpace : fmt.digitHash);
				if (counts[part] == 0 && part == 0)
					part++;
				counts[part]--;
				if (force) {
					if (counts[part]==0) 
						pBuffer.appendInt(fracPad);
				} else if (parts[part].grouping && counts[part]!=0 && counts[part]%3 == 0) {
					pBuffer.append(opts.groupSeparator);
				}
				if (--total == 0) { // last digit
					int s = scale;
					if (mode == 5) s+=2;
					for (; s > 0; s-=3) {
						pBuffer.append(opts.groupSeparator);
					}
				}
				continue;
			}
			case 4: // .
				pBuffer.append(opts.decimalSeparator);
				continue;
			case 5:
				if(LocaleIdUtil.isSortKindOneVariant(opts.lcid))
					pBuffer.append(fmt.quoteSign);
				pBuffer.append(opts.amPmMarker);
				if(LocaleIdUtil.isSortKindOneVariant(opts.lcid))
					pBuffer.append(fmt.quoteSign);
				continue;
			case 6: { // exponent
				short code1 = (short)run.nextChar();
				pBuffer.append(((code1&1)==0
							?fmt.exponentE.ch
							:Character.toLowerCase(fmt.exponentE.ch)));
				pBuffer.append((code1&2)== 0?'-':'+');
				continue;
			}
			case 7: 
				pBuffer.append(fmt.percentSign);
				continue;
			case 8: // fraction
				slash = fmt.slashSign.code == 47;
				pBuffer.append(fmt.slashSign);
				continue;
			case 9: 
			case 10:
			case 11:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 41:
				slash = false;
				break;
			case 12:
			case 13:
			case 26:
			case 27:
			case 35:
			case 36:	
			case 38:
			case 39:
				break;
			case 28:
			case 40:
				prevSeg = true;
				// falls through
			case 14:
			case 37:
				if (prevSeg)
					pBuffer.append(fmt.bracketOpen);
				pBuffer.appendRepeated(code == 37 || code == 40 ? fmt.localSecondChar : fmt.secondS, run.nextChar());				
				if (prevSeg)
					pBuffer.append(fmt.bracketClose);
				if (scale != 0) {
					pBuffer.append(opts.decimalSeparator);
					pBuffer.appendRepeated(fmt.digitZero, scale);
				}
				prevSeg = false;
				continue;
			case 15:
			case 16:
			case 17:
				pBuffer.append(run.readChars(run.nextChar()));
				continue;
			case 18: { // escaped char
				short next = run.readChar();
				boolean ignore = LocaleIdUtil.isSortKindOne(opts.lcid)
							|| LocaleIdUtil.isSortKindTwo(opts.lcid);
				if (!ignore && (next != 47 || slash)) {
					UnicodeBlocks blocks = UnicodeBlocks.getInstance(book, opts.lcid); 
					TextBuffer buffer = !hasIntegerDigit && !hasFraction 
					? fmt.tokens : fmt.conditionTokens; 
					for (int i=0; i<buffer.length; i++) {
						if (blocks.codeOf(buffer.chars[i]) == next) {
							ignore = true;
							break;
						}
					}
				}
				if (ignore) 
					pBuffer.append(opts.escape);
				pBuffer.append(run.peek(-1));
				continue;
			}
			case 19:{
				pBuffer.append(fmt.quoteSign);
				pBuffer.append(run.readChars(run.nextChar()));
				pBuffer.append(fmt.quoteSign);
				continue;
			}
			case 20: // @
				pBuffer.append(fmt.textAt);
				continue;
			case 21: // fill
				pBuffer.append(fmt.repeatStar);
				pBuffer.append(run.nextChar());
				continue;
			case 22:
				pBuffer.append(fmt.skipUnderscore); 
				pBuffer.append(run.nextChar());
				continue;
			case 23:
				pBuffer.append(opts.dateSeparator);
				continue;
			case 24:
				pBuffer.append(opts.timeSeparator);
				continue;
			case 25: {
				int i;
				pBuffer.append(fmt.bracketOpen);
				pBuffer.append('$');
				pBuffer.append(run.readChars(run.nextChar()));
				i = (run.nextChar() | (run.nextChar()<<16));
				if (i != 0) {
					pBuffer.append('-');
					pBuffer.appendHex(i);
				}
				pBuffer.append(fmt.bracketClose);
				continue;
			}
			case 42:
				prevSeg=true;
				pBuffer.append(fmt.timeT);
				continue;
			default:
				book.releaseBuffer(run);
				return;
			}
			char length = run.nextChar();
			CellWriter symbol = null;
			switch (code) {
			case 9:
				symbol = fmt.monthM;
				break;
			case 10:
				symbol = fmt.dayD;
				break;
			case 11:
				symbol = fmt.yearY;
				break;
			case 12:
				symbol = fmt.hourH;
				run.skip();
				break;
			case 27:
				prevSeg = true;
				// falls through
			case 13:
				symbol = fmt.minuteM;
				break;
			case 26:
				prevSeg = true;
				symbol = fmt.hourH;
				break;
			case 29:
				symbol = fmt.eraG;
				break;
			case 30:
				symbol = fmt.eraE;
				break;
			case 31:
				symbol = fmt.amPmA;
				break;
			case 32:
				symbol = fmt.weekOfMonthSymbol;
				break;
			case 33:
				symbol = fmt.weekOfYearSymbol;
				break;
			case 34:
				symbol = fmt.quarterSymbol;
				break;
			case 35:
				symbol = fmt.localWeekdayChar;
				run.skip();
				break;
			case 39:
				prevSeg = true;
				// falls through
			case 36:
				symbol = fmt.localHourChar;
				break;
			case 38:
				prevSeg = true;
				symbol = fmt.localWeekdayChar;
				break;
			case 41:
				symbol = fmt.buddhistEra;
				break;
			default:
				break;
			}
			if (prevSeg)
				pBuffer.append(fmt.bracketOpen);
			pBuffer.appendRepeated(symbol, length);
			if (prevSeg)
				pBuffer.append(fmt.bracketClose);
			prevSeg = false;
		}
	}

	boolean format(EngineContext book, CellValue value, NumberFormatCode format, TextRunBuilder builder) {
		LocaleInfo informat = book.getProfile();
		CachedNumberFormat fmt = CachedNumberFormat.getCached(book, book.getConfig()); 
		CellWriter comma = informat.decimalSeparator;
		DoubleFormatter formatter =book.numberFormatter;
		DateTimeValue dateTime = book.tempStyles;
		DigitAccumulator[] accs = book.workers;
		boolean negative = false;
		boolean forceInt = false;
		CharBuffer run = book.obtainFromBuffer(this);
		builder.clear();
		if (hasBracket) {
			builder.hasColor=true;
			switch (token) {
			case 0: builder.color=4;break;
			case 1: builder.color=64;break;
			case 2: builder.color=69;break;
			case 3: builder.color=7;break;
			case 4: builder.color=70;break;
			case 5: builder.color=6;break;
			case 6: builder.color=5;break;
			case 7: builder.color=68;break;
			case 8: builder.color=digitCount+8;break;
			default: builder.hasColor = false;
			}
		}
		if (mode == 3 || mode == 4) { // date
			double datetime = value.number;
			if (book.flagged) 
				datetime += 1462.0;

			boolean keepTextSeg;
			if (hasIntegerDigit) {
				keepTextSeg = hasFraction
					? dateTime.setDateTime(informat, datetime, scale)
					:dateTime.setDate(informat, datetime, scale);
			} else {
				keepTextSeg = dateTime.setTime(datetime, scale);
			}
			 if (!keepTextSeg) {
				builder.insertRepeated('#', builder.length, 255);
				book.releaseBuffer(run);
				return false;
			}
		} else if (mode == 8 || (mode == 0 && !value.isNumber()) || mode == 0) {
			// no number
		} else {
			double d = value.number;
			if (scale != 0)
				d=ByteConverter.scale(d, -scale);
			for (int k=0; k<3; k++) {
				accs[k].digits = parts[k].digits;
				accs[k].present = parts[k].present;
				accs[k].grouping = parts[k].grouping;
				accs[k].clear();
			}

			if (mode == 7) { // scientific
				formatter.split(d, accs[0].digits+accs[1].digits, 0, 15, true, accs[0].digits);
				negative = formatter.negative;
				accs[0].setText(formatter.integerDigits);
				accs[1].setText(formatter.fractionDigits);
				accs[2].setText(formatter.exponentDigits);
			} else if (mode == 6) { // fraction
				formatter.toFraction(d, parts[0].digits, parts[2].digits, fracPad);
				negative = formatter.negative;
				if (accs[0].digits != 0 && (formatter.whole!=0 || formatter.numerator==0)) {
					book.rewriteNumber(formatter.whole, formatter.integerDigits, informat.decimalSeparator);
					accs[0].setText(formatter.integerDigits);
				}
				if (formatter.numerator == 0 && accs[2].present && !(accs[0].length() == 0) ) {
					forceInt = true;
					if ((accs[0].length() == 0)) 
						negative = false;
				}
				
				if (!forceInt) {
					book.rewriteNumber(formatter.numerator, formatter.fractionDigits, comma);
					accs[1].setText(formatter.fractionDigits);
					book.rewriteNumber(formatter.denominator, formatter.exponentDigits, comma);
					accs[2].setText(formatter.exponentDigits);
				}
			} else { // normal
				formatter.split(d, accs[1].digits, -1, 15, true, 0);
				negative = formatter.negative;
				accs[0].setText(formatter.integerDigits);
				accs[1].setText(formatter.fractionDigits);
				accs[2].setText(formatter.exponentDigits);
			}						
		}
		
		if (negative && !hasCondition && (compareOp != 3 || threshold != 0.0))
			builder.append('-');
		boolean showThousandSign = false;
		
		while (true) {
			short seg = (short)run.nextChar();
			switch (seg) {
			case 0: { // final segment
				if (!value.isNumber()) {
					value.format(builder, book, null);
					continue;
				}
				NumberEmitter emitter = new NumberEmitter(builder, formatter);
				emitter.begin(value.number, compareOp, threshold);
				emitter.finish(informat.decimalSeparator, showThousandSign);
				continue;
			}
			case 1: case 2: case 3: {// number
				char code = run.nextChar();
				DigitAccumulator acc = accs[code];
				int len = acc.remaining();	
				while (len > acc.digits) {
					builder.append(acc.nextChar());
					len--;
					if (acc.grouping && len>0 && (len%3)==0)
						builder.append(informat.groupSeparator);
				}
				char newCh = 0;
				if (!acc.present && (mode != 6 || code != 2 || seg != 3) ? len == acc.digits : len > 0) {
					newCh = acc.nextChar();
				} else if (seg != 1 && (code != 0 || mode != 6 || !forceInt)) {
					if (seg == 3)
						newCh = ' ';
				} else {
					newCh = '0';
				}
				if (newCh != 0) {
					if (newCh == ' ') {
						builder.appendRun('0', builder.length);
					} else {
						builder.append(newCh);
					}
					len=acc.remaining();
					if (acc.grouping && len>0 && (len%3)==0)
						builder.append(informat.groupSeparator);					
				}
				acc.digits--;
				continue;
			}
			case 4: {// . 
				DigitAccumulator acc = accs[0];
				for (int len = acc.remaining(); len > 0; len--) {
					builder.append(acc.nextChar());
				}
				builder.append(informat.decimalSeparator);
				continue;
			}
			case 5: // am
				builder.append(informat.amPmMarker);
				continue;
			case 6: { // exponent
				char code = run.nextChar();
				builder.append((code&1)==0
					? fmt.exponentE.ch
					:Character.toLowerCase(fmt.exponentE.ch));
				if (formatter.exponentNegative) {
					builder.append('-');
					continue;
				}
				if ((code&2)!=0)
					builder.append('+');
				continue;
			}
			case 7:
				builder.append(fmt.percentSign);
				continue;
			case 8: // fraction
				if (forceInt) {
					builder.appendRun(fmt.slashSign.ch, builder.length);
					continue;
				}
				builder.append(fmt.slashSign);
				continue;
			case 9: case 10: case 11: case 12: case 13: case 14:
			case 26: case 27: case 28: case 29: case 30: case 31:
			case 41:
				break;
			case 15:
			case 16:
			case 17:{
					char length = run.nextChar(); 
					int start=0, stop=0; 
					for (int i=0; i<length; i++) {
						if (run.codeAt(i) != 47)
							continue;
						if (dateTime.hour < 12) {
							stop = i;
						} else {
							start=i+1;
							stop=length;
						}
						break;
					}
					for (int i=start; i<stop; i++) 
						builder.append(run.peek(i));
					run.skip(length);
					continue;
			}
			case 18: // escaped char
				builder.append(run.nextChar());
				continue;
			case 19: // quoted string
				builder.append(run.readChars(run.nextChar()));
				continue;
			case 20: // @
				value.format(builder, book, null);
				continue;
			case 21:
				builder.anchor = builder.length;
				builder.lastChar = run.nextChar();
				continue;
			case 22: 
				builder.appendRun(run.nextChar(), builder.length);
				continue;
			case 23:
				builder.append(informat.dateSeparator);
				continue;
			case 24:
				builder.append(informat.timeSeparator);
				continue;
			case 25:
				builder.append(run.readChars(run.nextChar()));
				run.skip();
				run.skip();
				continue;
			case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39: case 40:
				break;
			case 42: 
				showThousandSign = true;
				for (int i=0; i<accs.length; i++)
					accs[i].addDigit('\u0e50'); 
				continue; 
			default: 
				book.releaseBuffer(run);
				return true;
			}
			// date segment
			int c = builder.length;
			char count = run.nextChar();
			int target = 0;
			dateSeg: {
				switch (seg) {
				case 9:
					switch (count) {
					case 1: case 2: 
						target = dateTime.month;
						break dateSeg;
					case 3:
						builder.appendText(informat.shortMonthName(dateTime.month));
						continue;
					case 4:
						builder.appendText(informat.monthName(dateTime.month));
						continue;
					default:
						builder.appendRange(informat.monthName(dateTime.month),0,1);
						continue;
					}
				case 10:
					switch (count) {
					case 1: case 2: 
						target = dateTime.day;
						break dateSeg;
					case 3:
						builder.appendText(informat.shortDayName(dateTime.weekday));
						continue;
					default:
						builder.appendText(informat.dayName(dateTime.weekday));
						continue;
					}					
				case 11:
					if (builder.fullYear) count=4;
					target = count < 3? (int)dateTime.year%100
						: (int)dateTime.year;
					break dateSeg;
				case 12:
					target = (run.nextChar() == 0) ?(int)dateTime.hour
						:(int)dateTime.hour12;
					break dateSeg;
				case 13:
					target = dateTime.minute; 
					break dateSeg;
				case 14: case 28:
					if (seg == 28) {
						int co = builder.length;
						formatter.appendTo(dateTime.elapsedSeconds(), builder, comma);
						while (builder.length - co < count) 
							builder.insertChar('0', co);
						
					} else {
						builder.appendDecimalFixed(dateTime.second, count);					
					}										
					if (scale != 0) {
						builder.append(informat.decimalSeparator);
						builder.appendDecimalFixed(dateTime.millisecond, scale);
					}
					continue;
				case 27:
					target = dateTime.elapsedMinutes();
					break dateSeg;
				case 29:
					switch (count) {
					case 1:
						builder.appendText(dateTime.eraAbbrev);
						break;
					case 2:
						builder.appendText(dateTime.eraName);
						break;
					default: 
						builder.appendText(dateTime.eraFullName);
						break;
					}
					continue;
				case 30:
					break;
				case 31:
					switch (count) {
					case 3:
						builder.appendText(informat.shortLocalDayName(dateTime.weekday));
						break;
					default: 
						builder.appendText(informat.localDayName(dateTime.weekday)); 
						break;
					}
					continue;
				case 32: case 33: case 34: case 35: case 36: case 37: case 38: case 39: case 40: case 41:
					if (seg == 35)
						run.skip();
					break dateSeg;
				default:
					target = dateTime.elapsedHours();
					break dateSeg;
				}
				if (dateTime.year == 1912 && informat.calendar == 6) {
					builder.append('\u5143');
					continue;
				}
				target = dateTime.eraYear;
			}
			builder.appendDecimalFixed(target, count);
		}
	}	
	
	void applyScale(EngineContext book, CellValue value) {
		double d = value.number;
		if (d == 0.0) return;
		DoubleFormatter formatter = book.numberFormatter;
		int totalIndent, targetIndent = scale;
		double r;
		switch (mode) {
		case 0:
			totalIndent = 15;
			targetIndent = ByteConverter.floorInt(ByteConverter.log10(Math.abs(d)));
			break;
		case 1: case 2: case 5:
			totalIndent = parts[1].digits;
			break;
		case 6: // fraction
			formatter.toFraction(d, parts[0].digits, parts[2].digits, fracPad);
			r = formatter.whole + formatter.numerator/formatter.denominator;
			if (formatter.negative)
				r = -r;
			value.number = r;
			return;
		case 7: 
			totalIndent = parts[0].digits + parts[1].digits;
			targetIndent = ByteConverter.floorInt(ByteConverter.log10(Math.abs(d)));
			break;
		default:
			return; // not supported
		}
		value.number = ByteConverter.round(d, totalIndent-targetIndent);
	}
	
	boolean isSpecialMode() {
		return mode == 1 || mode == 2 || mode == 5
			|| mode == 7
			|| mode == 6; // fraction
	}
}
