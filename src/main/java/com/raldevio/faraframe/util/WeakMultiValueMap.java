package com.raldevio.faraframe.util;

import java.util.WeakHashMap;

// This is a multi map which stores the keys in
// a weak hash map.
public class WeakMultiValueMap extends MultiValueMap {
	public WeakMultiValueMap() {
		super(new WeakHashMap());
	}
}
