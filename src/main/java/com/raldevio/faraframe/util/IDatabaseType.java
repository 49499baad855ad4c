/*
 * Binds a value into a prepared statement parameter at the given column.
 */
package com.raldevio.faraframe.util;

import java.sql.PreparedStatement;

public interface IDatabaseType {
	public void set(PreparedStatement s, Object v, int col) throws Exception;
}
