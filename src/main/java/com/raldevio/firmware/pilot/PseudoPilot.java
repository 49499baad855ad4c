/*
 * Simulates the pilot board entirely in memory, so the rest of the program can run without
 * hardware. The constructor reads the GFCI and authentication settings, then starts a background
 * thread that advances a charging-state machine once per second. The states run UNCONNECTED →
 * CONNECTED → CHARGING → CONNECTED → UNCONNECTED. The API methods mostly log or return fixed
 * values, while enable, disable, sleep and error change currentState, which the thread also reads
 * and writes.
 */
package com.raldevio.firmware.pilot;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHtml;

import java.util.Random;

/**
 * Pseudo Pilot simulator code.
 */

public class PseudoPilot implements PilotAPI {

	// in milliseconds
	static final long CHARGE_SESSION_TIME = 4 * 60 * 1000;
	static final long MAX_CONNECTED_TIME = 2 * 60 * 1000;
	static final long MAX_UNCONNECT_TIME = 90 * 1000;
	static final long MAX_FINISH_BEFORE_UNCONNECT_TIME = 1 * 60 * 1000;

	int iMax = PilotAPI.DEFAULT_MAX_AMP;
	/**
	 * Volatile because it is written both by callers and by the simulator thread.
	 */
	volatile int currentState = EVSEStatus.UNCONNECTED;

	long chargeStartTime = 0;
	long connectedTime = 0;
	long unconnectedTime = 0;
	long disabledTime = 0;
	int iNow = 0;
	int whNow = 0;
	/**
	 * When true, an UNCONNECTED car starts charging on the next tick; when false, it waits
	 * MAX_UNCONNECT_TIME first.
	 */
	boolean needsAuthentication = FaraConfig.trueInConfig("Authentication");
	boolean GfciErrorDetection = true;

	public PseudoPilot() {

		if (FaraConfig.falseInConfig("GfciTest")) {
			GfciErrorDetection = false;
		}

		if (FaraConfig.trueInConfig("OldGfciPin")) {
			FaraFiles.appendToFile("/tmp/log/Status.txt", "Version 1 (old) RFID and GFCI Pin settings in use");
		} else {
			FaraFiles.appendToFile("/tmp/log/Status.txt", "Version 2 (Raldevio) RFID and GFCI Pin settings in use");
		}
		startPilotSimulator();

	}

	@Override
	public void close() throws Exception {
	}

	@Override
	public String getPilotVersion() {
		return "Pseudo test pilot with no functionality";
	}

	@Override
	public void open() {
		Log.info("Open Pseudo Serial");
	}

	@Override
	public void resetEVSE() {
		Log.info("Reset Pseudo pilot ...");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.info("Pseudo pilot restart completed.");

	}

	@Override
	public void closeIO() {
		Log.info("CloseIO in Pseudo pilot");

	}

	@Override
	public void setDefault(boolean useEvseGFCI) {

		Log.info("Set Default in pseudo pilot");
	}

	@Override
	public double[] ampersVoltDrawn() {
		// Three values: the simulated current, a fixed 220 V, and 0.
		return new double[] { iNow, 220, 0 };
	}

	@Override
	public void maxAmp(int maxAmp) {
		iMax = maxAmp;
	}

	@Override
	public long maxAmp() {
		return iMax;
	}

	@Override
	public void keepOpen(boolean keepOpen) {
	}

	@Override
	public void enable() {
		// Waking from SLEEPING resumes CHARGING with the earlier chargeStartTime, so the 4-minute
		// session is still counted from the original start.
		if (currentState == EVSEStatus.SLEEPING) {
			currentState = EVSEStatus.CHARGING;
		} else {
			currentState = EVSEStatus.UNCONNECTED;
		}
	}

	@Override
	public void disable() {
		currentState = EVSEStatus.DISABLED;
		// After a later enable() moves the state to UNCONNECTED, this flag makes the simulator
		// start a session on the next tick. DISABLED itself is never changed by the thread.
		needsAuthentication = true;
	}

	@Override
	public boolean isGFCIFault() {
		return false;
	}

	@Override
	public Long[] getCheckCounts() {
		// GND_DC IL_AC IL_DC
		return new Long[] { 0L, 0L, 0L };
	}

