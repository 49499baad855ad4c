package com.raldevio.faraframe.properties;

import java.util.List;

/**
 * A named collection of property items with their column layout
 */
public interface IPropertyModel<T extends IPropertyItem> {
	public String getName();

	public List<T> getItems();

	public T getItem(Object id);

	public int size();

	public int getIdIndex();
	public List<String> getColumnNames();
	public List<Integer> getColumnWidth();
}
