/*
 * Talks to the charging-station pilot board over a serial link and reads a GFCI fault line through
 * a Raspberry Pi GPIO pin. The constructor first probes the serial link at one baud rate and then
 * the other, then sets up the GFCI input according to configuration. Every command goes through
 * sendCmd, which opens the port if needed, appends a carriage return, writes, and waits.
 * readResult then drains the reply, so most methods pair the two calls in that order. The static
 * serial port, GPIO pin and GFCI flag are shared by every Pilot instance.
 */
package com.raldevio.firmware.pilot;

import com.raldevio.commands.EVSEParser;
import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;
import com.raldevio.modem.FSerial;
import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.Pin;
import com.pi4j.io.gpio.PinPullResistance;
import com.pi4j.io.gpio.RaspiPin;

public class Pilot implements PilotAPI {

	public static final int PILOT_SERIAL_BAUD_RATE_1 = 9600;
	public static final int PILOT_SERIAL_BAUD_RATE_2 = 115200;
	public static final Pin GFCI_FAULT_PIN_NEW = RaspiPin.GPIO_23;
	public static final Pin GFCI_FAULT_PIN_OLD = RaspiPin.GPIO_04;
	/**
	 * Assigned only when GFCI reporting is enabled; isGFCIFault reads it only in that case, so it
	 * stays null otherwise.
	 */
	public static GpioPinDigitalInput gfciFaultDetection;

	/**
	 * Static, so one constructor that finds GfciTest false in the config turns GFCI checks off for
	 * all instances.
	 */
	public static boolean GfciErrorDetection = true;

	private static FSerial serial = null;
	private boolean keepOpen = true;
	/**
	 * Milliseconds sendCmd waits after each write so the reply has time to arrive before readAll.
	 */
	private int afterSendDelay = 100;
	private GpioController gpio;

	public Pilot() throws Exception {
		this(true);
	}

	public Pilot(boolean keepOpen) throws Exception {

		// try the first baud rate, then the second
		createSerialIO();

		// Assigned after the baud probe, so the probe's sendCmd calls see the field's initial
		// true.
		this.keepOpen = keepOpen;

		try {
			gpio = GpioFactory.getInstance();
			if (FaraConfig.falseInConfig("GfciTest")) {
				FaraFiles.appendToFile("/tmp/log/Status.txt", "GFCi fault reporting is disabled");
				GfciErrorDetection = false;
				// Returning here skips the final serial.open(); the first later sendCmd opens the
				// port through open().
				return;
			} else {
				FaraFiles.appendToFile("/tmp/log/Status.txt", "GFCi fault reporting is enabled");
				// register the pin
				Pin notifyPin = GFCI_FAULT_PIN_NEW;
				if (FaraConfig.trueInConfig("OldGfciPin")) {
					FaraFiles.appendToFile("/tmp/log/Status.txt", "Version 1 (old) RFID and GFCI Pin settings in use");
					notifyPin = GFCI_FAULT_PIN_OLD;
				} else {
					FaraFiles.appendToFile("/tmp/log/Status.txt", "Version 2 (Raldevio) RFID and GFCI Pin settings in use");
				}

				// The pull-up keeps the line high when idle, and isGFCIFault treats a low level as
				// a fault.
				gfciFaultDetection = gpio.provisionDigitalInputPin(notifyPin, PinPullResistance.PULL_UP);
			}
		} catch (Throwable ex) {
			throw ex;
		}
		if (keepOpen)
			serial.open();
	}

	/**
	 * If the version query fails at 9600, it closes that port and retries at 115200. A second
	 * failure is only logged, so serial is left as a closed port and no exception reaches the
	 * caller.
	 */
	public void createSerialIO() {
		serial = new FSerial(PILOT_SERIAL_BAUD_RATE_1);
		// try the main serial connection
		try {
			if (!serialIoOK()) {
				throw new Exception("Serial boud rate mismatch: " + PILOT_SERIAL_BAUD_RATE_1);
			}
		} catch (Exception e) {
			Log.warning(e.getMessage());
			serial.close();
			Log.warning("Will try baud rate " + PILOT_SERIAL_BAUD_RATE_2);
			serial = new FSerial(PILOT_SERIAL_BAUD_RATE_2);

			if (!serialIoOK()) {
				serial.close();
				Log.warning("Fatal error with serial communication between cotroller and pilot: " + PILOT_SERIAL_BAUD_RATE_2);
			}
		}
	}

