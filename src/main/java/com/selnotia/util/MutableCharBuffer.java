/*
 * Holds text in a public char array whose first count entries are the content, and edits it in
 * place through appends of chars, strings, numbers and encodings, inserts, deletes, searches,
 * comparisons and case changes. Most appends and inserts first call reserve or ensureRoom, then
 * write straight into buffer and bump count. Setters go through setLength, which may swap in a new
 * array without copying, so they then overwrite from index zero. Comparisons hand the raw array
 * and count to a collator taken from a FormatContext or to the default one. The same array can
 * also act as a bit set through resetBits, setBit and getBit.
 */
package com.selnotia.util;

/**
 * The <code>MutableCharBuffer</code> class represents a dynamically growing array 
 * of chars.  
 * It provides a small subset of the the same operations available on 
 * <code>java.lang.StringBuffer</code> 
 **/
public class MutableCharBuffer extends AbstractMutable implements CharSequence {

	
	/**
	 * Backing array. Only the first count entries are content; anything past count is stale and is
	 * read only by charUnchecked and the bit methods.
	 */
	public char buffer [];
	
	/**
	 * Number of chars in use. Length, equality, hashing and iteration all stop here rather than at
	 * buffer.length.
	 */
	public int count;
	
	
	
	/**
	 * Called before single-char writes. When the array is full it adds room for 8 more chars, so a
	 * run of appendChar calls reallocates once per 8 chars instead of once per char.
	 */
	private void ensureRoom() {
		if( this.count >= buffer.length ) {
			reserve( 8 );
		}
	}
	
	public final void appendChar( char x ) {
	    ensureRoom();
	    buffer[ count++ ] = x;
	}
	
    /**
     * The parameter count shadows the field, so this.count is the write position and count is the
     * number of chars copied.
     */
    public final void appendChars( char[] s, int srcPos, int count ) {
        reserve( count );
        arraycopy( s, srcPos, buffer, this.count, count );
        this.count += count;
    }
    
    public final void appendBuffer( MutableCharBuffer buffer ) {
        appendChars( buffer.buffer, 0, buffer.count );
    }
    
    /**
     * Writes only the symbol of the SortableChar, not its sort key.
     */
    public final void appendSymbol( SortableChar ch ) {
        ensureRoom();
        buffer[ count++ ] = ch.symbol;
    }
    
    // copy from cursor into this.  advances the cursor
    public final void appendFromCursor( CharCursor src, int count ) {
        // The cursor's chars and position are read directly, so position must leave at least count
        // chars before the end of src.chars.
        reserve( count );
        arraycopy( src.chars, src.position, buffer, this.count, count );
        src.position += count;
        this.count += count;
    }
	
	public final void appendBytes( byte[] b, int start, int len ) {
		int end = start + len;
		reserve( len );
		for( int i = start; i < end; i++ ) {
			// Masking with 0xff zero-extends each byte, so byte -1 becomes U+00FF instead of a
			// negative value.
			buffer[ this.count++ ] = (char)(((int)b[ i ]) &0xff );
		}
	}

	public final void appendChars( char[] array ) {
		int len = array.length;
		reserve( len );
		arraycopy( array, 0, buffer, this.count, len );
		this.count += len;
	}

	public final void appendInt( int value ) {
		reserve( 11 );
		// This value is special-cased because negating it overflows back to itself.
		if( value == Integer.MIN_VALUE ) {
			appendString( "-2147483648" );
			return;
		}
		if( value < 0 ) {
			value = - value;
			appendChar( '-' );
		}
		if( value == 0 ) {
			appendChar( '0' );
			return;
		}
		
		// Digits are produced least significant first. For 120 the loop writes '0','2','1' and
		// reverseRange turns them into "120".
		int consumed = 0;  // number of digits
		int start = this.count;
		while( value != 0 ) {
			buffer[ this.count++ ] = (char)((value % 10) + '0');
			value /= 10;
			consumed++;
		}
		reverseRange( start, consumed );
	}

