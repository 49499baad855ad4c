package com.raldevio.firmware.rfid;

import com.pi4j.io.spi.SpiChannel;
import com.pi4j.io.spi.SpiDevice;
import com.pi4j.io.spi.SpiFactory;
import com.pi4j.util.Console;

import java.io.IOException;

public class SpiRFID {

	public static SpiDevice spi = null;
	public static short ADC_CHANNEL_COUNT = 8;

	// console object
	final protected static Console console = new Console();

	/**
	 * This example program supports the MCP3004 and the MCP3008 A to D converter
	 * chips.
	 *
	 * @throws InterruptedException
	 *             if a thread interruption occurred.
	 */
	public static void main(String args[]) throws InterruptedException, IOException {

		// print program title/header
		console.title("<-- The Pi4J Project -->", "SPI test program using MCP3004/MCP3008 AtoD Chip");

		// allow for user to exit program using CTRL-C
		console.promptForExit();

		spi = SpiFactory.getInstance(SpiChannel.CS0, 1000000, SpiDevice.DEFAULT_SPI_MODE);

		// continue reading ADC chip inputs until user presses CTRL-C
		while (console.isRunning()) {
			read();

			// wait 1 second
			Thread.sleep(1000);
		}
		console.emptyLine();
	}

	/**
	 * This method reads data from each of the ADC_CHANNEL_COUNT input channels
	 * and prints the conversion values.
	 *
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static void read() throws IOException, InterruptedException {

		for (short channel = 0; channel < ADC_CHANNEL_COUNT; channel++) {
			int conversion_value = getConversionValue(channel);
			console.print(String.format(" | %04d", conversion_value));
		}

		console.print(" |\r");
		Thread.sleep(250);
	}

	// MPC3008
	public static int getConversionValue(short channel) throws IOException {
		// create a data buffer and initialize a conversion request payload
		byte[] data = new byte[] {
			(byte)0x01,                          // first byte, start bit
			(byte)(0x80 | (((channel & 0x07)) << 4)),   // second byte transmitted -> (SGL/DIF = 1, D2=D1=D0=0)
			(byte)0x00                           // third byte transmitted....don't care
		};
		
		// send conversion request to ADC chip via SPI channel
		byte[] result = spi.write(data);

		// calculate and return conversion value from result bytes
		int value = (result[1] << 8) & 0b0000001100000000; // read bits 9 and 8
		value |= result[2] & 0b11111111; // read bits 7 - 0
		return value;
	}
}