	public boolean carIsCharging() {
		EVSEStatus es = status();
		// PseudoPilot uses the same code for its charging state.
		if (es.status == EVSEStatus.CHARGING) {
			return true;
		}
		return false;
	}

	public EVSEStatus status() {
		sendCmd(EV_STATUS_CMD);
		String status = readResult();
		return EVSEStatus.build(status);
	}

	public void enable() {
		sendCmd(EV_ENABLE);
		readResult();
	}

	public void disable() {
		sendCmd(EV_DISABLE);
		setColor(PilotAPI.GREEN);
		// These display writes are not read one by one; the final flush drains all their replies
		// together.
		sendCmd("$FP 0 0" + lcd("Raldevio 3.7.7") + " ");
		sendCmd("$FP 0 1" + lcd("Disabled  "));
		flush();
	}

	public void sleep() {
		sendCmd(EV_SLEEP);
		setColor(PilotAPI.GREEN);
		sendCmd("$FP 0 0" + lcd("Raldevio 3.7.7"));
		sendCmd("$FP 0 1" + lcd("Sleeping  "));
		flush();
	}

	public void maxAmp(int maxAmp) {
		sendCmd("$SC " + maxAmp);
		readResult();
	}

	public long maxAmp() {
		sendCmd(EV_GET_AMP_SETTING);
		String result = readResult();
		return EVSEParser.parseOKNumber(result);
	}

	private String lcd(String text) {

		// Pads or cuts text to 14 characters and wraps it as space, text, bar. For example,
		// "Disabled  " (10 characters) gains 4 spaces, giving a 16-character field.
		if (text.length() > 14) {
			text = text.substring(0, 14);
		}

		String toLcd = text;
		while (toLcd.length() < 14) {
			toLcd += " ";
		}
		// add | sign
		return " " + toLcd + "|";
	}

	public void error(String errorMsg) {
		setColor(PilotAPI.RED);
		sendCmd("$FP 0 0" + lcd("Critical Error"));
		sendCmd("$FP 0 1" + lcd(errorMsg));
		flush();
	}

	public void setColor(int colorId) {
		sendCmd(EV_COLOR + colorId);
		readResult();
	}

	public void display(int line, String text) {
		// For any other line number nothing is sent, but readResult still consumes whatever is
		// buffered.
		if (line == 1) {
			sendCmd(EV_DISPLAY_1 + lcd(text));
		} else if (line == 2) {
			sendCmd(EV_DISPLAY_2 + lcd(text));
		}
		readResult();
	}

	public EVSETemperature temperature() {
		sendCmd(EV_GET_TEMPERATURE);
		return EVSETemperature.build(readResult());
	}

	public Long[] getCheckCounts() {
		sendCmd(EV_GET_CHECKS);
		String result = readResult();
		Log.debug("From Pilot checks Count:" + result);
		return EVSEParser.parseOKNumbers(result);
	}

	public boolean isGFCIFault() {

		if (!GfciErrorDetection) {
			return false;
		}

		boolean isGFCIFault = false;
		if (gfciFaultDetection.isLow()) {
			isGFCIFault = true;
		}
		return isGFCIFault;
	}

	public boolean serialIoOK() {
		System.out.println("sending version command to check SerialIO:" + EV_VERSION);
		sendCmd(EV_VERSION);
		String result = readResult();
		System.out.println("RESULT IS: " + result);
		// The link counts as working only if a reply exists and contains "ok" in any letter case.
		if ((result == null) || (result.toLowerCase().contains("ok") == false)) {
			return false;
		}
		return true;
	}

	public String getPilotVersion() {
		sendCmd(EV_VERSION);
		String result = readResult();
		Log.debug("From Version query:" + result);
		return EVSEParser.parseOKString(result);
	}

	public String isAlive() {
		sendCmd(EV_ISALIVE);
		String result = readResult();
		Log.info("From Alive query:" + result);
		return result;
	}