	public final void appendLong( long value ) {
		//  implement by calling into appendInt()
		int shortValue = (int)value;
		// A long that survives the cast to int unchanged takes the shorter int path.
		if( shortValue == value ) {
			appendInt( shortValue );
			return;
		}
		// Twenty chars covers a sign plus the 19 digits of any long.
		reserve( 20 );
		if( value == Long.MIN_VALUE ) {
			appendString( "-9223372036854775808" );
			return;
		}
		
		if( value < 0 ) {
			value = - value;
			appendChar( '-' );
		}
		// From here the magnitude is split into a digit above 10^18, a middle group of nine digits
		// and a low group of nine digits.
		int divisor = 100000000;
		
		int number = (int)(value / 1000000000000000000L);   // digit above the lower 18
		// If a digit exists above 10^18, the middle group is written at full width with leading
		// zeros, because divisor stays at 10^8.
		if( number > 0 ) {
			buffer[ this.count++ ] = (char)(number + '0');
			value %= 1000000000000000000L;
			number = (int)(value / 1000000000L);
		} else {
			// take the digit count of next 9
			number = (int)(value / 1000000000L);
			// Without a top digit, divisor is cut down until it meets the first non-zero digit of
			// the middle group, so no leading zeros appear. The int path has already taken any
			// value below 2^31, so the middle group is at least 2 and the loop stops. For
			// 12345678901 the middle group is 12, divisor ends at 10, and "12" is written.
			while( number / divisor == 0 ) {
				divisor /= 10;
			}
		}
		while( divisor > 0 ) {
			buffer[ this.count++ ] = (char)((number / divisor) + '0');
			number %= divisor;
			divisor /= 10;
		}
		// The low nine digits are always written padded with zeros. In the example above they are
		// "345678901", giving "12345678901".
		number = (int)(value % 1000000000L);
		divisor = 100000000;
		while( divisor > 0 ) {
			buffer[ this.count++ ] = (char)((number / divisor) + '0');
			number %= divisor;
			divisor /= 10;
		}
	}

	public final void appendString( String string ) {
		int count = string.length();
		reserve( count );
		string.getChars( 0, count, buffer, this.count );
		this.count += count;
	}

	public final void appendString( String string, int offset, int length ) {
		reserve( length );
		string.getChars( offset, offset + length, buffer, this.count );
		this.count += length;
	}

	/**
	 * Copies length chars from offset in the chunk's array; the chunk's own length is not checked
	 * here.
	 */
	public final void appendChunk( CharChunk ascii, int offset, int length ) {
		reserve( length );
		System.arraycopy( ascii.chars, offset, buffer, count, length );
		count += length;
	}

	public final void appendChunk( CharChunk ascii ) {
		int len = ascii.chars.length;
		reserve( len );
		System.arraycopy( ascii.chars, 0, buffer, count, len );
		count += len;
	}

	public final void appendBoolean( final boolean b, FormatContext fmt ) {
		// The true and false texts come from the FormatContext, so the output can vary with it.
		appendChunk((b ? fmt.trueText:fmt.falseText) );
	}

	/**
	 * An owner keeps no boolean texts, so the invariant TRUE and FALSE are written.
	 */
	public final void appendBoolean( final boolean b, CacheOwner owner ) {
		appendString( b ? "TRUE" : "FALSE" );
	}

	public final void appendDouble( double value, boolean useGroup, int precision, FormatContext fmt ) {
		// The sign is written here and the magnitude is passed to the formatter, so the formatter
		// sees only non-negative values.
		if( value < 0.0 ) {
			appendChar( '-' );
			value = - value;
		}
		NumberFormatter helper = fmt.numberFormatter;
		
		helper.format( value, precision, -1, 14, false, 0 );
		NumberSymbols ascii = fmt.getSymbols();
		// An empty integer part, as for 0.25, is written as a single '0'.
		if( helper.integerPart.count == 0 ) {
			appendChar( '0' );
		} else {
			if( useGroup ) {
				// normally groups are of 3 digits
				int offset = helper.integerPart.count;
				
				// offset of first digit of second group
				while( offset > 3 ) {
					// This leaves the length of the leading group, 1 to 3 digits. For the digits
					// "1234567", offset goes 7, 4, 1, and the output is "1", then "234" and "567",
					// each preceded by a group separator.
					offset -= 3;
				}
				appendChars( helper.integerPart.buffer, 0, offset );
				while( offset < helper.integerPart.count ) {
					appendChunk( ascii.groupSeparator );
					appendChars( helper.integerPart.buffer, offset, 3 );
					offset += 3;
				}
			} else {
				appendBuffer( helper.integerPart );
			}
		}
		
		// add decimal part
		if( precision != 0 ) {
			appendChunk( ascii.decimalSeparator );
			appendBuffer( helper.fractionPart );
			
			// helper.fractionPart may be shorter than specified precision
			for( int i = helper.fractionPart.count; i < precision; i++ ) {
				appendChar( '0' );
			}
		}
	}

	// encode a double as a string of 13 base-32 characters followed by '='
	public final void appendDoubleEncoded( double value ) {
		// 13 chars of 5 bits each hold the 64 bits of the double, and one more char holds the '='.
		reserve( 14 );
		long l = Double.doubleToLongBits( value );
		int index = this.count + 12;
		// Fills positions count+12 down to count, taking the lowest 5 bits each time, so the most
		// significant group lands first. Values 0 to 25 map to 'A' to 'Z' and 26 to 31 map to '2'
		// to '7'.
		while( index >= this.count ) {
			int d = (int)l & 31;
			l >>>= 5;
			if( d >= 26 ) {
				buffer[ index ] =(char)( '2' + d - 26 );  // digit
			} else {
				buffer[ index ] = (char)('A' + d);
			}
			index--;
		}
		this.count += 13;
		buffer[ this.count++ ] = '=';
	}
    
