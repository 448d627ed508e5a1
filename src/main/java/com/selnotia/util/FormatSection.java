package com.selnotia.util;

import com.selnotia.math.ByteConverter;

/**
 * Holds one section of a number format and provides methods to parse it, write it back and format values with it.
 */
public class FormatSection extends TextBuffer {

    // kind of section; 9 until determined
    short mode;

    // index of the comparison operator, 7 if none
    short condOp;

    // value compared against by condOp
    double condValue;

    boolean hasFraction;

    // true once a fill token has been read
    boolean hasQuoted;

    // true if a literal '(' was read
    boolean parenthesized;

    // true if a color was given
    boolean hasNumberToken;

    // true once a date token was read
    boolean hasPrefix;

    // true once a time token was read
    boolean hasSuffix;

    // true if a condition was given
    boolean hasCondition;

    // index of the color token; 8 is a numbered color
    short digitCode;

    // numbered color minus one
    int scale;

    // decimal shift from percent signs and trailing group separators, or the count of fractional-second digits
    int padding;

    // fixed denominator of a fraction, 0 if none
    int repeatCount;

    // digit placeholders of the three number parts
    SavedState[] parts=new SavedState[3];

    FormatSection() {
        for(int i=0;i<3;i++) parts[i]=new SavedState();
        clear();
    }

    @Override
    public Mutable newInstance(CopyInfo context) { return new FormatSection(); }

    @Override
    public void copy(Const obj, CopyInfo context) { copyFrom((FormatSection)obj); }

    void copyFrom(FormatSection rhs) {
        clear();
        mode=rhs.mode;
        condOp=rhs.condOp;
        condValue=rhs.condValue;
        hasFraction=rhs.hasFraction;
        hasQuoted=rhs.hasQuoted;
        parenthesized=rhs.parenthesized;
        hasNumberToken=rhs.hasNumberToken;
        hasPrefix=rhs.hasPrefix;
        hasSuffix=rhs.hasSuffix;
        hasCondition=rhs.hasCondition;
        digitCode=rhs.digitCode;
        scale=rhs.scale;
        padding=rhs.padding;
        repeatCount=rhs.repeatCount;
        for(int i=0;i<3;i++) parts[i].copyFrom(rhs.parts[i]);
        super.copyFrom(rhs);
    }

    boolean equalTo(FormatSection rhs) {
        boolean same=
            mode==rhs.mode
            && condOp==rhs.condOp
            && condValue==rhs.condValue
            && hasFraction==rhs.hasFraction
            && hasQuoted==rhs.hasQuoted
            && parenthesized==rhs.parenthesized
            && hasNumberToken==rhs.hasNumberToken
            && hasPrefix==rhs.hasPrefix
            && hasSuffix==rhs.hasSuffix
            && hasCondition==rhs.hasCondition
            && digitCode==rhs.digitCode
            && scale==rhs.scale
            && padding==rhs.padding
            && repeatCount==rhs.repeatCount
            && super.equalsContent(rhs);
        for(int i=0;i<3;i++) {
            if(!parts[i].sameAs(rhs.parts[i])) same=false;
        }
        return same;
    }

    @Override
    public void clear() {
        super.clear();
        mode=9;
        condOp=7;
        condValue=0.0;
        hasFraction=false;
        hasQuoted=false;
        parenthesized=false;
        hasNumberToken=false;
        hasPrefix=false;
        hasSuffix=false;
        hasCondition=false;
        digitCode=9;
        scale=0;
        padding=0;
        repeatCount=0;
        for(int i=0;i<3;i++) parts[i].reset();
    }

