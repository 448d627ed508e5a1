package com.selnotia.util;

/**
 * Holds one section of a number format and provides methods to parse it, write it back and format values with it.
 */
public class FormatSection extends CharSink {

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
        super.copyBase(rhs);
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
            && super.sameBase(rhs);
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
    boolean parseSection(FormatEnv env, FormatReader reader, FormatSymbols syms) {

        NumberFormatFactory factory=NumberFormatFactory.forFormat(env,syms);
        CharClassifier classifier=reader.classifier;
        int start=reader.pos;
        boolean retval=false;
        // first pass prefers number tokens, the second prefers literal and date tokens
        for(int ti=0;ti<2&&!retval;ti++) {
            int sawQuestion=0;
            reader.pos=start;
            int amPm=0;
            int hourPos=-1;
            int phase=0;
            int doneCode=43;
            clear();
            scan: while(true) {
                if(reader.consume(factory.general)) {
                    if(mode==9) {
                        mode=0;
                        writeChar('\0');
                        continue;
                    }
                } else {
                    short t=reader.nextChar();
                    if(t!=0&&t!=factory.separator.code) {
                        for(int attempt=ti;attempt<ti+2;attempt++) {
                            int variant=attempt%2;
                            if(t==factory.openBracket.code) {
                                if(!reader.consumeChar((short)36)) {
                                    int op=0;
                                    conditions: while(true) {
                                        if(op>=6) {
                                            for(int color=0;color<9;color++) {
                                                if(reader.consumeRun(factory.colors[color])) {
                                                    if(!hasNumberToken) {
                                                        hasNumberToken=true;
                                                        digitCode=(short)color;
                                                        if(digitCode==8&&reader.readInt()) {
                                                            if(reader.intValue<1||reader.intValue>56) break scan;
                                                            scale=reader.intValue-1;
                                                        }
                                                    }
                                                    break conditions;
                                                }
                                            }
                                            // elapsed time in brackets
                                            if(!reader.consumeRun(factory.hour)&&!reader.consumeRun(factory.minute)&&!reader.consumeRun(factory.second)
                                               &&(factory.altHour.ch=='\ufffd'||!reader.consumeRun(factory.altHour))
                                               &&(factory.altMinute.ch=='\ufffd'||!reader.consumeRun(factory.altMinute))
                                               &&(factory.altSecond.ch=='\ufffd'||!reader.consumeRun(factory.altSecond))||variant!=0
                                               ||mode!=9&&mode!=3) {
                                                break scan;
                                            }
                                            mode=4;
                                            short prev=reader.tokenAt(-1);
                                            if(prev==factory.hour.code) {
                                                writeChar('\u001a');
                                            } else if(prev==factory.minute.code) {
                                                writeChar('\u001b');
                                            } else if(prev==factory.second.code) {
                                                writeChar('\u001c');
                                            } else if(prev==factory.altHour.code) {
                                                writeChar('&');
                                            } else if(prev==factory.altMinute.code) {
                                                writeChar('\'');
                                            } else {
                                                writeChar('(');
                                            }
                                            writeChar((char)reader.runLength);
                                            if(prev==factory.second.code&&reader.peek()==syms.decimalSeparator.code&&reader.tokenAt(1)==factory.zero.code) {
                                                reader.skip();
                                                if(!reader.consumeRun(factory.zero)) break scan;
                                                padding=reader.runLength;
                                            }
                                            hasSuffix=true;
                                            break;
                                        }
                                        if(reader.tryRead(factory.operators[op])) {
                                            if(condOp!=7) break scan;
                                            hasCondition=true;
                                            condOp=(short)op;
                                            if(reader.tryRead(syms.decimalSeparator))
                                                condValue=reader.doubleValue;
                                            break;
                                        }
                                        op++;
                                    }
                                } else {
                                    writeChar('\u0019');
                                    int dash=reader.indexOfChar((short)45);
                                    int close=reader.indexOfChar((short)93);
                                    if(close<dash||dash<0) dash=close;
                                    if(dash<0) break scan;
                                    int len=dash-reader.pos;
                                    if(len>0) {
                                        if(variant==0||mode!=9&&!usesDigits()) break scan;
                                        mode=2;
                                    }
                                    writeChar((char)len);
                                    writeRun(reader.chars,reader.pos,len);
                                    reader.pos=dash;
                                    int localeId=0;
                                    if(reader.consumeChar((short)45)&&reader.readHex())
                                        localeId=reader.intValue;
                                    writeChar((char)localeId);
                                    writeChar((char)(localeId>>>16));
                                }
                                int end=reader.indexOfToken(factory.closeBracket);
                                if(end<0) break scan;
                                reader.pos=end+1;
                                continue scan;
                            }
                            if(t==factory.quote.code) {
                                if(variant!=0&&reader.consume(syms.currencySymbol)) {
                                    if(reader.nextChar()==factory.quote.code) {
                                        if(mode!=9&&!usesDigits()) break scan;
                                        mode=2;
                                        writeChar('\u0005');
                                        continue scan;
                                    }
                                    reader.undo();
                                }
                                writeChar('\u0013');
                                int end=reader.indexOfToken(factory.quote);
                                if(end<0) break scan;
                                int len=end-reader.pos;
                                writeChar((char)len);
                                writeRun(reader.chars,reader.pos,len);
                                reader.pos=end+1;
                                continue scan;
                            }
                            if(t==factory.fill.code) {
                                if(hasQuoted) break scan;
                                hasQuoted=true;
                                writeChar('\u0015');
                                if(reader.peek()==0) break scan;
                                writeChar(reader.read());
                                continue scan;
                            }
                            if(t==factory.space.code) {
                                writeChar('\u0016');
                                if(reader.peek()==0) break scan;
                                writeChar(reader.read());
                                continue scan;
                            }
                            if(t==syms.escape.code) {
                                if(reader.atEnd()) break scan;
                                writeChar('\u0012');
                                if(reader.peek()==40)
                                    parenthesized=true;
                                writeChar(reader.read());
                                continue scan;
                            }
                            if(factory.nativeDigits.ch!='\ufffd'&&t==factory.nativeDigits.code) {
                                writeChar('*');
                                continue scan;
                            }
                            if(variant==0) {
                                if(t==syms.dateSeparator.code&&hasPrefix) {
                                    writeChar('\u0017');
                                    continue scan;
                                }
                                if(t==syms.timeSeparator.code&&hasSuffix) {
                                    writeChar('\u0018');
                                    continue scan;
                                }
                            } else {
                                if(repeatCount==0&&(t==factory.zero.code||t==factory.hash.code||t==factory.question.code)) {
                                    if(mode==9)
                                        mode=1;
                                    if(!usesDigits()) break scan;
                                    writeChar((char)(t!=factory.zero.code?t!=factory.hash.code?3:2:1));
                                    if(mode==6) {
                                        if(repeatCount!=0) break scan;
                                        if(t==factory.question.code) {
                                            if(parts[2].index==0)
                                                parts[2].flagged=true;
                                            sawQuestion=1;
                                        } else if(sawQuestion!=0) break scan;
                                    }
                                    writeChar((char)phase);
                                    parts[phase].index++;
                                    continue scan;
                                }
                                if(mode==6&&repeatCount==0&&classifier.isDigit(t)) {
                                    // fixed denominator
                                    if(phase==2&&parts[2].index==0) {
                                        parts[2].flagged=true;
                                        reader.back();
                                        int digitsStart=reader.pos;
                                        reader.readInt();
                                        repeatCount=reader.intValue;
                                        parts[2].index=reader.pos-digitsStart;
                                        while(digitsStart++<reader.pos) {
                                            writeChar('\u0003');
                                            writeChar('\u0002');
                                        }
                                        continue scan;
                                    }
                                    break scan;
                                }
                                if(t==factory.percent.code) {
                                    if(mode!=9&&mode!=1) {
                                        if(!usesDigits()) return false;
                                    } else {
                                        mode=5;
                                    }
                                    padding-=2;
                                    writeChar('\u0007');
                                    continue scan;
                                }
                                if(t==factory.exponent.code) {
                                    if(mode!=9&&!usesDigits()) break scan;
                                    mode=7;
                                    writeChar('\u0006');
                                    char flags=(char)(classifier.sameCase(t,factory.exponent.code)?0:1);
                                    short sign=reader.nextChar();
                                    if(sign==43) flags|=2;
                                    else if(sign!=45) break scan;
                                    writeChar(flags);
                                    phase=2;
                                    continue scan;
                                }
                                if(mode==1&&phase<=0&&t==factory.slash.code) {
                                    writeChar('\b');
                                    mode=6;
                                    // digits right before the slash become the numerator
                                    for(int back=2;reader.pos-back>=start;back++) {
                                        short prev=reader.tokens[reader.pos-back];
                                        if(prev!=factory.zero.code&&prev!=factory.hash.code&&prev!=factory.question.code)
                                            break;
                                        chars[pos-(back-1)*2]++;
                                        parts[0].index--;
                                        parts[1].index++;
                                    }
                                    phase=2;
                                    continue scan;
                                }
                                if(t==factory.textPlaceholder.code) {
                                    if(mode==9)
                                        mode=8;
                                    if(mode==8&&(condOp==7||condOp==6)) {
                                        writeChar('\u0014');
                                        continue scan;
                                    }
                                    break scan;
                                }
                                if(t==syms.decimalSeparator.code) {
                                    writeChar('\u0004');
                                    if(phase==0) {
                                        phase=1;
                                        parts[1].flagged=true;
                                    }
                                    continue scan;
                                }
                                if(t==syms.groupSeparator.code) {
                                    short before=reader.tokenAt(-2);
                                    if(before!=factory.zero.code&&before!=factory.hash.code) {
                                        writeChar('\u0012');
                                        writeChar(reader.charAt(-1));
                                        continue scan;
                                    }
                                    short after=reader.peek();
                                    if(after!=factory.zero.code&&after!=factory.hash.code) {
                                        do {
                                            padding+=3;
                                        } while(reader.consume(syms.groupSeparator));
                                        continue scan;
                                    }
                                    parts[0].done=true;
                                    continue scan;
                                }
                            }
                            reader.back();
                            if(variant==0) {
                                int len=0;
                                if(reader.consume(factory.amPmLong)) {
                                    writeChar('\u000f');
                                    len=-5;
                                } else if(reader.consume(factory.amPmShort)) {
                                    writeChar('\u0010');
                                    len=-3;
                                } else if(reader.consume(syms.amPm)) {
                                    writeChar('\u0011');
                                    len=-syms.amPm.text.length;
                                }
                                if(len!=0) {
                                    writeChar((char)-len);
                                    while(len<0) writeChar(reader.charAt(len++));
                                    amPm=1;
                                    if(hourPos>=0) chars[hourPos]='\u0001';
                                    hasSuffix=true;
                                    if(mode==9||mode==3)
                                        mode=4;
                                    if(mode!=4) break scan;
                                    continue scan;
                                }
                                int isTime=hasSuffix&&reader.previousToken()!=syms.dateSeparator.code||reader.previousToken()==syms.timeSeparator.code?1:0;
                                for(int round=0;round<2;round++) {
                                    tryToken: {
                                        if(isTime!=0) {
                                            if(reader.consumeRun(factory.hour)) {
                                                writeChar('\f');
                                                writeChar((char)(reader.runLength<2?1:2));
                                                hourPos=pos;
                                                writeChar((char)amPm);
                                            } else if(reader.consumeRun(factory.minute)) {
                                                writeChar('\r');
                                                writeChar((char)(reader.runLength<2?1:2));
                                            } else if(reader.consumeRun(factory.second)) {
                                                writeChar('\u000e');
                                                writeChar((char)(reader.runLength<2?1:2));
                                                if(reader.peek()==syms.decimalSeparator.code&&reader.tokenAt(1)==factory.zero.code) {
                                                    reader.skip();
                                                    if(!reader.consumeRun(factory.zero)) break scan;
                                                    padding=reader.runLength;
                                                }
                                            } else if(factory.altHour.ch!='\ufffd'&&reader.consumeRun(factory.altHour)) {
                                                writeChar('#');
                                                writeChar((char)(reader.runLength<2?1:2));
                                                hourPos=pos;
                                                writeChar((char)amPm);
                                            } else if(factory.altMinute.ch!='\u0ffd'&&reader.consumeRun(factory.altMinute)) {
                                                writeChar('$');
                                                writeChar((char)(reader.runLength<2?1:2));
                                            } else {
                                                if(factory.altSecond.ch=='\ufffd'||!reader.consumeRun(factory.altSecond))
                                                    break tryToken;
                                                writeChar('%');
                                                writeChar((char)(reader.runLength<2?1:2));
                                                if(reader.peek()==syms.decimalSeparator.code&&reader.tokenAt(1)==factory.zero.code) {
                                                    reader.skip();
                                                    if(!reader.consumeRun(factory.zero)) break scan;
                                                    padding=reader.runLength;
                                                }
                                            }
                                            hasSuffix=true;
                                            if(mode==9||mode==3)
                                                mode=4;
                                            if(mode!=4) break scan;
                                            continue scan;
                                        }
                                        if(reader.consumeRun(factory.year)) {
                                            writeChar('\u000b');
                                            writeChar((char)(reader.runLength<3?2:4));
                                        } else if(reader.consumeRun(factory.month)) {
                                            writeChar('\t');
                                            writeChar((char)(reader.runLength<5?reader.runLength:5));
                                        } else if(reader.consumeRun(factory.day)) {
                                            writeChar('\n');
                                            writeChar((char)(reader.runLength<4?reader.runLength:4));
                                        } else if(factory.era.ch!='\ufffd'&&reader.consumeRun(factory.era)) {
                                            writeChar('\u001d');
                                            writeChar((char)(reader.runLength<3?reader.runLength:3));
                                        } else if(factory.eraYear.ch!='\ufffd'&&reader.consumeRun(factory.eraYear)) {
                                            writeChar('\u001e');
                                            writeChar((char)(reader.runLength<2?1:2));
                                        } else if(factory.localDay.ch!='\ufffd'&&reader.consumeRun(factory.localDay)) {
                                            writeChar('\u001f');
                                            writeChar((char)(reader.runLength<4?3:4));
                                        } else if(factory.altYear.ch!='\ufffd'&&reader.consumeRun(factory.altYear)) {
                                            writeChar('"');
                                            writeChar((char)(reader.runLength<3?2:4));
                                        } else if(factory.altMonth.ch!='\ufffd'&&reader.consumeRun(factory.altMonth)) {
                                            writeChar(' ');
                                            writeChar((char)(reader.runLength<5?reader.runLength:5));
                                        } else if(factory.altDay.ch!='\ufffd'&&reader.consumeRun(factory.altDay)) {
                                            writeChar('!');
                                            writeChar((char)(reader.runLength<4?reader.runLength:4));
                                        } else {
                                            if(factory.extraYear.ch=='\ufffd'||!reader.consumeRun(factory.extraYear))
                                                break tryToken;
                                            writeChar(')');
                                            writeChar((char)(reader.runLength<3?2:4));
                                        }
                                        if(mode==9)
                                            mode=3;
                                        if(mode!=3&&mode!=4) break scan;
                                        hasPrefix=true;
                                        continue scan;
                                    }
                                    isTime=isTime==0?1:0;
                                }
                            } else if(reader.consume(syms.currencySymbol)) {
                                if(mode!=9&&!usesDigits()) break scan;
                                mode=2;
                                writeChar('\u0005');
                                continue scan;
                            }
                            reader.skip();
                        }
                        // anything else is a literal
                        writeChar('\u0012');
                        if(t==40)
                            parenthesized=true;
                        writeChar(reader.charAt(-1));
                        continue;
                    }
                    if((mode!=6||parts[2].index!=0)&&(ti!=0||(ti==0?1:0)==(!hasPrefix&&!hasSuffix?0:1))) {
                        if(size()==0&&(hasCondition||hasNumberToken)) {
                            mode=0;
                            writeChar('\0');
                        }
                        writeChar('+');
                        if(mode==6||mode==7)
                            padding=0;
                        if(t==factory.separator.code) reader.back();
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
    void writeTo(FormatEnv env,CharSink buf,FormatSymbols syms) {

        FormatReader reader=env.readerFor(this);
        NumberFormatFactory factory=NumberFormatFactory.forFormat(env,syms);
        int hasSlash=syms.dateSeparator.code==47?1:0;

        int pruneCounts[]=new int[3];
        int preGroup=0;
        for(int p=0;p<3;p++)
            preGroup+=pruneCounts[p]=parts[p].index;

        if(hasNumberToken) {
            buf.writeToken(factory.openBracket);
            buf.writeToken(factory.colors[digitCode]);
            if(digitCode==8) buf.writeInt(scale+1);
            buf.writeToken(factory.closeBracket);
        }
        if(hasCondition) {
            buf.writeToken(factory.openBracket);
            buf.writeToken(factory.operators[condOp]);
            env.appendNumber(condValue,buf,syms.decimalSeparator);
            buf.writeToken(factory.closeBracket);
        }

        int bracketed=0;
        while(true) {
            if(reader.remaining()==0) {
                env.release(reader);
                return;
            }
            short tokenID=(short)reader.read();
            switch(tokenID) {
            case 0:
                buf.writeToken(factory.general);
                continue;

            case 1:
            case 2:
            case 3:
            {
                char param=reader.read();
                int fixedDenominator=param=='\u0002'&&repeatCount!=0?1:0;
                if(fixedDenominator==0)
                    buf.writeToken(tokenID!=2?tokenID!=3?factory.zero:factory.question:factory.hash);

                if(pruneCounts[param]==0&&param=='\0') param++;
                pruneCounts[param]--;

                if(fixedDenominator!=0) {
                    if(pruneCounts[param]==0) buf.writeInt(repeatCount);
                } else if(parts[param].done&&pruneCounts[param]!=0&&pruneCounts[param]%3==0)
                    buf.writeToken(syms.groupSeparator);

                // trailing group separators after the last digit
                if(--preGroup==0) {
                    int commas=padding;
                    if(mode==5) commas+=2;
                    for(;commas>0;commas-=3) buf.writeToken(syms.groupSeparator);
                }
                continue;
            }

            case 4:
                buf.writeToken(syms.decimalSeparator);
                continue;

            case 5:
                if(FormatFlags.quotesCurrency(syms.flags)) buf.writeToken(factory.quote);
                buf.writeToken(syms.currencySymbol);
                if(FormatFlags.quotesCurrency(syms.flags)) buf.writeToken(factory.quote);
                continue;

            case 6:
            {
                short flags=(short)reader.read();
                buf.writeChar((flags&1)==0?factory.exponent.ch:Character.toLowerCase(factory.exponent.ch));
                buf.writeChar((flags&2)==0?'-':'+');
                continue;
            }

            case 7:
                buf.writeToken(factory.percent);
                continue;

            case 8:
                hasSlash=factory.slash.code==47?1:0;
                buf.writeToken(factory.slash);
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
                break;
            case 28:
            case 40:
                bracketed=1;
            case 14:
            case 37:
                if(bracketed!=0) buf.writeToken(factory.openBracket);
                buf.writeRepeated(tokenID!=14?factory.altSecond:factory.second,reader.read());
                if(bracketed!=0) buf.writeToken(factory.closeBracket);
                if(padding!=0) {
                    buf.writeToken(syms.decimalSeparator);
                    buf.writeRepeated(factory.zero,padding);
                }
                bracketed=0;
                continue;

            case 15:
            case 16:
            case 17:
                buf.writeFrom(reader,reader.read());
                continue;

            case 18:
            {
                short next=reader.nextChar();
                int escape=!FormatFlags.escapesLiterals(syms.flags)&&!FormatFlags.escapesAll(syms.flags)?0:1;
                // escape the literal if it would read as a format character
                if(escape==0&&(next!=47||hasSlash!=0)) {
                    CharMapper mapper=CharMapper.forFlags(env,syms.flags);
                    CharSink reserved=!hasPrefix&&!hasSuffix?factory.numberReserved:factory.dateReserved;
                    for(int k=0;k<reserved.pos;k++) {
                        if(mapper.map(reserved.chars[k])==next) {
                            escape=1;
                            break;
                        }
                    }
                }
                if(escape!=0) buf.writeToken(syms.escape);
                buf.writeChar(reader.charAt(-1));
                continue;
            }

            case 19:
                buf.writeToken(factory.quote);
                buf.writeFrom(reader,reader.read());
                buf.writeToken(factory.quote);
                continue;

            case 20:
                buf.writeToken(factory.textPlaceholder);
                continue;

            case 21:
                buf.writeToken(factory.fill);
                buf.writeChar(reader.read());
                continue;

            case 22:
                buf.writeToken(factory.space);
                buf.writeChar(reader.read());
                continue;

            case 23:
                buf.writeToken(syms.dateSeparator);
                continue;

            case 24:
                buf.writeToken(syms.timeSeparator);
                continue;

            case 25:
            {
                buf.writeToken(factory.openBracket);
                buf.writeChar('$');
                buf.writeFrom(reader,reader.read());
                int localeId=reader.read()|reader.read()<<16;
                if(localeId!=0) {
                    buf.writeChar('-');
                    buf.writeHex(localeId);
                }
                buf.writeToken(factory.closeBracket);
                continue;
            }

            case 42:
                bracketed=1;
                buf.writeToken(factory.nativeDigits);
                continue;

            default:
                env.release(reader);
                return;
            }

            char count=reader.read();
            FormatToken format_token=null;
            switch(tokenID) {
            case 9:
                format_token=factory.month;
                break;
            case 10:
                format_token=factory.day;
                break;
            case 11:
                format_token=factory.year;
                break;
            case 12:
                format_token=factory.hour;
                reader.skip();
                break;
            case 27:
                bracketed=1;
            case 13:
                format_token=factory.minute;
                break;
            case 26:
                bracketed=1;
                format_token=factory.hour;
                break;
            case 29:
                format_token=factory.era;
                break;
            case 30:
                format_token=factory.eraYear;
                break;
            case 31:
                format_token=factory.localDay;
                break;
            case 32:
                format_token=factory.altMonth;
                break;
            case 33:
                format_token=factory.altDay;
                break;
            case 34:
                format_token=factory.altYear;
                break;
            case 35:
                format_token=factory.altHour;
                reader.skip();
                break;
            case 39:
                bracketed=1;
            case 36:
                format_token=factory.altMinute;
                break;
            case 38:
                bracketed=1;
                format_token=factory.altHour;
                break;
            case 41:
                format_token=factory.extraYear;
                break;
            default:
                break;
            }

            if(bracketed!=0) buf.writeToken(factory.openBracket);
            buf.writeRepeated(format_token,count);
            if(bracketed!=0) buf.writeToken(factory.closeBracket);
            bracketed=0;
        }
    }

    // formats the value into output; returns false if it cannot be shown as a date or time
    boolean format(FormatEnv env,CellValue toFormat,FormatOptions options,TextBuffer output) {

        DateFormatInfo sub_result=env.dateFormatInfo();
        NumberFormatFactory factory=NumberFormatFactory.forFormat(env,sub_result);
        FormatToken token=sub_result.decimalSeparator;
        RunIterator run=env.runIterator;
        SerialDateTime buffer=env.dateTime;
        DigitCounter fracMantPair[]=env.digitCounters;
        boolean negative=false;
        int abbr=0;
        FormatReader reader=env.readerFor(this);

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
                if(padding!=0) accum=com.selnotia.math.NumberUtil.scale(accum,-padding);

                for(int i=0;i<3;i++) {
                    fracMantPair[i].count=parts[i].index;
                    fracMantPair[i].flagged=parts[i].flagged;
                    fracMantPair[i].grouped=parts[i].done;
                    fracMantPair[i].prepare();
                }

                if(mode==7) {
                    run.split(accum,fracMantPair[0].count+fracMantPair[1].count,0,14,true,fracMantPair[0].count);
                    negative=run.negative;
                    fracMantPair[0].setDigits(run.firstDigits);
                    fracMantPair[1].setDigits(run.secondDigits);
                    fracMantPair[2].setDigits(run.thirdDigits);
                } else if(mode==6) {
                    run.splitFraction(accum,parts[0].index,parts[2].index,repeatCount);
                    negative=run.negative;
                    if(fracMantPair[0].count!=0&&(run.whole!=0.0||run.numerator==0.0)) {
                        env.writeNumber(run.whole,run.firstDigits,sub_result.decimalSeparator);
                        fracMantPair[0].setDigits(run.firstDigits);
                    }
                    if(run.numerator==0.0&&fracMantPair[2].flagged&&!fracMantPair[0].isZero()) {
                        abbr=1;
                        if(fracMantPair[0].isZero()) negative=false;
                    }
                    if(abbr==0) {
                        env.writeNumber(run.numerator,run.secondDigits,token);
                        fracMantPair[1].setDigits(run.secondDigits);
                        env.writeNumber(run.denominator,run.thirdDigits,token);
                        fracMantPair[2].setDigits(run.thirdDigits);
                    }
                } else {
                    run.split(accum,fracMantPair[1].count,-1,14,true,0);
                    negative=run.negative;
                    fracMantPair[0].setDigits(run.firstDigits);
                    fracMantPair[1].setDigits(run.secondDigits);
                    fracMantPair[2].setDigits(run.thirdDigits);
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
                output.fill('#',255);
                env.release(reader);
                return false;
            }
        }

        if(negative&&(condOp!=3||condValue!=0.0)) output.append('-');

        boolean nativeDigits=false;
        int pruneCondition=0;
        while(true) {
            short tokenID=(short)reader.read();
            switch(tokenID) {
            case 0:
            {
                if(!toFormat.isNumber()) {
                    toFormat.appendTextTo(output,env,sub_result);
                    continue;
                }
                GeneralFormatter general=new GeneralFormatter(output,run);
                general.format(toFormat.number,condOp,condValue);
                general.finish(sub_result.decimalSeparator,nativeDigits);
                continue;
            }

            case 1:
            case 2:
            case 3:
            {
                char param=reader.read();
                DigitCounter digits=fracMantPair[param];
                int left=digits.remaining();
                while(left>digits.count) {
                    output.append(digits.next());
                    left--;
                    if(digits.grouped&&left>0&&left%3==0)
                        output.appendToken(sub_result.groupSeparator);
                }
                char ch='\0';
                if(!digits.flagged&&(mode!=6||param!='\u0002'||tokenID!=3)?left==digits.count:left>0) {
                    ch=digits.next();
                } else if(tokenID!=1&&(param!='\0'||mode!=6||abbr==0)) {
                    if(tokenID==3) ch=' ';
                } else {
                    ch='0';
                }
                if(ch!='\0') {
                    if(ch==' ') output.addSpaceOf('0',output.length);
                    else output.append(ch);
                    int rest=digits.remaining();
                    if(digits.grouped&&rest>0&&rest%3==0)
                        output.appendToken(sub_result.groupSeparator);
                }
                digits.count--;
                continue;
            }

            case 4:
            {
                DigitCounter digits=fracMantPair[0];
                for(int left=digits.remaining();left>0;left--)
                    output.append(digits.next());
                output.appendToken(sub_result.decimalSeparator);
                continue;
            }

            case 5:
                output.appendToken(sub_result.currencySymbol);
                continue;

            case 6:
            {
                char flags=reader.read();
                output.append((flags&1)==0?factory.exponent.ch:Character.toLowerCase(factory.exponent.ch));
                if(run.negativeExponent) {
                    output.append('-');
                    continue;
                }
                if((flags&2)!=0) output.append('+');
                continue;
            }

            case 7:
                output.appendToken(factory.percent);
                continue;

            case 8:
                if(abbr!=0) {
                    output.insertToken(factory.slash,output.length);
                    continue;
                }
                output.appendToken(factory.slash);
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
                char len=reader.read();
                int from=0;
                int to=0;
                int k=0;
                while(k<len) {
                    if(reader.tokenAt(k)!=47) {
                        k++;
                        continue;
                    }
                    if(buffer.hour24<12) {
                        to=k;
                    } else {
                        from=k+1;
                        to=len;
                    }
                    break;
                }
                while(from<to) output.append(reader.charAt(from++));
                reader.advance(len);
                continue;
            }

            case 18:
                output.append(reader.read());
                continue;

            case 19:
                output.appendFrom(reader,reader.read());
                continue;

            case 20:
                toFormat.appendTextTo(output,env,sub_result);
                continue;

            case 21:
                output.fillPos=output.length;
                output.fillChar=reader.read();
                continue;

            case 22:
                output.addSpaceOf(reader.read(),output.length);
                continue;

            case 23:
                output.appendToken(sub_result.dateSeparator);
                continue;

            case 24:
                output.appendToken(sub_result.timeSeparator);
                continue;

            case 25:
                output.appendFrom(reader,reader.read());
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
                    fracMantPair[k].setZeroChar('\u0e50');
                continue;

            default:
                env.release(reader);
                return true;
            }

            int mark=output.length;
            char param=reader.read();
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
                        output.appendPart(sub_result.monthName(buffer.month),0,1);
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
                        output.appendText(sub_result.shortDayName(buffer.dayOfWeek));
                        int digits=0;
                        continue;
                    }
                    default:
                    {
                        output.appendText(sub_result.dayName(buffer.dayOfWeek));
                        int digits=0;
                        continue;
                    }
                    }
                case 11:
                    if(output.fullYear) param='\u0004';
                    value=param<'\u0003'?buffer.year%100:(int)buffer.year;
                    break fields;
                case 12:
                    value=reader.read()=='\0'?(int)buffer.hour24:(int)buffer.hour12;
                    break fields;
                case 13:
                    value=buffer.minute;
                    break fields;
                case 14:
                    if(tokenID==28) {
                        int start=output.length;
                        run.appendNumber(buffer.elapsedSeconds(),output,token);
                        while(output.length-start<param) output.insert('0',start);
                    } else {
                        output.appendNumber(buffer.second,param);
                    }
                    if(padding!=0) {
                        output.appendToken(sub_result.decimalSeparator);
                        output.appendNumber(buffer.millis,padding);
                    }
                    continue;
                case 27:
                    value=buffer.elapsedMinutes();
                    break fields;
                case 28:
                    if(tokenID==28) {
                        int start=output.length;
                        run.appendNumber(buffer.elapsedSeconds(),output,token);
                        while(output.length-start<param) output.insert('0',start);
                    } else {
                        output.appendNumber(buffer.second,param);
                    }
                    if(padding!=0) {
                        output.appendToken(sub_result.decimalSeparator);
                        output.appendNumber(buffer.millis,padding);
                    }
                    continue;
                case 29:
                    switch(param) {
                    case '\u0001':
                        output.appendName(buffer.eraInitial);
                        break;
                    case '\u0002':
                        output.appendName(buffer.eraShortName);
                        break;
                    default:
                        output.appendName(buffer.eraName);
                        break;
                    }
                    break;
                case 30:
                    break;
                case 31:
                    switch(param) {
                    case '\u0003':
                        output.appendText(sub_result.localShortDayName(buffer.dayOfWeek));
                        break;
                    default:
                        output.appendText(sub_result.localDayName(buffer.dayOfWeek));
                        break;
                    }
                    break fields;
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
            output.appendNumber(value,param);
        }
    }

    // rounds the value to the digits this section shows
    void applyScale(FormatEnv env,CellValue toScale) {

        double accum=toScale.number;
        if(accum!=0.0) {
            RunIterator run=env.runIterator;
            int scale=padding;
            int digitsPostDecimal=0;
            int digitsPreDecimal;
            switch(mode) {
            case 0:
                digitsPreDecimal=15;
                scale=com.selnotia.math.NumberUtil.floorToInt(com.selnotia.math.NumberUtil.log10(accum));
                break;

            case 1:
            case 2:
            case 5:
                digitsPreDecimal=parts[1].index;
                break;

            case 6:
            {
                run.splitFraction(accum,parts[0].index,parts[2].index,repeatCount);
                double approx=run.whole+run.numerator/run.denominator;
                if(run.negative) {
                    double negated=-approx;
                }
                return;
            }

            case 7:
                digitsPreDecimal=parts[0].index+parts[1].index;
                scale=com.selnotia.math.NumberUtil.floorToInt(com.selnotia.math.NumberUtil.log10(accum));
                break;

            default:
                return;
            }
            toScale.number=com.selnotia.math.NumberUtil.round(accum,digitsPreDecimal-scale);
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
