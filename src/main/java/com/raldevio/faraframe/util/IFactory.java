/*
 * Produces an instance of T on each call to create.
 */
package com.raldevio.faraframe.util;

public interface IFactory<T> {
	public T create();
}