    /** scans one section of the pattern into codes; returns true if the section was accepted */
    boolean parseSection(EngineContext env, CharBuffer reader, FormatOptions syms) {

        CachedNumberFormat factory=CachedNumberFormat.getCached(env,syms);
        CharTable classifier=reader.table;
        int start=reader.position;
        boolean retval=false;
        // first pass prefers number tokens, the second prefers literal and date tokens
        for(int ti=0;ti<2&&!retval;ti++) {
            int sawQuestion=0;
            reader.position=start;
            int amPm=0;
            int hourPos=-1;
            int phase=0;
            int doneCode=43;
            clear();
            scan: while(true) {
                if(reader.matchText(factory.generalText)) {
                    if(mode==9) {
                        mode=0;
                        append('\0');
                        continue;
                    }
                } else {
                    short t=reader.readChar();
                    if(t!=0&&t!=factory.sectionSep.code) {
                        for(int attempt=ti;attempt<ti+2;attempt++) {
                            int variant=attempt%2;
                            if(t==factory.bracketOpen.code) {
                                if(!reader.accept((short)36)) {
                                    int op=0;
                                    conditions: while(true) {
                                        if(op>=6) {
                                            for(int color=0;color<9;color++) {
                                                if(reader.matchText(factory.colorNames[color])) {
                                                    if(!hasNumberToken) {
                                                        hasNumberToken=true;
                                                        digitCode=(short)color;
                                                        if(digitCode==8&&reader.readNumber()) {
                                                            if(reader.intValue<1||reader.intValue>56) break scan;
                                                            scale=reader.intValue-1;
                                                        }
                                                    }
                                                    break conditions;
                                                }
                                            }
                                            // elapsed time in brackets
                                            if(!reader.matchRun(factory.hourH)&&!reader.matchRun(factory.minuteM)&&!reader.matchRun(factory.secondS)
                                               &&(factory.localWeekdayChar.ch=='\ufffd'||!reader.matchRun(factory.localWeekdayChar))
                                               &&(factory.localHourChar.ch=='\ufffd'||!reader.matchRun(factory.localHourChar))
                                               &&(factory.localSecondChar.ch=='\ufffd'||!reader.matchRun(factory.localSecondChar))||variant!=0
                                               ||mode!=9&&mode!=3) {
                                                break scan;
                                            }
                                            mode=4;
                                            short prev=reader.codeAt(-1);
                                            if(prev==factory.hourH.code) {
                                                append('\u001a');
                                            } else if(prev==factory.minuteM.code) {
                                                append('\u001b');
                                            } else if(prev==factory.secondS.code) {
                                                append('\u001c');
                                            } else if(prev==factory.localWeekdayChar.code) {
                                                append('&');
                                            } else if(prev==factory.localHourChar.code) {
                                                append('\'');
                                            } else {
                                                append('(');
                                            }
                                            append((char)reader.lastValue);
                                            if(prev==factory.secondS.code&&reader.peekChar()==syms.decimalSeparator.code&&reader.codeAt(1)==factory.digitZero.code) {
                                                reader.skip();
                                                if(!reader.matchRun(factory.digitZero)) break scan;
                                                padding=reader.lastValue;
                                            }
                                            hasSuffix=true;
                                            break;
                                        }
                                        if(reader.matchText(factory.conditionStrings[op])) {
                                            if(condOp!=7) break scan;
                                            hasCondition=true;
                                            condOp=(short)op;
                                            if(reader.parseDecimal(syms.decimalSeparator))
                                                condValue=reader.parsedNumber;
                                            break;
                                        }
                                        op++;
                                    }
                                } else {
                                    append('\u0019');
                                    int dash=reader.indexOf((short)45);
                                    int close=reader.indexOf((short)93);
                                    if(close<dash||dash<0) dash=close;
                                    if(dash<0) break scan;
                                    int len=dash-reader.position;
                                    if(len>0) {
                                        if(variant==0||mode!=9&&!usesDigits()) break scan;
                                        mode=2;
                                    }
                                    append((char)len);
                                    appendRange(reader.chars,reader.position,len);
                                    reader.position=dash;
                                    int localeId=0;
                                    if(reader.accept((short)45)&&reader.readHex())
                                        localeId=reader.intValue;
                                    append((char)localeId);
                                    append((char)(localeId>>>16));
                                }
                                int end=reader.indexOf(factory.bracketClose.code);
                                if(end<0) break scan;
                                reader.position=end+1;
                                continue scan;
                            }
                            if(t==factory.quoteSign.code) {
                                int quoted=reader.position;
                                if(variant!=0&&reader.matchText(syms.currencySymbol)) {
                                    if(reader.readChar()==factory.quoteSign.code) {
                                        if(mode!=9&&!usesDigits()) break scan;
                                        mode=2;
                                        append('\u0005');
                                        continue scan;
                                    }
                                    reader.position=quoted;
                                }
                                append('\u0013');
                                int end=reader.indexOf(factory.quoteSign.code);
                                if(end<0) break scan;
                                int len=end-reader.position;
                                append((char)len);
                                appendRange(reader.chars,reader.position,len);
                                reader.position=end+1;
                                continue scan;
                            }
                            if(t==factory.repeatStar.code) {
                                if(hasQuoted) break scan;
                                hasQuoted=true;
                                append('\u0015');
                                if(reader.peekChar()==0) break scan;
                                append(reader.nextChar());
                                continue scan;
                            }
                            if(t==factory.skipUnderscore.code) {
                                append('\u0016');
                                if(reader.peekChar()==0) break scan;
                                append(reader.nextChar());
                                continue scan;
                            }
                            if(t==syms.escape.code) {
                                if(reader.atEnd()) break scan;
                                append('\u0012');
                                if(reader.peekChar()==40)
                                    parenthesized=true;
                                append(reader.nextChar());
                                continue scan;
                            }
                            if(factory.timeT.ch!='\ufffd'&&t==factory.timeT.code) {
                                append('*');
                                continue scan;
                            }
                            if(variant==0) {
                                if(t==syms.dateSeparator.code&&hasPrefix) {
                                    append('\u0017');
                                    continue scan;
                                }
                                if(t==syms.timeSeparator.code&&hasSuffix) {
                                    append('\u0018');
                                    continue scan;
                                }
                            } else {
                                if(repeatCount==0&&(t==factory.digitZero.code||t==factory.digitHash.code||t==factory.digitSpace.code)) {
                                    if(mode==9)
                                        mode=1;
                                    if(!usesDigits()) break scan;
                                    append((char)(t!=factory.digitZero.code?t!=factory.digitHash.code?3:2:1));
                                    if(mode==6) {
                                        if(repeatCount!=0) break scan;
                                        if(t==factory.digitSpace.code) {
                                            if(parts[2].index==0)
                                                parts[2].flagged=true;
                                            sawQuestion=1;
                                        } else if(sawQuestion!=0) break scan;
                                    }
                                    append((char)phase);
                                    parts[phase].index++;
                                    continue scan;
                                }
                                if(mode==6&&repeatCount==0&&classifier.isDigit(t)) {
                                    // fixed denominator
                                    if(phase==2&&parts[2].index==0) {
                                        parts[2].flagged=true;
                                        reader.back();
                                        int digitsStart=reader.position;
                                        reader.readNumber();
                                        repeatCount=reader.intValue;
                                        parts[2].index=reader.position-digitsStart;
                                        while(digitsStart++<reader.position) {
                                            append('\u0003');
                                            append('\u0002');
                                        }
                                        continue scan;
                                    }
                                    break scan;
                                }
                                if(t==factory.percentSign.code) {
                                    if(mode!=9&&mode!=1) {
                                        if(!usesDigits()) return false;
                                    } else {
                                        mode=5;
                                    }
                                    padding-=2;
                                    append('\u0007');
                                    continue scan;
                                }
                                if(t==factory.exponentE.code) {
                                    if(mode!=9&&!usesDigits()) break scan;
                                    mode=7;
                                    append('\u0006');
                                    char flags=(char)(classifier.sameCase(t,factory.exponentE.code)?0:1);
                                    short sign=reader.readChar();
                                    if(sign==43) flags|=2;
                                    else if(sign!=45) break scan;
                                    append(flags);
                                    phase=2;
                                    continue scan;
                                }
                                if(mode==1&&phase<=0&&t==factory.slashSign.code) {
                                    append('\b');
                                    mode=6;
                                    // digits right before the slash become the numerator
                                    for(int back=2;reader.position-back>=start;back++) {
                                        short prev=reader.codes[reader.position-back];
                                        if(prev!=factory.digitZero.code&&prev!=factory.digitHash.code&&prev!=factory.digitSpace.code)
                                            break;
                                        chars[length-(back-1)*2]++;
                                        parts[0].index--;
                                        parts[1].index++;
                                    }
                                    phase=2;
                                    continue scan;
                                }
                                if(t==factory.textAt.code) {
                                    if(mode==9)
                                        mode=8;
                                    if(mode==8&&(condOp==7||condOp==6)) {
                                        append('\u0014');
                                        continue scan;
                                    }
                                    break scan;
                                }
                                if(t==syms.decimalSeparator.code) {
                                    append('\u0004');
                                    if(phase==0) {
                                        phase=1;
                                        parts[1].flagged=true;
                                    }
                                    continue scan;
                                }
                                if(t==syms.groupSeparator.code) {
                                    short before=reader.codeAt(-2);
                                    if(before!=factory.digitZero.code&&before!=factory.digitHash.code) {
                                        append('\u0012');
                                        append(reader.peek(-1));
                                        continue scan;
                                    }
                                    short after=reader.peekChar();
                                    if(after!=factory.digitZero.code&&after!=factory.digitHash.code) {
                                        do {
                                            padding+=3;
                                        } while(reader.matchCode(syms.groupSeparator));
                                        continue scan;
                                    }
                                    parts[0].done=true;
                                    continue scan;
                                }
                            }
                            reader.back();
                            if(variant==0) {
                                int len=0;
                                if(reader.matchText(factory.amPmText)) {
                                    append('\u000f');
                                    len=-5;
                                } else if(reader.matchText(factory.apText)) {
                                    append('\u0010');
                                    len=-3;
                                } else if(reader.matchText(syms.amPmText)) {
                                    append('\u0011');
                                    len=-syms.amPmText.chars.length;
                                }
                                if(len!=0) {
                                    append((char)-len);
                                    while(len<0) append(reader.peek(len++));
                                    amPm=1;
                                    if(hourPos>=0) chars[hourPos]='\u0001';
                                    hasSuffix=true;
                                    if(mode==9||mode==3)
                                        mode=4;
                                    if(mode!=4) break scan;
                                    continue scan;
                                }
                                int isTime=hasSuffix&&reader.lookAheadCode()!=syms.dateSeparator.code||reader.lookAheadCode()==syms.timeSeparator.code?1:0;
                                for(int round=0;round<2;round++) {
                                    tryToken: {
                                        if(isTime!=0) {
                                            if(reader.matchRun(factory.hourH)) {
                                                append('\f');
                                                append((char)(reader.lastValue<2?1:2));
                                                hourPos=length;
                                                append((char)amPm);
                                            } else if(reader.matchRun(factory.minuteM)) {
                                                append('\r');
                                                append((char)(reader.lastValue<2?1:2));
                                            } else if(reader.matchRun(factory.secondS)) {
                                                append('\u000e');
                                                append((char)(reader.lastValue<2?1:2));
                                                if(reader.peekChar()==syms.decimalSeparator.code&&reader.codeAt(1)==factory.digitZero.code) {
                                                    reader.skip();
                                                    if(!reader.matchRun(factory.digitZero)) break scan;
                                                    padding=reader.lastValue;
                                                }
                                            } else if(factory.localWeekdayChar.ch!='\ufffd'&&reader.matchRun(factory.localWeekdayChar)) {
                                                append('#');
                                                append((char)(reader.lastValue<2?1:2));
                                                hourPos=length;
                                                append((char)amPm);
                                            } else if(factory.localHourChar.ch!='\ufffd'&&reader.matchRun(factory.localHourChar)) {
                                                append('$');
                                                append((char)(reader.lastValue<2?1:2));
                                            } else {
                                                if(factory.localSecondChar.ch=='\ufffd'||!reader.matchRun(factory.localSecondChar))
                                                    break tryToken;
                                                append('%');
                                                append((char)(reader.lastValue<2?1:2));
                                                if(reader.peekChar()==syms.decimalSeparator.code&&reader.codeAt(1)==factory.digitZero.code) {
                                                    reader.skip();
                                                    if(!reader.matchRun(factory.digitZero)) break scan;
                                                    padding=reader.lastValue;
                                                }
                                            }
                                            hasSuffix=true;
                                            if(mode==9||mode==3)
                                                mode=4;
                                            if(mode!=4) break scan;
                                            continue scan;
                                        }
                                        if(reader.matchRun(factory.yearY)) {
                                            append('\u000b');
                                            append((char)(reader.lastValue<3?2:4));
                                        } else if(reader.matchRun(factory.monthM)) {
                                            append('\t');
                                            append((char)(reader.lastValue<5?reader.lastValue:5));
                                        } else if(reader.matchRun(factory.dayD)) {
                                            append('\n');
                                            append((char)(reader.lastValue<4?reader.lastValue:4));
                                        } else if(factory.eraG.ch!='\ufffd'&&reader.matchRun(factory.eraG)) {
                                            append('\u001d');
                                            append((char)(reader.lastValue<3?reader.lastValue:3));
                                        } else if(factory.eraE.ch!='\ufffd'&&reader.matchRun(factory.eraE)) {
                                            append('\u001e');
                                            append((char)(reader.lastValue<2?1:2));
                                        } else if(factory.amPmA.ch!='\ufffd'&&reader.matchRun(factory.amPmA)) {
                                            append('\u001f');
                                            append((char)(reader.lastValue<4?3:4));
                                        } else if(factory.quarterSymbol.ch!='\ufffd'&&reader.matchRun(factory.quarterSymbol)) {
                                            append('"');
                                            append((char)(reader.lastValue<3?2:4));
                                        } else if(factory.weekOfMonthSymbol.ch!='\ufffd'&&reader.matchRun(factory.weekOfMonthSymbol)) {
                                            append(' ');
                                            append((char)(reader.lastValue<5?reader.lastValue:5));
                                        } else if(factory.weekOfYearSymbol.ch!='\ufffd'&&reader.matchRun(factory.weekOfYearSymbol)) {
                                            append('!');
                                            append((char)(reader.lastValue<4?reader.lastValue:4));
                                        } else {
                                            if(factory.buddhistEra.ch=='\ufffd'||!reader.matchRun(factory.buddhistEra))
                                                break tryToken;
                                            append(')');
                                            append((char)(reader.lastValue<3?2:4));
                                        }
                                        if(mode==9)
                                            mode=3;
                                        if(mode!=3&&mode!=4) break scan;
                                        hasPrefix=true;
                                        continue scan;
                                    }
                                    isTime=isTime==0?1:0;
                                }
                            } else if(reader.matchText(syms.currencySymbol)) {
                                if(mode!=9&&!usesDigits()) break scan;
                                mode=2;
                                append('\u0005');
                                continue scan;
                            }
                            reader.skip();
                        }
                        // anything else is a literal
                        append('\u0012');
                        if(t==40)
                            parenthesized=true;
                        append(reader.peek(-1));
                        continue;
                    }
                    if((mode!=6||parts[2].index!=0)&&(ti!=0||(ti==0?1:0)==(!hasPrefix&&!hasSuffix?0:1))) {
                        if(length==0&&(hasCondition||hasNumberToken)) {
                            mode=0;
                            append('\0');
                        }
                        append('+');
                        if(mode==6||mode==7)
                            padding=0;
                        if(t==factory.sectionSep.code) reader.back();
                        retval=true;
                    }
                }
                break;
            }
        }
        return retval;
    }