    /**
     * Copies a range of contents from within this same array to the end of the array.
     */
    public final void appendRangeCopy( int start, int length ) {
        reserve( length );
        // arraycopy handles the overlap, but reserve may replace buffer first, so start is an
        // index into the content and not into an old array.
        arraycopy( buffer, start, buffer, this.count, length );
        this.count += length;
    }
    
	public final void appendHex( int v ) {
		ensureRoom();
		int p = this.count;
		// The lowest hex digit is written first and each higher digit is inserted in front of it.
		// For 0x1F this writes 'F', then inserts '1', giving "1F". The unsigned shift stops a
		// negative value after eight digits, and 0 gives "0".
		buffer[ this.count++ ] = hexDigit( v );
		while( (v >>>= 4) != 0 ) {
			insertChar( hexDigit(v), p );
		}
	}

	/**
	 * Writes exactly p hex digits from right to left. Digits above p are dropped and missing high
	 * digits come out as '0', so 0xAB with p of 4 gives "00AB".
	 */
	public final void appendHexPadded( int v, int p ) {
		reserve( p );
		int start = this.count;
		this.count += p;
		p = this.count;
		while( p-- > start ) {
			buffer[ p ] = hexDigit(v);
			v >>>= 4;
		}
	}

	public final void appendIntPadded( int l, int count ) {
		// Digits after the first go through insertChar, which grows the array as needed, so only
		// the sign and first digit need room here.
		reserve( 2 );  // for neg and first digit
		if( l < 0 ) {
			l = - l;
			buffer[ this.count++ ] = '-';
		}
		int p = this.count;
		// Here count is the requested minimum width, not the field. For 7 with width 3, '7' is
		// written, width drops to 2, and two '0' chars are inserted after the sign, giving "007",
		// or "-007" for -7.
		buffer[ this.count++ ] = (char)('0' + l % 10);
		count--;
		while( (l /= 10) != 0 ) {
			insertChar( (char)('0' + l % 10), p );
			count--;
		}
		if( count > 0 ) {
			insertRepeated( '0', p, count );
		}
	}

	public final char charAt( int i ) {
		// Reads at or past count yield char 0 instead of throwing; a negative index still throws
		// from the array.
		return i >= this.count ? 0 : buffer[ i ];
	}

	public MutableCharBuffer( String str ) {
		// A null string gives an empty buffer because setString treats null as length 0.
		this( str == null ? 0 : str.length() );
		setString( str );
	}

	public MutableCharBuffer( MutableCharBuffer arg ) {
		this( arg.count );
		setFrom( arg );
	}

    public MutableCharBuffer( char[] s, int offset, int length ) {
        this( length );
        setChars( s, offset, length );
    }
	
	public MutableCharBuffer() {
		this( 0 );
	}

	public MutableCharBuffer( int length ) {
		this.buffer = new char[ length ];
	}

	public MutableCharBuffer( char arg ) {
		this( 1 );
		this.buffer[ 0 ] = arg;
		this.count = 1;
	}

	protected MutableCharBuffer( MutableCharBuffer from, CopyInfo scope ) {
		super( from, scope );
	}

	public Mutable newInstance( CopyInfo scope ) {
		return new MutableCharBuffer( this, scope );
	}

	public void clear(){
		this.count = 0;
	}

	/**
	 * A null CollateInfo falls back to the default collator, called with its case flag set to
	 * true.
	 */
	public int compare( final Const o, CollateInfo cfg ) {
		if( cfg == null ) {
			return collate((MutableCharBuffer)o );
		}
		return compareCollated( cfg.format, (MutableCharBuffer)o, cfg.caseless );
	}

	public int collate( MutableCharBuffer arg ) {
		return Collators.getDefault().compareStrings( buffer, count, arg.buffer, arg.count, true );
	}

	private static TextCollator collatorFor( FormatContext fmt ) {
		return fmt != null ? fmt.getCollator() : Collators.getDefault();
	}

	public int compareWildcard( FormatContext fmt, MutableCharBuffer sb ) {
		int result;
		// Both sides are lowercased only for the wildcard test; the final collator call gets the
		// original arrays with the case flag set to true.
		String s1 = toString().toLowerCase();
		String s2 = sb.toString().toLowerCase();
		//if either string has a wildcard, we ignore sign
		if( (s2.indexOf('*') != -1 || s2.indexOf( '?' ) != -1 ) && WildcardMatcher.strMatch( s2, s1 ) ) return 0;
		if( (s1.indexOf('*') != -1 || s1.indexOf( '?' ) != -1 ) && WildcardMatcher.strMatch( s1, s2 ) ) return 0;
		result = collatorFor( fmt ).compareStrings( buffer, count, sb.buffer, sb.count, true );
		return result;
	}

