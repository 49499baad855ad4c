/*
 * Checks one property item and answers whether it is valid.
 */
package com.raldevio.faraframe.properties;

public interface IPropertyValidator {

	public boolean isValid(IPropertyItem c);

}
