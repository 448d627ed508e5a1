package com.selnotia.data;

/**
 * A listener of the rows of a query: load is called with each row the query reads.
 */
public interface ParameterKind extends RowListener {

    void load(CredentialsMethod row);
}
