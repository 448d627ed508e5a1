package com.selnotia.data;

/**
 * A row that a query read: its values by column and the description of its columns.
 */
public interface CredentialsMethod {

    RowMetaData getMetaData();

    CellValue getValue(int column);
}