    // returns true if the value passes this section's condition
    boolean matchesValue(CellValue value) {
        boolean result=true;
        switch(condOp) {
        case 0: if(value.number>condValue) result=false; break;
        case 1: if(value.number<condValue) result=false; break;
        case 2: if(value.number==condValue) result=false; break;
        case 3: if(value.number>=condValue) result=false; break;
        case 4: if(value.number!=condValue) result=false; break;
        case 5: if(value.number<=condValue) result=false; break;
        default: break;
        }
        return result;
    }

    // writes the section back as pattern text
    void writeTo(EngineContext env,TextBuffer buf,FormatOptions syms) {

        CharBuffer reader=env.obtainFromBuffer(this);
        CachedNumberFormat factory=CachedNumberFormat.getCached(env,syms);
        int hasSlash=syms.dateSeparator.code==47?1:0;

        int pruneCounts[]=new int[3];
        int preGroup=0;
        for(int p=0;p<3;p++)
            preGroup+=pruneCounts[p]=parts[p].index;

        if(hasNumberToken) {
            buf.append(factory.bracketOpen);
            buf.append(factory.colorNames[digitCode]);
            if(digitCode==8) buf.appendInt(scale+1);
            buf.append(factory.bracketClose);
        }
        if(hasCondition) {
            buf.append(factory.bracketOpen);
            buf.append(factory.conditionStrings[condOp]);
            env.writeNumber(condValue,buf,syms.decimalSeparator);
            buf.append(factory.bracketClose);
        }

        int bracketed=0;
        while(true) {
            if(reader.remaining()==0) {
                env.releaseBuffer(reader);
                return;
            }
            short tokenID=(short)reader.nextChar();
            switch(tokenID) {
            case 0:
                buf.append(factory.generalText);
                continue;

            case 1:
            case 2:
            case 3:
            {
                char param=reader.nextChar();
                int fixedDenominator=param=='\u0002'&&repeatCount!=0?1:0;
                if(fixedDenominator==0)
                    buf.append(tokenID!=2?tokenID!=3?factory.digitZero:factory.digitSpace:factory.digitHash);

                if(pruneCounts[param]==0&&param=='\0') param++;
                pruneCounts[param]--;

                if(fixedDenominator!=0) {
                    if(pruneCounts[param]==0) buf.appendInt(repeatCount);
                } else if(parts[param].done&&pruneCounts[param]!=0&&pruneCounts[param]%3==0)
                    buf.append(syms.groupSeparator);

                // trailing group separators after the last digit
                if(--preGroup==0) {
                    int commas=padding;
                    if(mode==5) commas+=2;
                    for(;commas>0;commas-=3) buf.append(syms.groupSeparator);
                }
                continue;
            }

            case 4:
                buf.append(syms.decimalSeparator);
                continue;

            case 5:
                if(LocaleIdUtil.isSortKindOneVariant(syms.lcid)) buf.append(factory.quoteSign);
                buf.append(syms.currencySymbol);
                if(LocaleIdUtil.isSortKindOneVariant(syms.lcid)) buf.append(factory.quoteSign);
                continue;

            case 6:
            {
                short flags=(short)reader.nextChar();
                buf.append((flags&1)==0?factory.exponentE.ch:Character.toLowerCase(factory.exponentE.ch));
                buf.append((flags&2)==0?'-':'+');
                continue;
            }

            case 7:
                buf.append(factory.percentSign);
                continue;

            case 8:
                hasSlash=factory.slashSign.code==47?1:0;
                buf.append(factory.slashSign);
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
                hasSlash=0;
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
                bracketed=1;
            case 14:
            case 37:
                if(bracketed!=0) buf.append(factory.bracketOpen);
                buf.appendRepeated(tokenID==37||tokenID==40?factory.localSecondChar:factory.secondS,reader.nextChar());
                if(bracketed!=0) buf.append(factory.bracketClose);
                if(padding!=0) {
                    buf.append(syms.decimalSeparator);
                    buf.appendRepeated(factory.digitZero,padding);
                }
                bracketed=0;
                continue;

            case 15:
            case 16:
            case 17:
                buf.append(reader.readChars(reader.nextChar()));
                continue;

            case 18:
            {
                short next=reader.readChar();
                int escape=!LocaleIdUtil.isSortKindOne(syms.lcid)&&!LocaleIdUtil.isSortKindTwo(syms.lcid)?0:1;
                // escape the literal if it would read as a format character
                if(escape==0&&(next!=47||hasSlash!=0)) {
                    UnicodeBlocks mapper=UnicodeBlocks.getInstance(env,syms.lcid);
                    TextBuffer reserved=!hasPrefix&&!hasSuffix?factory.tokens:factory.conditionTokens;
                    for(int k=0;k<reserved.length;k++) {
                        if(mapper.codeOf(reserved.chars[k])==next) {
                            escape=1;
                            break;
                        }
                    }
                }
                if(escape!=0) buf.append(syms.escape);
                buf.append(reader.peek(-1));
                continue;
            }

            case 19:
                buf.append(factory.quoteSign);
                buf.append(reader.readChars(reader.nextChar()));
                buf.append(factory.quoteSign);
                continue;

            case 20:
                buf.append(factory.textAt);
                continue;

            case 21:
                buf.append(factory.repeatStar);
                buf.append(reader.nextChar());
                continue;

            case 22:
                buf.append(factory.skipUnderscore);
                buf.append(reader.nextChar());
                continue;

            case 23:
                buf.append(syms.dateSeparator);
                continue;

            case 24:
                buf.append(syms.timeSeparator);
                continue;

            case 25:
            {
                buf.append(factory.bracketOpen);
                buf.append('$');
                buf.append(reader.readChars(reader.nextChar()));
                int localeId=reader.nextChar()|reader.nextChar()<<16;
                if(localeId!=0) {
                    buf.append('-');
                    buf.appendHex(localeId);
                }
                buf.append(factory.bracketClose);
                continue;
            }

            case 42:
                bracketed=1;
                buf.append(factory.timeT);
                continue;

            default:
                env.releaseBuffer(reader);
                return;
            }

            char count=reader.nextChar();
            CellWriter format_token=null;
            switch(tokenID) {
            case 9:
                format_token=factory.monthM;
                break;
            case 10:
                format_token=factory.dayD;
                break;
            case 11:
                format_token=factory.yearY;
                break;
            case 12:
                format_token=factory.hourH;
                reader.skip();
                break;
            case 27:
                bracketed=1;
            case 13:
                format_token=factory.minuteM;
                break;
            case 26:
                bracketed=1;
                format_token=factory.hourH;
                break;
            case 29:
                format_token=factory.eraG;
                break;
            case 30:
                format_token=factory.eraE;
                break;
            case 31:
                format_token=factory.amPmA;
                break;
            case 32:
                format_token=factory.weekOfMonthSymbol;
                break;
            case 33:
                format_token=factory.weekOfYearSymbol;
                break;
            case 34:
                format_token=factory.quarterSymbol;
                break;
            case 35:
                format_token=factory.localWeekdayChar;
                reader.skip();
                break;
            case 39:
                bracketed=1;
            case 36:
                format_token=factory.localHourChar;
                break;
            case 38:
                bracketed=1;
                format_token=factory.localWeekdayChar;
                break;
            case 41:
                format_token=factory.buddhistEra;
                break;
            default:
                break;
            }

            if(bracketed!=0) buf.append(factory.bracketOpen);
            buf.appendRepeated(format_token,count);
            if(bracketed!=0) buf.append(factory.bracketClose);
            bracketed=0;
        }
    }