	/**
	 * Compares by raw char values, not by collation. It returns the difference of the first
	 * unequal pair, or the length difference when one range is a prefix of the other, so "abc"
	 * against "abd" gives -1.
	 */
	public int compareRange( int start, int count, MutableCharBuffer left, int offset, int leftCount ) {
		int cnt = Math.min( count, leftCount );
		while( cnt > 0 ) {
			int result = buffer[ start++ ] - left.buffer[ offset++ ];
			if( result != 0 ) {
				return result;
			}
			cnt--;
		}
		return count - leftCount;
	}
	
	public int compareCollated( FormatContext fmt, MutableCharBuffer sb, boolean caseless ) {
		int result;
		// Unlike compareWildcard, only the other buffer's wildcards are tried, so a wildcard in
		// this buffer is compared literally by the collator.
		String s1 = caseless ? toString().toLowerCase() : toString();
		String s2 = caseless ? sb.toString().toLowerCase() : sb.toString();
		//if the other string has a wildcard that matches, the strings are equal
		if( (s2.indexOf('*') != -1 || s2.indexOf( '?' ) != -1 ) && WildcardMatcher.strMatch( s2, s1 ) ) return 0;
		TextCollator collator = fmt != null ? fmt.getCollator() : Collators.getDefault();
		result = collator.compareStrings( buffer, count, sb.buffer, sb.count, caseless );
		return result;
	}

	/**
	 * An owner keeps no collator of its own, so the default collation applies.
	 */
	public int compareCollated( CacheOwner owner, MutableCharBuffer sb, boolean caseless ) {
		return compareCollated( (FormatContext) null, sb, caseless );
	}

	public int compareCollatedChunk( FormatContext cfg, CharChunk s4, boolean caseless ) {
		int result;
		TextCollator collator = cfg != null ? cfg.getCollator() : Collators.getDefault();
		result = collator.compareStrings( buffer, count, s4.chars, s4.chars.length, caseless );
		return result;
	}

	public int compareCollatedAt( int level, FormatContext fmt, MutableCharBuffer sb, boolean caseless ) {
		TextCollator collator = fmt != null ? fmt.getCollator() : Collators.getDefault();
		return collator.compareWithStrength( level, buffer, count, sb.buffer, sb.count, caseless );
	}

	// shifts any digit characters to be in another locale
	public void shiftDigits( int start, char first ) {
		// Each ASCII digit d becomes the char first + d, so passing '0' changes nothing.
		int shift = first - '0';
		for( int i = start; i < this.count; i++ ) {
			char c = buffer[ i ];
			if( c <= '9' && c >= '0' ) {
				buffer[ i ] +=(char)(shift );
			}
		}
	}

	public void copy( final Const a, CopyInfo scope ) {
		MutableCharBuffer arg = (MutableCharBuffer)a;
		buffer = ArrayUtil.copyOf( arg.buffer );
		count = arg.count;
		super.copy( a, scope );
	}

	/**
	 * setLength may replace the array without copying, which is fine here because the copy then
	 * overwrites the first len chars.
	 */
	public void setFrom( final MutableCharBuffer arg ) {
		int len = arg.count;
		setLength( len );
		if( len != 0 ) {
			arraycopy( arg.buffer, 0, buffer, 0, len );
		}
	}
	
	// move part of another buffer into this buffer
	public void moveRangeTo( MutableCharBuffer source, int start, int position, int count ) {
		// Inserts into this buffer before deleting from source, since the insert reads
		// source.buffer at start.
		insertChars( source.buffer, start, position, count );
		source.deleteRange( start, count );
	}
	
	// delete count characters starting at position
	public void deleteRange( int position, int count ) {
		// The tail is moved left only when chars follow the deleted range. The range must lie
		// within count, because count is reduced by the full amount.
		if( this.count > position + count ) {
			arraycopy( buffer, position + count, buffer, position, this.count - position - count );
		}
		this.count -= count;
	}
	
	public void removeLast() {
		// Precondition: the buffer is not empty.
		this.count--;
	}

	public boolean contentEquals( MutableCharBuffer arg ) {
		if( arg == null || count != arg.count ) {
			return false;
		}
		for( int i = 0; i < count; i++ ) {
			if( this.buffer[ i ] != arg.buffer[ i ] ) {
				return false;
			}
		}
		return true;
	}
	
