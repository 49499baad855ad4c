package com.raldevio.faraframe.properties;

import java.util.List;

public interface IPropertyItem extends ITableRow {

	/**
	 * Returns what ever is the ID of a given item, in a database, it is usually
	 * an Long or Integer id. in JAXB it depends on application
	 * development.
	 * 
	 */
	public Object getId();

	public Object get(String name);

	public void set(String fieldName, Object val);

	/**
	 * Update the value of ID
	 */
	public void setId(Object id);

	/**
	 * Returns the list of constraints of the field as columns with their
	 * comma separated values
	 * 
	 * @return A String[] in the format of {"COLUMN_NAME, { JAVA_TYPE,
	 *         CONSTRAINT_TYPE, CONSTRAINT_VALUE }if exists, otherwise returns
	 *         null if there is no constraint
	 * @param column
	 *            Column
	 * 
	 */
	public String[] getConstaints(String column);

	/**
	 * Returns the Java type of the given column
	 */
	public Class<?> getType(String column);

	/**
	 * Returns a Java typed value of task if its type is known (This is
	 * necessary for fields that the real value needs to be shown to the user
	 * but a more calculated or FARAS understandable value should be placed in
	 * database For example on-duty real value of is Boolean which is
	 * convertible to varchar but this value should be inserted in database as
	 * integer
	 */
	public Object convertFieldToValue(String column, Object value);

	public Object getFieldValue(String string);

	/**
	 * Returns the list of items by essence, for example: 1-A-quality in
	 * database is 1 2-A-quality in database is 2 .. 10-A-quality in database is
	 * 10
	 */
	public String[] getEditableItems();

	/**
	 * Returns the list of columns that the fields have same name with columns
	 * in table
	 * 
	 */
	public String[] getItems();

	public void setColumns(List<String> optValue);

	public void setIdIndex(int next);

	public int getIdIndex();

}
