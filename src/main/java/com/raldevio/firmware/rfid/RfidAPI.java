/*
 * Card-reader contract: start, stop, and poll received() for a scanned code.
 */
package com.raldevio.firmware.rfid;

public interface RfidAPI {
	public void start();

	public void stop();

	public String received();
}
