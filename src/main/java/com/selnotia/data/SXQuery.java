package com.selnotia.data;

import com.selnotia.util.Const;
import com.selnotia.util.NameCounter;
import com.selnotia.util.XlsException;
import com.selnotia.util.CopyInfo;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Provides a query interface that wraps a JDBC ResultSet.
 * The JDBC ResultSet has to stay open as long as the object that uses this SXQuery needs it.
 */


public class SXQuery {
	
	// -------------------- inner classes --------------------

	public class ResultSet {

		public RowMetaData getMetaData() { return metaData; }
		public java.sql.ResultSet getResultSet() { return resultSet; }
		public Statement getStatement() { return statement; }
		/**
		 * Closes the result set before the statement that produced it. Both fields are cleared, so
		 * a second call closes nothing.
		 */
		public void finish() throws java.sql.SQLException, XlsException {
			if (resultSet != null)
				resultSet.close();
			if (statement != null)
				statement.close();
			resultSet = null;
			statement = null;
		}

		public ResultSet(Statement s, java.sql.ResultSet rs, RowMetaData meta) {
			statement = s;
			resultSet = rs;
			metaData = meta;
		}
	    
		// -------------------- members --------------------

	    private java.sql.ResultSet resultSet;
		private Statement statement;
	    private final RowMetaData metaData;
	}
	
	// -------------------- methods --------------------
	SXQuery() {
	}

	/**
	 * Creates a SXQuery object.
	 */
	public SXQuery(Statement s, java.sql.ResultSet rs) {
		// buildMetaData runs here while oracle is still false, so setIsOracle only affects
		// metadata built later. An SQLException is rethrown unchecked, so no object is left without rows.
		try {
			rows=new RowSet(this.createRowSource(s, rs));
		} 
		catch (SQLException e)  {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Adds a row listener.
	 */
	public void addRowListener(RowListener listener) {
		rows.addListener(listener);
	}

	/**
	 * Removes a row listener.
	 */
	public void removeRowListener(RowListener listener) {
		rows.getListeners().remove(listener);
	}

	/**
	 * Shares the copy with rs.
	 */
	public void sharedCopy(Const rs, CopyInfo m) {
		SXQuery src = (SXQuery) rs;
		rows.copy(src.rows, m);
	}

	/**
	 * Iterates all the rows.
	 */
	public void iterate() throws java.sql.SQLException, XlsException {
		while (rows.advance()){
			;
		}		
	}
	
	/**
	 * Refreshes the data.
	 */
	public void refresh() {
		try {
			iterate();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Gets the RowMetaData.
	 */
	public RowMetaData getMetaData() throws java.lang.Exception {
		return this.metaData;
	}

	// -------------------- private methods --------------------
	private RowSource createRowSource(Statement s, java.sql.ResultSet rs) throws java.sql.SQLException {
		// The assignment inside the argument stores the metadata in the field before ResultRows is
		// built, so getMetaData returns the same object the rows use.
		return new ResultRows(new ResultSet(s, rs,  metaData=this.buildMetaData(rs.getMetaData())));
	}
	
	private RowMetaData buildMetaData(ResultSetMetaData m) throws java.sql.SQLException {
		ColumnInfo infos[] = null;
		NameCounter tables = new NameCounter();
		tables.setCounting(false);
		int i, count=0;
		// With null metadata or zero columns, RowMetaData receives a null array.
		if (m!=null)
			count = m.getColumnCount();
		
		if (count > 0) {
			NameCounter dups = new NameCounter();
			dups.setCounting(true);
			NameCounter usage = new NameCounter();
			usage.setCounting(true);			
			if (m!=null){
				infos = new ColumnInfo[count];
				String column, table;
				StringBuffer res;

				// count duplicate column names
				for (i=0; i<count; i++) {
					// JDBC columns are numbered from 1.
					dups.add(m.getColumnName(i+1));
				}
				// Labels are made unique in two steps. A name shared by several columns is
				// prefixed with its table, so ID from tables A and B becomes A.ID and B.ID. A
				// label already used gets the count of earlier uses appended, so a second A.ID
				// becomes A.ID1 and a third A.ID2. A column with no name is labelled by its
				// zero-based index.
				for (i=0; i<count; i++) {
					column = m.getColumnName(i+1);
					if (column == null || column.length()==0) 
						column = String.valueOf(i);
					table = m.getTableName(i+1);
					if (table != null && table.length()>0)
						tables.add(table);
					res = new StringBuffer(column);
					String label =column;
					if (dups.count(label) >1 && table != null && table.length()>0) {
						res.insert(0, '.');
						res.insert(0, table);
						label=res.toString();
					}			
					// The count is taken before adding, so the first use of a label gets no
					// suffix.
					int dup =  usage.count(label);
					usage.add(label);					
					if (dup > 0) {
						res.append(String.valueOf(dup));
						label=res.toString();
					}
					int type = m.getColumnType(i+1);
					int precision = m.getPrecision(i+1);
					int scale = m.getScale(i+1);

					//Oracle NUMBER columns are reported as NUMERIC or DECIMAL
					if (isOracle() && (type ==java.sql.Types.DECIMAL || type ==java.sql.Types.NUMERIC)){
						//no length
						if (scale==-127 || precision==0){
							type= java.sql.Types.DOUBLE;
						}
						else{
							// Clamping applies only when the column keeps its decimal type.
							if (scale < 0)
								scale = 0;
						}
						// Precision is raised to at least the scale, e.g. precision 2 with scale 5
						// becomes precision 5.
						if (scale>precision)
							precision=scale;
					}
					//Oracle DATE and TIME columns are read as TIMESTAMP
					if (isOracle() && (type ==java.sql.Types.DATE || type ==java.sql.Types.TIME)){
						type= java.sql.Types.TIMESTAMP;
					}
					infos[i] = new ColumnInfo(label,
											  table,
											  m.getColumnName(i+1),
											  m.getColumnLabel(i+1),
											  m.getSchemaName(i+1),
											  m.getCatalogName(i+1),
											  type,
											  m.getColumnDisplaySize(i+1),
											  precision,
											  scale,
											  -1);
				}
			}
		}
		return new RowMetaData(infos);
	}
	//for NUMBER, DATE
	public void setIsOracle(boolean b){
		this.oracle=b;
	}
	public boolean isOracle(){
		return this.oracle;
	}
	// -------------------- members --------------------

	boolean oracle;
    RowMetaData metaData;
	RowSet rows;

}