	public boolean equals( final Object o ) {
		if( o == null ) return false;
		// For any other class, equality is left to that object's equals, so a subclass decides how
		// it compares to a plain buffer.
		if( o.getClass() != MutableCharBuffer.class ) return o.equals(this);
		return contentEquals((MutableCharBuffer)o );
	}

	public boolean contentEqualsString( String s ) {
		if( count != s.length() ) {
			return false;
		}
		for( int i = 0; i < this.count; i++ ) {
			if( buffer[ i ] != s.charAt( i ) ) {
				return false;
			}
		}
		return true;
	}

	public boolean equalsIgnoreCase( MutableCharBuffer arg ) {
		if( count != arg.count ) {
			return false;
		}
		for( int i = 0; i < count; i++ ) {
			// Compares uppercase forms one char at a time, so mappings that change length are not
			// applied.
			if( Character.toUpperCase( buffer[i] ) != Character.toUpperCase( arg.buffer[i] )) {
				return false;
			}
		}
		return true;
	}

	// returns position of buffer relative to start
	public int indexOfBuffer( int position, MutableCharBuffer arg ) {
		int length = arg.size();
		// Tries each start position in turn, so a search costs up to size times pattern length.
		// The value returned is an index into this buffer. An empty pattern matches at position
		// itself while position is within size.
		searching: while(( position + length) <= size()) {
			for( int i = 0; i < length; i++ ) {
				if( buffer[ position + i ] != arg.buffer[ i ]) {
					position++;
					continue searching;
				}
			}
			return position;
		}
		return -1;
	}

	public int indexOfChar( int position, char c ) {
		while( position < count ) {
			if( buffer[ position ] == c ) {
				return position;
			}
			position++;
		}
		return -1;
	}

	public int indexOfLineBreak( int position ){
		while( position < this.count ) {
			char c = this.buffer[ position ];
			// line breaks are uncommon
			if( c <= 13 ) {  // highest line break char
				if( c == '\r' || c == '\n' ) {
					return position;
				}
			}
			position++;
		}
		return -1;
	}

	public void removeLineBreaks() {
		int pos = 0;
		// Searching again from the same pos is needed because the deletion shifts the next char
		// into that slot.
		while(( pos = indexOfLineBreak( pos )) != -1 ) {
			deleteRange( pos, 1 );
		}
	}

	/** returns the position inside this buffer where the pattern match begins,
	 * or -1, and also loads 'consumed' array with the number of chars consumed
	 * from this buffer. */
	public int matchPattern(CharRangeSet set, int start, MutableCharBuffer source, int nStart, boolean caseless, boolean accentless, int[] consumed )
	{
		int i = start, pl = size(), srcLen = source.size(), j = nStart;

		// holds position inside this buffer where match begins, or -1
		int match = -1;
		// The mask decides which parts of the match keys take part in literal comparisons,
		// depending on the caseless and accentless flags.
		int matchFlags = RangeSetBase.matchMask( caseless, accentless );
		int inner;

		while( true ) {
			if( j >= srcLen ) {
				match = start;
				break;
			}
			
			// The source holds the pattern. A char whose sort key is '?' matches exactly one char
			// of this buffer. If this buffer runs out, the search stops without retrying later
			// starts.
			if( set.sortKey( source.buffer[ j ] ) == '?' ) {
				if( i < pl ) {
					i++;
					j++;
				} else {
					break;
				}
			} else
			if( set.sortKey( source.buffer[ j ] ) == '*' ) {
				// A trailing '*' matches the rest without consuming it, so consumed counts only
				// the chars before it.
				if( j >= srcLen -1 ) {  // ending w/ *
					match = start;
					break;
				} else
				if( (inner = matchPattern(set, i, source, j + 1, caseless, accentless, consumed )) >= 0 ) {  // consume
					match = start;
					// The recursive call measured consumed from where its match began, so adding it
					// to that position moves i to the end of the match.
					if( consumed != null ) i = inner + consumed[0];				
					break;
				} else
				if( i < pl ) {  // reset
					// Both a failed '*' and a literal mismatch restart the whole pattern one char
					// further along, which is what lets the match begin anywhere after start.
					i = ++start;  // incr by 1
					j = nStart;
				} else {
					break;
				}
			} else
			{  // start a sequential test
				// A '~' makes the next pattern char literal, even a '?' or '*'. A '~' at the very
				// end of the pattern fails the match.
				if( set.sortKey( source.buffer[ j ] ) == '~' ) {
					if( j < srcLen -1 ) {
						j++;  // pass the ~
					} else {
						break;
					}
				}
				if( i < pl ) {
					if( (set.matchKey( source.buffer[ j ] ) & matchFlags) == 
						(set.matchKey( buffer[ i ] ) & matchFlags) ) {
						i++;
						j++;
					} else {
						// not equal. restart w/ next position
						i = ++start;
						j = nStart;
					}
				} else {
					break;
				}
			}
		}
		if( consumed != null ) {
			consumed[0] = i - match;
		}
		return match;
	}