    // formats the value into output; returns false if it cannot be shown as a date or time
    boolean format(EngineContext env,CellValue toFormat,NumberFormatCode options,TextRunBuilder output) {

        LocaleInfo sub_result=env.getProfile();
        CachedNumberFormat factory=CachedNumberFormat.getCached(env,env.getConfig());
        CellWriter token=sub_result.decimalSeparator;
        DoubleFormatter run=env.numberFormatter;
        DateTimeValue buffer=env.tempStyles;
        DigitAccumulator fracMantPair[]=env.workers;
        boolean negative=false;
        int abbr=0;
        CharBuffer reader=env.obtainFromBuffer(this);

        output.clear();

        if(hasNumberToken) {
            output.hasColor=true;
            switch(digitCode) {
            case 0:
                output.color=4;
                break;
            case 1:
                output.color=64;
                break;
            case 2:
                output.color=69;
                break;
            case 3:
                output.color=7;
                break;
            case 4:
                output.color=70;
                break;
            case 5:
                output.color=6;
                break;
            case 6:
                output.color=5;
                break;
            case 7:
                output.color=68;
                break;
            case 8:
                output.color=scale+8;
                break;
            default:
                output.hasColor=false;
                break;
            }
        }

        if(mode!=3&&mode!=4) {
            if(mode!=8&&(mode!=0||toFormat.isNumber())&&mode!=0) {
                double accum=toFormat.number;
                if(padding!=0) accum=ByteConverter.scale(accum,-padding);

                for(int i=0;i<3;i++) {
                    fracMantPair[i].digits=parts[i].index;
                    fracMantPair[i].present=parts[i].flagged;
                    fracMantPair[i].grouping=parts[i].done;
                    fracMantPair[i].clear();
                }

                if(mode==7) {
                    run.split(accum,fracMantPair[0].digits+fracMantPair[1].digits,0,15,true,fracMantPair[0].digits);
                    negative=run.negative;
                    fracMantPair[0].setText(run.integerDigits);
                    fracMantPair[1].setText(run.fractionDigits);
                    fracMantPair[2].setText(run.exponentDigits);
                } else if(mode==6) {
                    run.toFraction(accum,parts[0].index,parts[2].index,repeatCount);
                    negative=run.negative;
                    if(fracMantPair[0].digits!=0&&(run.whole!=0.0||run.numerator==0.0)) {
                        env.rewriteNumber(run.whole,run.integerDigits,sub_result.decimalSeparator);
                        fracMantPair[0].setText(run.integerDigits);
                    }
                    if(run.numerator==0.0&&fracMantPair[2].present&&!(fracMantPair[0].length()==0)) {
                        abbr=1;
                        if((fracMantPair[0].length()==0)) negative=false;
                    }
                    if(abbr==0) {
                        env.rewriteNumber(run.numerator,run.fractionDigits,token);
                        fracMantPair[1].setText(run.fractionDigits);
                        env.rewriteNumber(run.denominator,run.exponentDigits,token);
                        fracMantPair[2].setText(run.exponentDigits);
                    }
                } else {
                    run.split(accum,fracMantPair[1].digits,-1,15,true,0);
                    negative=run.negative;
                    fracMantPair[0].setText(run.integerDigits);
                    fracMantPair[1].setText(run.fractionDigits);
                    fracMantPair[2].setText(run.exponentDigits);
                }
            }
        } else {
            boolean valid;
            if(hasPrefix) {
                if(hasSuffix) {
                    valid=buffer.setDateTime(sub_result,toFormat.number,padding);
                } else {
                    valid=buffer.setDate(sub_result,toFormat.number,padding);
                }
            } else {
                valid=buffer.setTime(toFormat.number,padding);
            }
            if(!valid) {
                output.insertRepeated('#',output.length,255);
                env.releaseBuffer(reader);
                return false;
            }
        }

        if(negative&&!hasCondition&&(condOp!=3||condValue!=0.0)) output.append('-');

        boolean nativeDigits=false;
        int pruneCondition=0;
        while(true) {
            short tokenID=(short)reader.nextChar();
            switch(tokenID) {
            case 0:
            {
                if(!toFormat.isNumber()) {
                    toFormat.format(output,env,null);
                    continue;
                }
                NumberEmitter general=new NumberEmitter(output,run);
                general.begin(toFormat.number,condOp,condValue);
                general.finish(sub_result.decimalSeparator,nativeDigits);
                continue;
            }

            case 1:
            case 2:
            case 3:
            {
                char param=reader.nextChar();
                DigitAccumulator digits=fracMantPair[param];
                int left=digits.remaining();
                while(left>digits.digits) {
                    output.append(digits.nextChar());
                    left--;
                    if(digits.grouping&&left>0&&left%3==0)
                        output.append(sub_result.groupSeparator);
                }
                char ch='\0';
                if(!digits.present&&(mode!=6||param!='\u0002'||tokenID!=3)?left==digits.digits:left>0) {
                    ch=digits.nextChar();
                } else if(tokenID!=1&&(param!='\0'||mode!=6||abbr==0)) {
                    if(tokenID==3) ch=' ';
                } else {
                    ch='0';
                }
                if(ch!='\0') {
                    if(ch==' ') output.appendRun('0',output.length);
                    else output.append(ch);
                    int rest=digits.remaining();
                    if(digits.grouping&&rest>0&&rest%3==0)
                        output.append(sub_result.groupSeparator);
                }
                digits.digits--;
                continue;
            }

            case 4:
            {
                DigitAccumulator digits=fracMantPair[0];
                for(int left=digits.remaining();left>0;left--)
                    output.append(digits.nextChar());
                output.append(sub_result.decimalSeparator);
                continue;
            }

            case 5:
                output.append(sub_result.amPmMarker);
                continue;

            case 6:
            {
                char flags=reader.nextChar();
                output.append((flags&1)==0?factory.exponentE.ch:Character.toLowerCase(factory.exponentE.ch));
                if(run.exponentNegative) {
                    output.append('-');
                    continue;
                }
                if((flags&2)!=0) output.append('+');
                continue;
            }

            case 7:
                output.append(factory.percentSign);
                continue;

            case 8:
                if(abbr!=0) {
                    output.insertChar(factory.slashSign.ch,output.length);
                    continue;
                }
                output.append(factory.slashSign);
                continue;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 41:
                break;

            case 15:
            case 16:
            case 17:
            {
                // AM/PM text: the part before or after the '/'
                char len=reader.nextChar();
                int from=0;
                int to=0;
                int k=0;
                while(k<len) {
                    if(reader.codeAt(k)!=47) {
                        k++;
                        continue;
                    }
                    if(buffer.hour<12) {
                        to=k;
                    } else {
                        from=k+1;
                        to=len;
                    }
                    break;
                }
                while(from<to) output.append(reader.peek(from++));
                reader.skip(len);
                continue;
            }

            case 18:
                output.append(reader.nextChar());
                continue;

            case 19:
                output.append(reader.readChars(reader.nextChar()));
                continue;

            case 20:
                toFormat.format(output,env,null);
                continue;

            case 21:
                output.anchor=output.length;
                output.lastChar=reader.nextChar();
                continue;

            case 22:
                output.appendRun(reader.nextChar(),output.length);
                continue;

            case 23:
                output.append(sub_result.dateSeparator);
                continue;

            case 24:
                output.append(sub_result.timeSeparator);
                continue;

            case 25:
                output.append(reader.readChars(reader.nextChar()));
                reader.skip();
                reader.skip();
                continue;

            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            {
                int numeric=1;
                break;
            }

            case 42:
                nativeDigits=true;
                for(int k=0;k<fracMantPair.length;k++)
                    fracMantPair[k].addDigit('\u0e50');
                continue;

            default:
                env.releaseBuffer(reader);
                return true;
            }

            int mark=output.length;
            char param=reader.nextChar();
            if(tokenID==35) reader.skip();
            int value=0;
            fields: {
                switch(tokenID) {
                case 9:
                    switch(param) {
                    case '\u0001':
                    case '\u0002':
                        value=buffer.month;
                        break fields;
                    case '\u0003':
                    {
                        output.appendText(sub_result.shortMonthName(buffer.month));
                        int digits=0;
                        continue;
                    }
                    case '\u0004':
                    {
                        output.appendText(sub_result.monthName(buffer.month));
                        int digits=0;
                        continue;
                    }
                    default:
                    {
                        output.appendRange(sub_result.monthName(buffer.month),0,1);
                        int digits=0;
                        continue;
                    }
                    }
                case 10:
                    switch(param) {
                    case '\u0001':
                    case '\u0002':
                        value=buffer.day;
                        break fields;
                    case '\u0003':
                    {
                        output.appendText(sub_result.shortDayName(buffer.weekday));
                        int digits=0;
                        continue;
                    }
                    default:
                    {
                        output.appendText(sub_result.dayName(buffer.weekday));
                        int digits=0;
                        continue;
                    }
                    }
                case 11:
                    if(output.fullYear) param='\u0004';
                    value=param<'\u0003'?buffer.year%100:(int)buffer.year;
                    break fields;
                case 12:
                    value=reader.nextChar()=='\0'?(int)buffer.hour:(int)buffer.hour12;
                    break fields;
                case 13:
                    value=buffer.minute;
                    break fields;
                case 14:
                    if(tokenID==28) {
                        int start=output.length;
                        run.appendTo(buffer.elapsedSeconds(),output,token);
                        while(output.length-start<param) output.insertChar('0',start);
                    } else {
                        output.appendDecimalFixed(buffer.second,param);
                    }
                    if(padding!=0) {
                        output.append(sub_result.decimalSeparator);
                        output.appendDecimalFixed(buffer.millisecond,padding);
                    }
                    continue;
                case 27:
                    value=buffer.elapsedMinutes();
                    break fields;
                case 28:
                    if(tokenID==28) {
                        int start=output.length;
                        run.appendTo(buffer.elapsedSeconds(),output,token);
                        while(output.length-start<param) output.insertChar('0',start);
                    } else {
                        output.appendDecimalFixed(buffer.second,param);
                    }
                    if(padding!=0) {
                        output.append(sub_result.decimalSeparator);
                        output.appendDecimalFixed(buffer.millisecond,padding);
                    }
                    continue;
                case 29:
                    switch(param) {
                    case '\u0001':
                        output.appendText(buffer.eraAbbrev);
                        break;
                    case '\u0002':
                        output.appendText(buffer.eraName);
                        break;
                    default:
                        output.appendText(buffer.eraFullName);
                        break;
                    }
                    continue;
                case 30:
                    break;
                case 31:
                    switch(param) {
                    case '\u0003':
                        output.appendText(sub_result.shortLocalDayName(buffer.weekday));
                        break;
                    default:
                        output.appendText(sub_result.localDayName(buffer.weekday));
                        break;
                    }
                    continue;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                    break fields;
                default:
                    value=buffer.elapsedHours();
                    break fields;
                }
                // first year of an era
                if(buffer.year==1912&&sub_result.calendar==6) {
                    output.append('\u5143');
                    continue;
                }
                value=buffer.eraYear;
            }
            output.appendDecimalFixed(value,param);
        }
    }

    // rounds the value to the digits this section shows
    void applyScale(EngineContext env,CellValue toScale) {

        double accum=toScale.number;
        if(accum!=0.0) {
            DoubleFormatter run=env.numberFormatter;
            int scale=padding;
            int digitsPostDecimal=0;
            int digitsPreDecimal;
            switch(mode) {
            case 0:
                digitsPreDecimal=15;
                scale=ByteConverter.floorInt(ByteConverter.log10(accum));
                break;

            case 1:
            case 2:
            case 5:
                digitsPreDecimal=parts[1].index;
                break;

            case 6:
            {
                run.toFraction(accum,parts[0].index,parts[2].index,repeatCount);
                double approx=run.whole+run.numerator/run.denominator;
                if(run.negative) {
                    approx=-approx;
                }
                toScale.number=approx;
                return;
            }

            case 7:
                digitsPreDecimal=parts[0].index+parts[1].index;
                scale=ByteConverter.floorInt(ByteConverter.log10(accum));
                break;

            default:
                return;
            }
            toScale.number=ByteConverter.round(accum,digitsPreDecimal-scale);
        }
    }

    boolean usesDigits() {
        return mode==1
            || mode==2
            || mode==5
            || mode==7
            || mode==6;
    }
}
