package com.raldevio.faraframe.properties;

/**
 *
 * @param <T> Type of property content
 */
public interface IDataLoader<T extends IPropertyItem> {

	public BasicPropertyModel<T> load() throws Exception;

}
