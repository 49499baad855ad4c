package com.raldevio.faraUtil;

/**
 * Buffers lines in a 512 KB array and appends them to the file in batches. All access is
 * synchronized.
 */
public class FileCache {
	static final int BUFFER_SIZE = 1024*512;
	
	byte[] buffer = new byte[BUFFER_SIZE];
	int pos = 0;
	int numberOfLines = 0;
	
	final String fileName;
	final boolean removeOldRows;
	final String keepRowsContaining;
	
	public FileCache(String fileName, boolean removeOldRows, String keepRows) {
		this.fileName = fileName;
		this.removeOldRows = removeOldRows;
		this.keepRowsContaining = keepRows;
	}
	
	synchronized public void appendLine(String text) {
		if(text==null || text.length()<1)
			return;
		
		// Remove not needed characters
		text = text.replace("\r", "");
		if(!text.endsWith("\n")) {
			text += "\n";
		}
		
		numberOfLines++;
		
		// Encodes with the platform default charset.
		byte[] bytes = text.getBytes();
		// Make room first if the line does not fit in the buffer
		if(pos + bytes.length > buffer.length)
			flush();
		System.arraycopy(bytes, 0, buffer, pos, bytes.length);
		// Flushes once more than 523264 bytes (512 KB minus 1 KB) are held.
		pos += bytes.length;
		
		// If the buffer is nearly full (less than 1KB left)
		if(pos>BUFFER_SIZE-1024) {
			// 1. Flush to file
			flush();
		}
		
				
	}
	
	synchronized public void flush() {
		if(pos<1)
			return;
		
		// Only the first pos bytes of the buffer are written.
		FaraFiles.appendToFile(fileName, buffer, pos);
		pos = 0;
		// Sleeps 300 ms while still holding the lock, so appenders wait until old rows are
		// trimmed.
		FaraUtil.delay(300);
		// 2. Remove old data
        if(removeOldRows)
        	FaraFiles.throwOldRows(fileName, keepRowsContaining);		
	}
}
