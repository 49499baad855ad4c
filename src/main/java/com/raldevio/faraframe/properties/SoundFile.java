/*
 * Wraps a single File in a final field set at construction.
 */
package com.raldevio.faraframe.properties;

import java.io.File;

public class SoundFile {
	public final File file;

	public SoundFile(File f) {
		this.file = f;
	}
}