	public void setTemperatureThresholdTenthOfDegree(int tenOfCelc) {
		sendCmd("$SO " + tenOfCelc + " " + tenOfCelc);
		readResult();
	}

	// pilot reports watt seconds; converted to watt hours
	public long wattHoursInSession() {
		sendCmd("$GU");
		String result = readResult();
		long ws = EVSEParser.parseOKNumber(result);
		// Integer part of watt seconds divided by 3600. For example, 7199 Ws becomes 1 Wh.
		return (long) (ws / 3600.0);
	}

	public double[] ampersVoltDrawn() {
		sendCmd(EV_CURRENT_VOLT);
		String result = readResult();
		Long[] ampersMilliVolts = EVSEParser.parseOKNumbers(result);
		double[] av = { 0, 0 };
		// Values arrive in thousandths. A parse of [16000, 240000] gives 16.0 A and 240.0 V, while
		// a missing or non-positive value stays 0.
		if (ampersMilliVolts.length > 0) {
			if (ampersMilliVolts[0] > 0) {
				av[0] = (double) ampersMilliVolts[0] / 1000.;
			}
		}

		if (ampersMilliVolts.length > 1) {
			if (ampersMilliVolts[1] > 0) {
				av[1] = (double) ampersMilliVolts[1] / 1000.;
			}
		}
		return av;
	}

	public void delayAfterSend(int ms) {
		afterSendDelay = ms;
	}

	public void close() {
		// Only releases the port when keepOpen is false; closeIO closes it unconditionally.
		if (!keepOpen) {
			serial.close();
		}
	}

	public void closeIO() {
		serial.close();
	}

	public void open() {
		// already open and keep open is true. Do nothing.
		if (serial.isOpen() && keepOpen) {
			return;
		}
		serial.open();
	}

	private void sendCmd(String cmd) {
		open();
		// The pilot expects carriage-return-terminated commands, so one is added unless already
		// present.
		if (!cmd.endsWith("\r")) {
			cmd += "\r";
		}
		Log.debug("To EV:" + cmd);
		serial.write(cmd);
		FSerial.delay(afterSendDelay);
	}

	private String readResult() {
		String result = serial.readAll();
		Log.debug("From EV:" + result);
		return result;
	}

	public void flush() {
		// read whatever may be in the buffer
		readResult();
		FSerial.delay(10);
		readResult();
	}

	public void resetEVSE() {
		// reset Pilot
		Log.debug("Starting to reset EVSE Pilot Firmware");
		sendCmd(EV_RESET);
		readResult();

		// wait for the pilot to finish resetting
		FSerial.delay(10000);
		Log.debug("Done resetting EVSE Pilot Firmware");

		// just in case printed results while Reseting
		readResult();
	}

	public void setDefault(boolean useEvseGFCI) {

		enable();
		// enable() has already read its reply; this extra read drains any further output before
		// the next command.
		readResult();

		// set level two charging
		sendCmd(EV_LEVEL_TWO);
		readResult();

		// set colored display
		sendCmd(EV_SET_COLOR_DISPLAY);
		readResult();

		// disable stuck relay detection
		sendCmd(EV_DISABLE_STUCK_RELAY_CHECK);
		readResult();

		if (useEvseGFCI) {
			sendCmd(EV_ENABLE_GFI_SELF_TEST);
		} else {
			sendCmd(EV_DISABLE_GFI_SELF_TEST);
		}

		readResult();

		// Adding 100 tenths puts the threshold 10.0 °C above RALDEVIO_MAX_TEMP_CELC_TENTHS_DEGREE.
		setTemperatureThresholdTenthOfDegree(EVSETemperature.RALDEVIO_MAX_TEMP_CELC_TENTHS_DEGREE + 100);

		readResult();

	}

	public void keepOpen(boolean keepOpen) {
		this.keepOpen = keepOpen;
		// Closes right away, but any later sendCmd reopens the port, and it then stays open until
		// close() or this method.
		if (!keepOpen) {
			serial.close();
		}
	}

	public int getBaudRate() {
		return serial.getBaudRate();

	}

	public void delay(int ms) {
		FSerial.delay(ms);
	}

}
