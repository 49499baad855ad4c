/*
 * Gives a row's cell values and column names by column index, plus the column count.
 */
package com.raldevio.faraframe.properties;

public interface ITableRow {
	public Object getValueAt(int column);

	public String getColumnName(int column);

	public int getColumnCount();

}