	public final char charUnchecked( int pos ) {
		return this.buffer[ pos ];
	}
	
	public char[] toCharArray(){
		char[] t = new char[ this.count ];
		arraycopy( buffer, 0, t, 0, this.count );
		return t;
	}
	
	public char lastChar(){
		return this.count <= 0 ? 0 :buffer[ this.count - 1 ];
	}
	
	public final int size(){
		return this.count;
	}

	public final void ensureCapacity( int increase ) {
		int desired = this.count + increase;
		// Grows only when the needed total passes the array length, and then asks reserve for the
		// larger of that total and count plus half of count plus 256. With count 100 and increase
		// 500 it passes 600 rather than 406.
		if( desired > this.buffer.length ) {
			int optimal = this.count + this.count / 2 + 256;
			// is to make sure we don't allocate a buffer
			// that's barely larger than the minimum.
			reserve( desired > optimal ? desired :optimal );
		}
	}
	
	public final void reserve( int increase ) {
		// Grows to exactly count + increase and copies only the used chars, so repeated small
		// reserves reallocate each time.
		if( this.count + increase > this.buffer.length ) {
			final char[] temp = new char[ this.count + increase ];
			if( this.count > 0 ) {
				arraycopy( this.buffer, 0, temp, 0, this.count );
			}
			this.buffer = temp;
		}
	}
	
	// table-driven CRC-16 over the high and low byte of each char, combined with the length
	public int hashCode(){
		int accum = 0;
		for( int k = 0; k < this.count; k++ ) {
			char c = this.buffer[ k ];
			int octet = (c >> 8 &0xff );
			for( int pass = 0; pass < 2; pass++ ) {
				// Each char feeds its high byte and then its low byte, four bits at a time, and
				// accum stays within 16 bits.
				int temp = ( accum >> 4 &0xfff ) ^ hashTable[ accum &0xf ] ^ hashTable[ octet &0xf ];
				accum = ( temp >> 4 &0xfff ) ^ hashTable[ temp &0xf ] ^ hashTable[ octet >> 4 &0xf ];
				octet = (c &0xff );
			}
		}
		// The length sits above bit 16, so it does not overlap the CRC in the low 16 bits.
		return accum |(this.count << 16 );
	}

	protected static int hashTable[] = {
		0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
		0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400
	};
	public final void assignBytes( byte[] in, int offset, int len ) {
		// Resetting count first makes appendBytes replace the content instead of adding to it.
		count = 0;
		appendBytes( in, offset, len );
	}

	public final void setChar( char c ) {
		setLength( 1 );
		buffer[ 0 ] = c;
	}
	
	public final void setChars( char[] s, int start, int len ) {
		setLength( len );
		if( len != 0 ) {
			arraycopy( s, start, buffer, 0, len );
		}
	}

	public final void assignBuffer( MutableCharBuffer arg ) {
	    setChars(arg.buffer, 0, arg.count);
    }
	
	public final void setChunk( CharChunk s ) {
		setChars( s.chars, 0, s.chars.length );
	}
	
	public final MutableCharBuffer setString( String s ) {
		// A null string is treated as empty.
		int len = s == null ? 0 : s.length();
		setLength( len );
		if( len != 0 ) {
			s.getChars( 0, len, buffer, 0 );
		}
		return this;
	}

	public final void insertFill( char fillChar, int position, int count ) {
		reserve( count );
		if( position < this.count ) {
			// The tail is moved right by count before the fill chars are written into the gap.
			arraycopy( buffer, position, buffer, position + count, this.count - position );
		}
		while( count-- > 0 ) {
			buffer[ position++ ] = fillChar;
			this.count++;
		}
	}

	public final void insertChar( char c, int p ) {
		ensureRoom();
		if( p < this.count ) {
			// The tail moves one slot right. Any p up to count is valid, and p equal to count
			// appends.
			arraycopy( buffer, p, buffer, p + 1, this.count - p );
		}
		buffer[ p ] = c;
		this.count++;
	}

	public final void insertString( String s, int position ) {
		int len = s.length();
		reserve( len );
		if( position < count ) {
			arraycopy( buffer, position, buffer, position + len, count - position );
		}
		s.getChars( 0, len, buffer, position );
		count += len;
	}
	
    public final void insertChars( char[] s, int start, int position, int len ) {
        reserve( len );
        if( position < count ) {
            arraycopy( buffer, position, buffer, position + len, count - position );
        }
        arraycopy( s, start, buffer, position, len );
        count += len;
    }
	
	public boolean isEmpty() {
		return length() == 0;
	}
	
