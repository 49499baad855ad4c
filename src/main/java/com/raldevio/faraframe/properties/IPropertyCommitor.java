/*
 * Commits one property item, returning a success flag or throwing on failure.
 */
package com.raldevio.faraframe.properties;

public interface IPropertyCommitor {

	public boolean commit(IPropertyItem c) throws Exception;

}
