package com.selnotia.ss.filter;

import com.selnotia.spreadsheet.CheckBoxObject;
import com.selnotia.spreadsheet.ControlAnchor;
import com.selnotia.spreadsheet.ObjectRecordBase;
import com.selnotia.util.Const;
import com.selnotia.util.CopyInfo;
import com.selnotia.util.DeepCopy;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextRunBuilder;

/**
 * The drop-down of an auto-filter column. It supplies the entries of its list
 * from the filter rows.
 */
public class AutoFilter extends ObjectRecordBase {
	/**
	 * The text buffer used for formatting
	 */
	private final TextRunBuilder filterBuffer = new TextRunBuilder();
	
	/**
	 * Initialised from the placement of the sheet's anchor.
	 */
	private int top10Count;
	
	/**
	 * The text of the All setting
	 */
	private TextBuffer allFilter;
	
	/**
	 * The text of the Top 10 setting
	 */
	private TextBuffer top10Filter;
	
	/**
	 * The text of the Custom setting.
	 */
	private TextBuffer customFilter;
	
	/**
	 * The text of the Blanks setting
	 */
	private TextBuffer blankFilter;
	
	/**
	 * The text of the NonBlanks setting
	 */
	private TextBuffer nonBlankFilter;
	
	/**
	 * The filter rows that supply the list entries
	 */
	private AutoFilter2 filterRows;

	protected AutoFilter( AutoFilter rows, CopyInfo q )
	{
		super( rows, q );
	}

	public AutoFilter( CheckBoxObject.ControlSettings aRecord )
	{
		super( aRecord, (short) 3 );
		filterRows = null;
	}
	
	@Override
	protected void initialize( CheckBoxObject.ControlSettings aRecord )
	{
		super.initialize( aRecord );

		if( aRecord != null ) {
			this.top10Count = ((ControlAnchor) getRecord( ).getOwner( )
					.getAnchor( )).getFirstColumn( );
			this.allFilter = new TextBuffer( "AutoFilterAll" );
			this.top10Filter = new TextBuffer( "AutoFilterTop10" );
			this.customFilter = new TextBuffer( "AutoFilterCustom" );
			this.blankFilter = new TextBuffer( "AutoFilterBlanks" );
			this.nonBlankFilter = new TextBuffer( "AutoFilterNonBlanks" );
		}
	}
	
	/**
	 * Detaches the filter from the control record it shows its lists on.
	 */
	public void remove()
	{
		setRecord( null );
	}

	/**
	 * Create a copy for the given CopyContext
	 */
	@Override
	public Mutable createCopy( CopyInfo q )
	{
		return new AutoFilter( this, q );
	}

	/**
	 * Copy the filters from the given source Shareable
	 */
	@Override
	public void copyFrom( Const c, CopyInfo q )
	{
		AutoFilter src = (AutoFilter) c;
		
		this.top10Count = src.top10Count;

		// These text buffers are shared with the source, while filterRows below is deep-copied.
		this.allFilter = src.allFilter;
		this.top10Filter = src.top10Filter;
		this.customFilter = src.customFilter;
		this.blankFilter = src.blankFilter;
		this.nonBlankFilter = src.nonBlankFilter;
		
		super.copyFrom( c, q );
	
		this.filterRows = (AutoFilter2) DeepCopy.deepCopy( (SharedConst) src.filterRows, q );
	}

	protected int getTop10Count( )
	{
		return top10Count;
	}

	protected void setTop10Count( int newFilter )
	{
		top10Count = newFilter;
	}

	/**
	 * Return the text of the list entry at the given index
	 */
	@Override
	protected TextBuffer findEntry( int index, boolean lowerCase )
	{
		// Entries 0 and 1 are All, 2 is Top 10, and 3 is Custom. Next come the filter rows, then
		// Blanks and NonBlanks. With two filter rows, 4 and 5 are rows, 6 is Blanks and 7 or more
		// is NonBlanks. Any index above 3 needs filterRows set.
		switch( index )
		{
		case 0:
		case 1:
			return allFilter;

		case 2:
			return top10Filter;

		case 3:
			return customFilter;

		default:
			{
				int lastEntry = 3 + filterRows.countRows( );

				/* The entries after Custom are the filter rows, then Blanks
				   and NonBlanks */
				if( index <= lastEntry )
				{
          filterRows.itemAt(index - 3 - 1).writeTo(
              this.filterBuffer, filterRows.getFormatContext());

					if( lowerCase )
					{
						this.filterBuffer.trim( );
					}

					// The same buffer is reused for every filter-row entry, so the next such call
					// overwrites the returned text.
					return filterBuffer;
				}
				else if( index == ( lastEntry + 1 ) )
				{
					return this.blankFilter;
				}
				else
				{
					return nonBlankFilter;
				}
			}
		}
	}

	@Override
	protected int getRowCount( )
	{
		return 20;
	}

	@Override
	protected int getColumnCount( )
	{
		return 87;
	}

	/**
	 * Return the number of list entries
	 */
	@Override
	protected int getRowStart( )
	{
		if( filterRows == null )
		{
			return 2;
		}
		
		// Fixed entries plus filter rows, and two more for Blanks and NonBlanks when filtered. For
		// example, five rows give 8, or 10 when filtered.
		int rowCount = 3 + filterRows.countRows( );
		if( filterRows.isFiltered( ) )
		{
			rowCount += 2;
		}
		
		return rowCount;
	}


	/**
	 * Return the selected list entry, at least 1
	 */
	@Override
	protected int getColumnStart( )
	{
		if( filterRows == null )
		{
			return 0;
		}

		// A level of zero or less is treated as entry 1.
		int level = getRecord( ).getSelectedIndex( );

		if( level <= 0 )
		{
			level = 1;
		}

		return level;
	}

	/**
	 * Get the filter index associated with the current rule
	 *
	 * @return  The index of the selected filter row, or -1 for a fixed entry
	 */
	protected int getFilterIndex( )
	{
		int entry = getColumnStart( );

		switch( entry )
		{
		case 0:
		case 1:
		case 2:
		case 3:
			return -1;

		default:
			{
				// Entry 4 maps to filter row 0.
				entry = entry - 3 - 1;

				return entry;
			}
		}
	}

	/**
	 * Select the list entry of the given filter index.
	 *
	 * @param  index The index to set
	 */
	protected void applyFilterIndex( int index )
	{
		// Index -1 ends on entry 3 on both calls. Index n selects entry n + 4.
		if( index == -1 )
		{
			updateItem( 3, false );
		}

		updateItem( 3 + index + 1, false );
	}

	/**
	 * Return true if the first list entry is selected
	 */
	protected boolean isSingleFilter( )
	{
		// Also true when no level is set, because getColumnStart raises that to 1.
		return ( getColumnStart( ) == 1 );
	}

	/**
	 * Set the filter rows that supply the list entries.
	 *
	 * @param	aRows	The filter rows
	 */
	protected void setFilterRows( AutoFilter2 aRows )
	{
		filterRows = aRows;
	}
}