	public final void truncate( int position ){
		if( position < this.count ) {
			this.count = position;
		}
	}

	public final int length(){
		return size();
	}

	/**
	 * Growing allocates a fresh array without copying the old chars, so callers must write every
	 * char up to value afterwards. Shrinking only lowers count.
	 */
	public final void setLength( int value ){
		this.count = value;
		if( value > this.buffer.length ) {
			this.buffer = new char[ value ];
		}
	}

	public final void retainRange( int offset, int count ) {
		// Both arguments are clamped to the content. With count 10, retainRange(8, 5) keeps the
		// two chars at 8 and 9.
		if( offset > this.count ) {
			offset = this.count;
		}
		if( offset + count > this.count ) {
			count = this.count - offset;
		}
		if( count > 0 ) {
			arraycopy( buffer, offset, buffer, 0, count );
		}
		this.count = count;
	}
	
	public final void capitalizeWords() {
		boolean start = false;
		for( int position = 0; position < count; position++ ) {
			// start is true when the previous char was a letter. A char after anything else is
			// uppercased, so "hELLO wORLD" becomes "Hello World" and "3rd" becomes "3Rd".
			if( start ) {
				buffer[ position ] = Character.toLowerCase( buffer[ position ]);
			} else {
				buffer[ position ] = Character.toUpperCase( buffer[ position ]);
			}
			start = Character.isLetter( buffer[ position ]);
		}
	}

	public final void appendRepeated( char c, int length ) {
		reserve( length );
		while( length-- > 0 ) {
			buffer[ this.count++ ] = c;
		}
	}
	
	public final void insertRepeated( char c, int p, int length ) {
		reserve( length );
		if( p < this.count ) {
			arraycopy( buffer, p, buffer, p + length, this.count - p );
		}
		this.count += length;
		while( length-- > 0 ) {
			buffer[ p++ ] = c;
		}
	}
	
	public final void appendSymbolRepeated( SortableChar ch, int repeat ) {
		reserve( repeat );
		while( repeat-- > 0 ) {
			buffer[ this.count++ ] = ch.symbol;
		}
	}
	
	public final void replaceRange( char[] array, int offset, int len, int position, int current ){
		// Replaces current chars at position with len chars from array. The tail moves by change
		// in either direction; reserve does nothing when change is negative.
		int change = len - current;
		if( change != 0 ) {
			reserve( change );
			arraycopy( buffer, position + current, buffer, position + len, count - (position + current) );
			this.count += change;
		}
		arraycopy( array, offset, this.buffer, position, len );
	}

	public final void insertBuffer( int position, int len, MutableCharBuffer arg ) {
		// The replaced range is clamped to the content, so an overlong len replaces only through
		// the end.
		if( position > this.count ) {
			position = this.count;
		}
		if( position + len > this.count ) {
			len = this.count - position;
		}
		replaceRange(  arg.buffer, 0, arg.size(), position, len );
	}
	public final void reverseRange( int start, int c ) {
		// c is a length on entry and is reused as the left index. The loop swaps from both ends
		// inward.
		int term = start + c;
		c = start;
		while( term-- > c ) {
			char temp = buffer[ term ];
			buffer[ term ] = buffer[ c ];
			buffer[ c++ ] = temp;
		}
	}

	public final void retainLast( int numChars ) {
		if( numChars < this.count ) {
			// Does nothing when numChars is at least the current length.
			arraycopy( buffer, this.count - numChars, buffer, 0, numChars );
			this.count = numChars;
		}
	}

	/**
	 * Trims the array to exactly count, so the next append must reallocate.
	 */
	public void shrink() {
		if( count != buffer.length ) {
			char[] temp = new char[ count ];
			System.arraycopy( buffer, 0, temp, 0, count );
			buffer = temp;
		}
	}
	
	/**
	 * finds and replaces occurrences of pattern with repl. 
	 * if reps is zero, replaces all matches, otherwise only the reps-th match
	 * @return the number of replacements performed
	 */
	public final int replaceAll( MutableCharBuffer pattern, MutableCharBuffer repl, int reps )
	{
		int pos = 0, count = 0;
		while( (pos = indexOfBuffer( pos, pattern )) >= 0 )
		{
			// With reps above 1, matches are skipped until the reps-th one, which is then replaced
			// and the loop stops. For reps 2, the first match is skipped and the second replaced.
			if( reps > 1 )
			{
				pos += pattern.size();
				reps--;
				continue;
			}
			insertBuffer( pos, pattern.size(), repl );
			count++;
			if( reps == 0 )
			{
				// Moving past the inserted text stops the replacement itself from being searched
				// again.
				pos += repl.size();
			} else
			{
				break;
			}
		}
		return count;
	}
	
	public final MutableCharBuffer substringFrom( int start ) {
		return substring( start, length() );
	}

