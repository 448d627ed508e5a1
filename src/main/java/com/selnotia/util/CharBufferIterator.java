package com.selnotia.util;

import java.text.CharacterIterator;

/**
 * Iterates over the char array of a MutableCharBuffer without copying it. If the buffer later
 * replaces its array, the iterator keeps reading the old one.
 */
public class CharBufferIterator extends AbstractMutable implements Cloneable, CharacterIterator
{
	char[] chars;
	
	/**
	 * last is end - 1, the highest valid index; end is exclusive.
	 */
	int begin, last, end, pos;
	
	public CharBufferIterator( MutableCharBuffer data ) {
		// The range is fixed to count at construction; later appends are not visible.
		this( data.buffer, 0, data.count, 0 );
	}

	protected CharBufferIterator( char[] chars, int begin, int end, int pos ) {
		this.chars = chars;
		this.begin = begin;
		this.end = end;
		last = end -1;
		this.pos = pos;
	}

	public void copy( final Const arg, CopyInfo scope ) {
		CharBufferIterator cbi = (CharBufferIterator)arg;
		// The copy shares the same char array.
		chars = cbi.chars;
		begin = cbi.begin;
		last = cbi.last;
		end = cbi.end;
		pos = cbi.pos;
	}

	/**
     * Sets the position to getBeginIndex() and returns the character at that
     * position.
     *
     * @return the first character in the text, or DONE if the text is empty
     * @see #getBeginIndex
     */
	public char first() {
		pos = begin;
		return pos >= end ? CharacterIterator.DONE :chars[ begin ];
	}

    /**
     * Sets the position to getEndIndex()-1 (getEndIndex() if the text is empty)
     * and returns the character at that position.
     *
     * @return the last character in the text, or DONE if the text is empty
     * @see #getEndIndex
     */
	public char last() {
		pos = end;
		return begin >= end ? CharacterIterator.DONE :chars[ --pos ];
	}

    /**
     * Gets the character at the current position (as returned by getIndex()).
     *
     * @return the character at the current position or DONE if the current
     * position is off the end of the text.
     * @see #getIndex
     */
	public char current() {
		return pos >= end ? CharacterIterator.DONE :chars[ pos ];
	}

	/**
     * Increments the iterator's index by one and returns the character
     * at the new index.  If the resulting index is greater or equal
     * to getEndIndex(), the current index is set to getEndIndex()-1 and
     * a value of DONE is returned.
     *
     * @return the next character in the text (after incrementing the
     * current index) or DONE if the current index has reached
     * the end.
     */
	public char next(){
		if( pos < last ) {
			return chars[ ++pos ];
		} else {
			// pos stays on the last char rather than moving to end.
			pos = last;
			return CharacterIterator.DONE;
		}
	}

    /**
     * Decrements the iterator's index by one and returns the character
     * at the new index.  If the current index is getBeginIndex(), the index
     * remains at getBeginIndex() and a value of DONE is returned.
     *
     * @return the previous character in the text (after decrementing the current
     * index) or DONE if the current index is at the start.
     */
	public char previous() {
		return(pos <= begin ? CharacterIterator.DONE :chars[ --pos ]);
	}

    /**
     * Sets the position to the specified position in the text and
     * returns that character. (a.k.a. "goto" or "jump")
     *
     * @param position the position within the text to move to.  This must be
     * only a valid index into the string.
     * @return the character at the specified position or DONE if the specified
     * position is equal to getEndIndex()
     * @exception IllegalArgumentException if the specified position is less
     * than getBeginIndex() or greater than getEndIndex().
     * @see #getBeginIndex
     * @see #getEndIndex
     */
	public char setIndex( int position ) {
		if( position >= begin && position <= end ) {
			// Position end is allowed and yields DONE.
			return((pos = position) >= end ? CharacterIterator.DONE :chars[ position ]
			);
		} else {
			throw new IllegalArgumentException();
		}
	}

	public int getBeginIndex() {
		return begin;
	}

    /**
     * Return the end index of the text.  This index is the index of the first
     * character following the end of the text.
     *
     * @return the end index
     */
	public int getEndIndex() {
		return end;
	}

    /**
     * Return the current index.
     *
     * @return the current index
     */
	public int getIndex() {
		return pos;
	}

	public Mutable newInstance( CopyInfo scope ) {
		// The new iterator shares the array but starts at begin; the current position is not
		// carried over.
		return new CharBufferIterator( chars, begin, end, begin );
	}

}