	@Override
	public void error(String errorMsg) {
		currentState = EVSEStatus.UNDEFINED_ERROR;
	}

	@Override
	public void sleep() {
		currentState = EVSEStatus.SLEEPING;
		// whNow keeps growing while SLEEPING, so resetting it here restarts the session energy
		// count.
		whNow = 0;
	}

	@Override
	public void setColor(int colorId) {
		Log.info("color set to  " + EVSEStatus.colorStr(colorId));
	}

	@Override
	public void display(int line, String text) {
		Log.info("display " + line + " " + text);
	}

	@Override
	public long wattHoursInSession() {
		return whNow;
	}

	@Override
	public EVSEStatus status() {
		return new EVSEStatus(currentState);
	}

	@Override
	public EVSETemperature temperature() {
		// The fixed seed 10 returns the same temperature on every call, between 15.0 and 24.9 °C in
		// tenths of a degree.
		long t1 = new Random(10).nextInt(100) + 150;

		return new EVSETemperature(t1, t1, t1, t1);
	}

	@Override
	public void flush() {

	}

	@Override
	public int getBaudRate() {
		return 0;
	}

	@Override
	public String isAlive() {
		return "YES ";
	}

	@Override
	public void setTemperatureThresholdTenthOfDegree(int tenOfCelc) {
	}

	@Override
	public void delayAfterSend(int ms) {

	}

	private void startPilotSimulator() {
		unconnectedTime = System.currentTimeMillis();
		if (needsAuthentication) {
			currentState = EVSEStatus.DISABLED;
		} else {
			currentState = EVSEStatus.UNCONNECTED;
		}
		new Thread() {
			public void run() {
				long finishTime = 0;
				while (true) {
					boolean startChargingNow = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					// Ends a session 4 minutes after chargeStartTime, and records finishTime so
					// the car unplugs one minute later.
					if ((currentState == EVSEStatus.CHARGING) && System.currentTimeMillis() > chargeStartTime + CHARGE_SESSION_TIME) {
						chargeStartTime = 0;
						currentState = EVSEStatus.CONNECTED;
						connectedTime = 0;
						finishTime = System.currentTimeMillis();
					} else if ((currentState == EVSEStatus.CHARGING) || (currentState == EVSEStatus.SLEEPING)) {
						// Each tick picks a current from 0 to iMax inclusive and adds 0 to 64 Wh.
						iNow = new Random().nextInt(iMax + 1);
						whNow += new Random().nextInt(65);// random addition to watt hours
					} else if ((currentState == EVSEStatus.CONNECTED)
							&& (System.currentTimeMillis() > finishTime + MAX_FINISH_BEFORE_UNCONNECT_TIME)) {
						currentState = EVSEStatus.UNCONNECTED;
					} else if ((currentState == EVSEStatus.UNCONNECTED) && needsAuthentication) {
						startChargingNow = true;
					} else if ((currentState == EVSEStatus.UNCONNECTED) && !needsAuthentication) {
						// Example: unconnectedTime set at t, so charging starts on the first tick
						// after t + 90 s.
						startChargingNow = (System.currentTimeMillis() > unconnectedTime + MAX_UNCONNECT_TIME);
					}

					if (startChargingNow) {
						whNow = 0;
						currentState = EVSEStatus.CONNECTED;
						unconnectedTime = System.currentTimeMillis();
						connectedTime = System.currentTimeMillis();

						// During this one-second pause the thread does not advance the state, so
						// another caller can change it first.
						FaraUtil.delay(1000);
						// A disable() or sleep() during the delay stands
						if (currentState == EVSEStatus.CONNECTED) {
							chargeStartTime = System.currentTimeMillis();
							currentState = EVSEStatus.CHARGING;
						}
					}

				}
			}
		}.start();

	}

	@Override
	public void delay(int ms) {
		// Waits at most 100 ms; delay(10000) sleeps only 100 ms.
		ms = Math.min(100, ms);
		FaraUtil.delay(ms);
	}

	/**
	 * Standalone entry point that sends one fixed SMS through the router helper.
	 */
	public static void main(String args[]) throws Exception {
		String phone = "5550100";
		String message  = "Hledslu lokid";
		FaraHtml.sendSMSUsingRouterLocalIP(phone, message);
	}
}