	public final MutableCharBuffer substring( int start, int end ) {
		MutableCharBuffer result = new MutableCharBuffer();
		// An invalid or empty range gives an empty buffer instead of throwing, unlike subSequence.
		if( start >= 0 && end <= length() && start < end ) {
			result.setChars( buffer, start, end - start );
		}
		return result;
	}

	public char[] toCharArrayCopy() {
		char[] result = new char[ count ];
		System.arraycopy( buffer, 0, result, 0, count );
		return result;
	}

	public final void toLowerCase2(){
		for( int i = 0; i < this.count; i++ ) {
			buffer[ i ] = Character.toLowerCase( buffer[ i ]);
		}
	}
	
	public String toString(){
		return new String( buffer, 0, count );
	}

	public final void toUpperCase(){
		for( int i = 0; i < this.count; i++ ) {
			buffer[ i ] = Character.toUpperCase( buffer[ i ]);
		}
	}

	// collapses runs of spaces (including ideographic spaces) to one,
	// dropping leading and trailing spaces
	public final void collapseWhitespace() {
		int write = 0;
		// Starting as true drops leading spaces. Only ' ' and U+3000 count as spaces, so tabs and
		// line breaks stay.
		boolean lastCharWasSpace = true;
		for( int read = 0; read < count; read++ ) {
			buffer[ write ] = buffer[ read ];
			if( buffer[ write ] == ' ' || buffer[ write ] == '\u3000' ) {
				if( lastCharWasSpace ) {
					continue;
				}
				lastCharWasSpace = true;
			} else {
				lastCharWasSpace = false;
			}
			write++;
		}
		// A single trailing space that survived the loop is removed here, so "  a  b " becomes "a
		// b".
		if( lastCharWasSpace && write > 0 ) {
			write--;
		}
		count = write;
	}
	
	public MutableCharBuffer limitLength( int n ) {
		if( this.count > n ) {
			this.count = n;
		}
		return this;
	}
	
	public final MutableCharBuffer trimTrailingWhitespace() {
		// lastChar returns 0 on an empty buffer, and 0 is not whitespace, so the loop stops once
		// the buffer is empty.
		while( Character.isWhitespace( lastChar() )) {
			removeLast();
		}
		return this;
	}

	public final boolean hasWideChar() {
		for( int i = 0; i < count; i++ ) {
			// True for any char above U+00FF.
			if(( buffer[ i ] &0xff00 ) != 0 ) {
				return true;
			}
		}
		return false;
	}

	private static char hexDigit( int v ) {
		v &= 15;
		if( v < 0   ) v = -v;
		return(char)(v < 10 ? '0' + v : 'A' +(v - 10) );
	}

	public final void appendEscaped( CharRangeSet set, String s, boolean unusedCaseless )
	{
		int len = s.length();
		for( int idx = 0; idx < len; idx++ ) {
			char escapedChar = s.charAt( idx );
			appendChar( escapedChar );
			// Chars whose sort key in the set equals the single quote are written twice. The
			// caseless flag plays no part.
			if( set.sortKey(escapedChar) == '\'' ) {
				appendChar( escapedChar );
			}
		}
	}

	public final void appendEscaped( CharRangeSet set, MutableCharBuffer s, boolean unusedCaseless )
	{
		int len = s.count;
		for( int idx = 0; idx < len; idx++ ) {
			char escapedChar = s.charAt( idx );
			appendChar( escapedChar );
			if( set.sortKey(escapedChar) == '\'' ) {
				appendChar( escapedChar );
			}
		}
	}

	public void resetBits( int size )
	{
		// Each char holds 16 bits, so 33 bits need 3 chars. count stays 0, so the bits are not
		// part of the text.
		int necessaryLen = (size + 15) / 16;
		count = 0;
		reserve( necessaryLen );
		for( int idx = 0; idx < necessaryLen; idx++ ) {
			buffer[ idx ] = 0;
		}
	}
	
	public void setBit( int index, boolean setVal )
	{
		if( setVal ) {
			// Bit index lives in char index / 16 at bit index % 16. The index must be below 16
			// times the number of chars reserved by resetBits.
			buffer[ index / 16 ] |= 1 << (index % 16);
		} else {
			buffer[ index / 16 ] &= ~(1 << (index % 16));
		}
	}
	
	public boolean getBit( int index )
	{
		return (buffer[index / 16] & (1 << (index % 16))) != 0;
	}
	
	@Override
	public CharSequence subSequence(int begin, int end) {
	  if(begin < 0 || end > this.length() || begin > end) throw new IndexOutOfBoundsException();
	  // The new buffer gets its own copy of the range, so later edits to either side do not affect
	  // the other.
	  return new MutableCharBuffer(this.buffer, begin, end - begin);
	}

}
