/*
 * Runs the charger's control loop: the constructor reads configuration, writes a startup status
 * file, picks a real or pseudo pilot, initialises the pilot and then calls OneCycle repeatedly
 * until a Stop, Restart or authentication-mode command clears continueCharging. Each cycle flushes
 * the pilot, reads energy and current, checks GFCI and temperature, derives the EVSE status and
 * branches on it to start, track or end a charging session, authenticate an RFID scan, or just
 * log. Session state (start time, heartbeat, RFID id, error and test counters) lives in fields
 * shared by the private helpers, and restartPilot resets most of it. Events and meter lines go
 * through a lazily created OcppProvider, and a TakeShiftController is told when charging begins,
 * continues and stops.
 */
package com.raldevio.firmware;

import com.raldevio.commands.EVSEParser;
import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraJettyServer;
import com.raldevio.faranet.FaraWebApi;
import com.raldevio.firmware.icontrol.CurrentController;
import com.raldevio.firmware.icontrol.TakeShiftController;
import com.raldevio.firmware.ocpp.OcppProvider;
import com.raldevio.firmware.pilot.EVSEStatus;
import com.raldevio.firmware.pilot.EVSETemperature;
import com.raldevio.firmware.pilot.FileCommands;
import com.raldevio.firmware.pilot.Pilot;
import com.raldevio.firmware.pilot.PilotAPI;
import com.raldevio.firmware.pilot.PseudoPilot;
import com.raldevio.firmware.rfid.Authentication;
import com.raldevio.firmware.rfid.Customer;
import com.raldevio.firmware.rfid.FileRFID;
import com.raldevio.firmware.rfid.RfidAPI;

import java.util.Arrays;
import java.util.Locale;

/**
 * Main firmware class. Runs continiously checking status of the EVSE pilot and
 * then handling possible rfid events or other commands. log EVSE status.
 */

public class Firmware {

	/**
	 * Logged at init and written as the first line of the status file.
	 */
	public static final String VERSION = "3.7.7"; 
	
	/**
	 * Milliseconds, compared against System.currentTimeMillis() differences in OneCycle.
	 */
	public static final int MAX_PILOT_OFFLINE_BEFORE_RESTART = 1800000;
	/**
	 * Maximum number of pilot failure before requesting the pilot to reset
	 * and behave like it was power cycled.
	 */
	public static final int MAX_NUMBER_OF_ERROR_CYCLES_BEFORE_RESET = 100;
	/**
	 * Used with heartbeatCounter, which is compared before it is incremented, so after a reset to
	 * 0 the heartbeat fires on every 52nd cycle.
	 */
	public static final int CYCLES_BETWEEN_HEARTBEAT = 50;
	/**
	 * Deleted and rewritten on every start by createStatusInfo.
	 */
	public static final String CHARGER_STATUS_FILE = "/tmp/log/Status.txt";
	public static final String ERROR_FILE = "./charger/Errors.txt";
	public static final String LOG_FILE = "/tmp/log/Log.txt";
	public static final String EVENT_FILE = "./charger/Events.txt";
	/**
	 * The last line is read back by readLastChargingId when the pilot is found charging at
	 * startup.
	 */
	public static final String RFID_CHARGING_FILE = "/tmp/log/ChargingIds.txt";
	/**
	 * Each session start appends a millisecond timestamp; readLastChargingStartTime parses the
	 * last line after a restart.
	 */
	public static final String CHARGING_START_FILE = "./charger/ChargingStartTime.txt";
	public static final String RFID_REQUEST_CHARGING_FILE = "rfid.txt";
	/**
	 * Polled every cycle through fileCommands and deleted at startup, so commands left from a
	 * previous run are dropped.
	 */
	public static final String COMMAND_FILE = "/tmp/log/Command.txt";
	/**
	 * Minimum charging time for an sms, 20 seconds.
	 */
	public static final long MIN_CHARGING_TIME_FOR_SMS = 20000;
	/**
	 * Set by authenticate, restored from RFID_CHARGING_FILE on a restart during charging, and
	 * cleared after the OCPP stop transaction in completeCharging.
	 */
	private String currentID = null;
	private final RfidAPI rfid;
	private final FileCommands fileCommands;
	private final FileCommands refreshCommands;
	private PilotAPI pilot;
	/**
	 * Zero means no session is running; connectedTimeStr only reports a duration when it is above
	 * 1000.
	 */
	private long chargingStartTime = 0;
	private long chargingEndTime = 0;
	/**
	 * Either 0 or the System.currentTimeMillis() of the last cycle that saw charging, sleeping or
	 * a disabled controller; nonzero marks that a session has been active.
	 */
	private long chargingHeartbeat = 0;
	private boolean gfciFaultRegistered = false;
	private boolean continueCharging = true;
	private EVSETemperature temp = new EVSETemperature();
	private EVSEStatus status;
	private boolean tempGotToHigh = false;
	private boolean pilotNeedsRestart = false;
	private long wattHoursInSession = 0;
	private double[] ampsVoltsInSession = new double[] { 0.0, 0.0 };
	private int pilotErrorCount = 0;
	private Authentication authentication = null;
	/**
	 * Starting at 10 makes the next temperature() call read immediately instead of waiting for its
	 * every-third-call count.
	 */
	private int tempTestCount = 10;
	private boolean heartBeatToPilot = false;
	/**
	 * Starting above CYCLES_BETWEEN_HEARTBEAT makes the first cycle send a heartbeat.
	 */
	private int heartbeatCounter = 1000;
	public boolean chargerIsAlwaysOpen = true;
	public boolean evseGFCTest = false;
	/**
	 * Zero while the pilot is available; otherwise the time unavailability was first seen, used
	 * for the offline restart timeout.
	 */
	private long timeWhenPilotOfflineDetected = 0;
	private OcppProvider ocppProvider = null;
	private int connectorId = 1;
	private boolean useOCPP = true;
	/**
	 * These initialisers run before the constructor body; initFromConfig may replace
	 * maxIFromConfig with the MaxI config value.
	 */
	private int maxIFromConfig = FaraConfig.maxI();
	private CurrentController currentController = null;
	private boolean useCurrentController = false;
	private int totalInputCurrent = FaraConfig.totalInputI();

	/**
	 * Runs the whole firmware lifetime and only returns once the loop ends; a throwable escaping
	 * the loop logs, restarts pilot and charger and is rethrown, and the finally block records the
	 * stop in every case.
	 */
	public Firmware() throws Exception {
		try {

			// Must run before createStatusInfo, which reports the authentication, OCPP and GFCI
			// flags set here.
			initFromConfig();

			createStatusInfo();

			// This enables testing on a Raspberry
			// Pi without an EVSE pilot
			try {
				// Throwing here reuses the fallback below, so the PseudoPilot config flag and a
				// failing Pilot constructor both end with a PseudoPilot.
				if (FaraConfig.trueInConfig("PseudoPilot")) {
					throw new Exception("PseudoPilot in config");
				}
				this.pilot = new Pilot();
			} catch (Throwable ex) {
				this.pilot = new PseudoPilot();
				this.status = new EVSEStatus("Will use Pseudo testing pilot");
				EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(null,
						temp, null, wattHoursInSession, connectedTimeStr(),
						null);
				this.status.log(sl, true, false);
			}

			rfid = new FileRFID();
			this.fileCommands = new FileCommands(COMMAND_FILE);
			this.refreshCommands = new FileCommands(
					"/tmp/log/Refresh.txt");

			// Initializes GFCI Fault Recovery and the pilot
			try {
				init();
			} catch (Throwable th) {
				status = new EVSEStatus("Error in init: " + th.getMessage());
				logChargingStatus(true);
				// init creates the controller last; the loop needs it to recover the pilot
				if (currentController == null)
					currentController = new TakeShiftController(this, 
							totalInputCurrent, maxIFromConfig, 
							useCurrentController);
				// A failed init is recorded but does not stop the loop; OneCycle's error handling
				// is left to recover the pilot.
				EVSEStatus.addToStatusInfo("Firmware exception "
						+ th.getMessage() + "\n" + Arrays.toString(th.getStackTrace()));
				Log.error(th);
			}

			Log.info("Firmware is entering loop");
			while (this.continueCharging) {
				OneCycle();
			}
			this.status.flushFileCach();
			rfid.stop();
		} catch (Throwable th) {
			Log.info("Exception in loop: " + th.getMessage());
			EVSEStatus.addToStatusInfo("Firmware exception " + th.getMessage()
					+ "\n" + Arrays.toString(th.getStackTrace()));
			this.status = new EVSEStatus("Firmware error " + th.getMessage());
			this.status.flushFileCach();
			logChargingStatus(true);
			this.restartPilot();
			FaraUtil.restartCharger();
			throw th;
		} finally {
			this.status.flushFileCach();
			EVSEStatus.addToStatusInfo("Firmware stopped running at "
					+ FaraDates.getDateTimeNow());
			this.status = EVSEStatus.raldevioFirmwareStopped();
			logChargingStatus(true);
			this.status.flushFileCach();
			Log.info("Raldevio Firmware has stopped running gracefully");
		}
	};

	/**
	 * This method should be called one a reset happens.
	 */
	public void init() {
		this.chargingHeartbeat = 0;
		this.pilotErrorCount = 0;
		this.tempTestCount = 10;
		// makes sure it tries to heartBeat on restart
		this.heartbeatCounter = 1000;
		this.pilotNeedsRestart = false;

		Log.info("Initializing Raldevio firmware " + VERSION);

		if (this.heartBeatToPilot) {
			pilot.isAlive();
		}

		initPilot();

		EVSEStatus.addToStatusInfo("Raldevio baud rate to pilot: "
				+ pilot.getBaudRate());

		// Make sure there is no leftover data in buffer.
		this.pilot.flush();

		Log.info("Raldevio Firmware Ready. Version: " + VERSION);
		
	}

	/**
	 * Creates the provider on first use; the field is assigned before logChargingStatus(true)
	 * runs, so that call's own ocppProvider() lookup returns the new instance instead of
	 * recursing.
	 */
	private OcppProvider ocppProvider() {
		if (this.ocppProvider == null) {
			this.ocppProvider = new OcppProvider();
			if (!this.useOCPP) {
				this.ocppProvider.setEnabled(false);
			}
			 logChargingStatus(true);
		}		
		
		return this.ocppProvider;
	}	
	
	/**
	 * Steps are ordered: restart requests are handled first and end the cycle, measurements are
	 * read before status() so the logged values are current, and the status branches are
	 * exclusive, with a disabled current controller taking priority over all session handling.
	 */
	public void OneCycle() {
		try {
			/**
			 * The pilot output is flushed every cycle, so there is no
			 * backlog of data in the receive buffer.
			 */
			this.pilot.flush();

			if (this.pilotNeedsRestart || this.status.status == EVSEStatus.PILOT_NEEDS_RESTART) {
				restartPilot();
				return;
			}

			// Post-increment compares the old value, so a counter reset to 0 fires again when it
			// reaches 51.
			if (heartBeatToPilot && this.heartbeatCounter++ > CYCLES_BETWEEN_HEARTBEAT) {
				this.heartbeatCounter = 0;
				this.pilot.isAlive();
			}

			ocppProvider().heartbeat();
			
			// Wait 200 msec for data from EVSE
			delay(200);
			this.wattHoursInSession = this.pilot.wattHoursInSession();
			delay(200);
			this.ampsVoltsInSession = this.pilot.ampersVoltDrawn();

			// This code deals with GFCI trips.
			gfcDetection();
			status();

			if (this.status.isPilotError()) {
				this.pilotErrorCount++;
				if (this.pilotErrorCount == 1) {
					setColor(PilotAPI.RED);
				}
				// Back-off grows one second per consecutive error and caps at five: count 3 waits
				// 3000 ms, count 7 waits 5000 ms.
				int delay = 1000 * Math.min(this.pilotErrorCount, 5);
				delay(delay);
			} else if (this.pilotErrorCount > 0) {
				if (this.status.status == EVSEStatus.CHARGING) {
					setColor(PilotAPI.BLUE);
				} else {
					setColor(PilotAPI.GREEN);
				}
				this.pilotErrorCount = 0;
			}

			// If there has been many pilot errors, the pilot will be restarted.
			if (this.pilotErrorCount >= MAX_NUMBER_OF_ERROR_CYCLES_BEFORE_RESET) {
				this.pilotNeedsRestart = true;
			}

			// Only the first unavailable cycle records the time and logs an event; later ones keep
			// the original timestamp.
			if (this.status.isUnavailale() && this.timeWhenPilotOfflineDetected < 1) {
				this.timeWhenPilotOfflineDetected = System
						.currentTimeMillis();
				 logChargingStatus(true);
			} else if (!this.status.isUnavailale()) {
				this.timeWhenPilotOfflineDetected = 0;
			}
			
			// After 1,800,000 ms (30 minutes) of continuous unavailability the pilot is restarted.
			// The detection time is cleared when the pilot is back and by restartPilot.
			if (this.status.isUnavailale() && 
					this.timeWhenPilotOfflineDetected + MAX_PILOT_OFFLINE_BEFORE_RESTART < System.currentTimeMillis())
			{
				this.pilotNeedsRestart = true;
				delay(300);
			}

			if (this.pilotNeedsRestart) {
				restartPilot();
				return;
			}

			// A separate pilot status read: a sleeping pilot is treated as still charging for the
			// controller and is woken unless the controller has disabled charging.
			if (pilot.status().status == EVSEStatus.SLEEPING) {
				this.chargingHeartbeat = System.currentTimeMillis();
				this.currentController.charging();
				if (!this.currentController.disabled()) {
					pilot.enable();
				}
			}
			
			// While the controller is disabled the heartbeat is refreshed and the pilot kept
			// asleep, so none of the session branches below run.
			if (this.currentController.disabled()) {
				this.chargingHeartbeat = System.currentTimeMillis();
				pilot.sleep();	
			}
			else if (this.status.disabled()) {
				setColor(PilotAPI.GREEN);
				/**
				 * Check for rfid entry to log.
				 */
				checkForRFIDScan();
			} else if (this.status.isUnconnected()) {

				// A charging session that was started ends when the car is
				// unconnected.
				if (this.chargingStartTime > 0) {
					// Logs the event before completeCharging overwrites the status and clears
					// currentID, which the SMS also needs.
					logChargingStatus(true);
					sendChargerWasUnconnectedSMS();
					completeCharging();
				} else {
					logChargingStatus(false);
				}

				this.chargingStartTime = 0;
				this.chargingEndTime = 0;
				this.chargingHeartbeat = 0;

			} else if (this.status.isCharging()) {

				// Both values must be zero for a new session; a heartbeat set by the sleeping
				// check above makes the cycle take the continuing-charge branch instead.
				if (this.chargingHeartbeat < 1 && this.chargingStartTime < 1) {
					// The id is stored before the transaction starts so a restart mid-session can
					// recover it from this file.
					FaraFiles.appendToFile(
							RFID_CHARGING_FILE, this.currentID);	
					currentController.beginCharging();
					ocppProvider().startTransaction(this.currentID,
							connectorId);					
					this.status = EVSEStatus.authenticated_yes();
					this.chargingStartTime = System.currentTimeMillis();
					storeChargingStartTime();
					logChargingStatus(true);
					status = EVSEStatus.chargingStarted();
					logChargingStatus(true);
				} else {
					currentController.charging();
					logChargingStatus(false);
				}

				this.chargingHeartbeat = System.currentTimeMillis();

			} else if (this.status.isConnected()) {

				/**
				 * Detect and log when the charging has ended while the car is
				 * still connected.
				 */
				if (this.chargingHeartbeat > 20000) {
					// The connected status is saved so the fully-charged status is only used for
					// the log line and SMS, then restored.
					EVSEStatus connectStatus = this.status;
					this.status = EVSEStatus
							.fullyCharged();
					this.chargingEndTime = System.currentTimeMillis();
					logChargingStatus(true);
					sendChargingCompletedSMS();
					
					this.chargingHeartbeat = 0;
					this.status = connectStatus;
					this.currentController.stopCharging();
				} else {
					// Log what ever the current status is.
					logChargingStatus(false);
				}

			} else {

				// Any other status is logged without an event, and rfid.received() is called with
				// its result ignored.
				String rfidToLog = this.chargerIsAlwaysOpen ? "Open" : this.currentID;
				EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(iMaxFromPilot(),
						temp, rfidToLog, wattHoursInSession, this.connectedTimeStr(),
						null);
				this.status.log(sl, false, false);
				rfid.received();
			}

			executeCommandFromFile();
			checkForLogRefresh();
		} catch (Throwable ex) {
			// Any failure in a cycle logs the message as the status, restarts pilot and charger,
			// and lets the loop continue with the next cycle.
			ex.printStackTrace();
			this.status = new EVSEStatus(ex.getMessage());
			logChargingStatus(true);

			Log.info("Error recovery: " + ex.getMessage());
			restartPilot();
			FaraUtil.restartCharger();
			this.status.flushFileCach();
		}

	}
	
	
    
    /**
     * Sets the max current on the pilot, limited to 0-32.
     * @param maxi 
     */
    public void  setMaxIOnPilot(int maxi) {
        if (maxi > 32) {
            maxi = 32;
        }
        this.pilot.maxAmp( Math.max(0, maxi));
    }  
    
    public int getiNow() {
       // Adds 1 before truncating, so 15.6 A reports 16 and 0.0 A reports 1.
       return (int)(iNow() + 1);
    }
    
    public int getIMax() {
        return (int)iMaxFromPilot();
     }    

	/**
	 * Reacts only to a line containing FlushFileCache; other lines read from the refresh file are
	 * ignored.
	 */
	private void checkForLogRefresh() {
		// Check for refresh request.
		String commandLine = this.refreshCommands.received();

		// Handle the command.
		if (commandLine != null && commandLine.indexOf("FlushFileCache") >= 0) {
			this.status.flushFileCach();
			FaraFiles.deleteFileLargerThan("/tmp/log/Refresh.txt", 125);
			return;
		}
	}

	/**
	 * Checks for commands found in file "Command.txt"
	 * 
	 */
	private void executeCommandFromFile() {
		// Checks are substring matches in a fixed order and only the first match runs, so
		// StopTransaction is tested before the shorter Stop.
		String commandLine = this.fileCommands.received();

		// Lines shorter than three characters, or no line at all, do nothing.
		if (commandLine == null || commandLine.length() < 3) {
			return;
		}

		// If received a number after SetAmp it is interpreted as the max
		// current
		// the charger can accept.
		// Lowest amount is 5 Amps.
		if (commandLine.indexOf("SetAmp") >= 0) {
			long number = EVSEParser.parseCommandNumber(commandLine, "SetAmp");
			// setMaxI silently ignores values outside 5 to 32, so SetAmp 40 leaves the current
			// unchanged.
			this.setMaxI((int)number);
			this.status.flushFileCach();	
			FaraFiles.deleteFileLargerThan(COMMAND_FILE, 256);
			return;
		} else if (commandLine.indexOf("Disable") >= 0) {
			if (this.status.isCharging()) {
				completeCharging();
			}
			disablePilot(true);
			this.status.flushFileCach();
			FaraFiles.deleteFileLargerThan(COMMAND_FILE, 256);
			return;
		} else if (commandLine.indexOf("StopTransaction") >= 0) {
			if (this.status.isCharging()) {
				completeCharging();
			}
			this.status.flushFileCach();
			FaraFiles.deleteFileLargerThan(COMMAND_FILE, 256);
			return;
		} else if (commandLine.indexOf("Enable") >= 0) {
			pilot.enable();
			this.status.flushFileCach();
			FaraFiles.deleteFileLargerThan(COMMAND_FILE, 256);
			return;
		} else if (commandLine.indexOf("Restart") >= 0) {
			this.status = EVSEStatus.restartRequested();
			this.pilotErrorCount = 0;
			EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(iMaxFromPilot(),
					temp, null, wattHoursInSession, this.connectedTimeStr(),
					null);
			this.status.log(sl, false, true);
			FaraUtil.restartCharger();
			// Ending the loop lets the constructor's finally block log the stop after the charger
			// restart has been requested.
			this.continueCharging = false;
			this.status.flushFileCach();
			FaraFiles.deleteFileLargerThan(COMMAND_FILE, 256);
			return;
		} else if (commandLine.indexOf("Stop") >= 0) {
			this.status.flushFileCach();
			this.continueCharging = false;
			return;
		} else if (commandLine.indexOf("PilotReboot") >= 0) {
			this.status.flushFileCach();
			
			Log.info("From command file: needs restart:");
			this.status = EVSEStatus.pilotNeedsRestart();
			EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(iMaxFromPilot(),
					temp, null, wattHoursInSession, this.connectedTimeStr(),
					null);
			this.status.log(sl, false, true);	
			this.status.flushFileCach();	
			
			restartPilot();
			return;
		} else if (commandLine.indexOf("NoAuthentication") >= 0 ||
				commandLine.indexOf("RFIDAuthentication") >= 0) {
			// A line containing NoAuthentication opens the charger; RFIDAuthentication alone
			// requires scans. The setting is stored, and the loop ends so the new mode applies
			// after the restart.
			this.chargerIsAlwaysOpen = (commandLine.indexOf("NoAuthentication") >= 0);
			FaraConfig.setConfigValue("Authentication", !this.chargerIsAlwaysOpen);
			this.status = EVSEStatus.restartRequested();
			EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(iMaxFromPilot(),
					temp, null, wattHoursInSession, this.connectedTimeStr(),
					null);
			this.status.log(sl, false, true);
			this.continueCharging = false;
			FaraUtil.restartCharger();
			return;
		}		
	}

	

	/**
	 * Check for received RFID scans and enable the pilot for a valid id.
	 */
	private void checkForRFIDScan() {
		// The half-second wait runs every cycle in the disabled state, whether or not an id was
		// read.
		String id = this.rfid.received();

		delay(500);
		if (authenticate(id)) {
			delay(100);
			this.pilot.enable();
		}
	}

	private void storeChargingStartTime() {
		FaraFiles.appendToFile(CHARGING_START_FILE, "" + 
				this.chargingStartTime);
	}

	/**
	 * Tries to recover from a GFCI Trip upon a re-start or similar. If the
	 * pilot is charging at startup, reads the charging start time from
	 * ChargingStartTime.txt
	 * 
	 * Enter EVSE in a known state by sending it the default current.
	 */
	private void initPilot() {
		delay(500);

		this.status = EVSEStatus.initializing();
		logChargingStatus(true);
		String evseInfo = "Raldevio could not contact EVSE pilot.";
		delay(200);
		String evseVersion = this.pilot.getPilotVersion();
		// Version strings of three characters or fewer keep the could-not-contact message.
		if (evseVersion != null && evseVersion.length() > 3) {
			evseInfo = "EVSE Firmware " + evseVersion + " initialized";
		}
		
		
		setColor(PilotAPI.GREEN);
		Log.info(evseInfo);
		EVSEStatus.addToStatusInfo(evseInfo);

		boolean restartAfterGFCIFailure = false;

		status();// Important: this is the first status check after attemping
					// to reinitialize the pilot.

		if (!this.evseGFCTest) {
			if (this.status.status == EVSEStatus.GFCI_FAULT
					|| this.status.status == EVSEStatus.GFCI_SELF_TEST_FAILURE) {

				temperature();
				// A GFCI fault at startup sets pilotNeedsRestart near the end, so the first cycle
				// restarts the pilot.
				restartAfterGFCIFailure = true;
				EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(
						iMaxFromPilot(), temp, null, null, null, null);
				setColor(PilotAPI.RED);
				this.status.log(sl, true, true);
				delay(500);
			}
		}

		EVSEStatus.addToStatusInfo("Charging status on restart: "
				+ this.status.statusStr());

		status();// Check status again
		if (this.status.isCharging()) {
			this.chargingStartTime = readLastChargingStartTime();

			this.chargingHeartbeat = 0;
			this.currentID = readLastChargingId();
			temperature();
			logChargingStatus(true);
			EVSEStatus.addToStatusInfo("Firmware restarted: "
					+ FaraDates.getDateTimeNow());
			EVSEStatus.addToStatusInfo("Restart temperature: "
					+ this.temp.currentTempStr());
			EVSEStatus.addToStatusInfo("RFID connected: " + this.currentID);
		} else {
			this.chargingStartTime = 0;
			this.chargingHeartbeat = 0;
			this.currentID = null;

			this.pilot.setDefault(this.evseGFCTest);
			this.pilot.flush();
			temperature();
			EVSEStatus.addToStatusInfo("Temperature: "
					+ temp.currentTempStr());
			delay(500);
			// With an open charger this enables the pilot; with authentication it sleeps and
			// disables it until a valid scan.
			disablePilot(false);
			this.pilot.flush();
		}

		delay(100);

		setMaxI( this.maxIFromConfig);

		if (restartAfterGFCIFailure) {
			this.pilotNeedsRestart = true;
		}

		currentController = new TakeShiftController(this, 
				totalInputCurrent, maxIFromConfig, 
				useCurrentController);
	}

	/**
	 * Sets this.status in priority order: a registered GFCI fault, then overheating, then
	 * cool-down, otherwise the pilot's own status; a previous over-heated or cool-down status, or
	 * one matching pilotNeedsRestart() by reference, restarts the pilot instead of reading it.
	 */
	private void status() {
		// Get temperature and check if it has gotten to high
		temperature();
		EVSEStatus prevStatus = this.status;

		if (this.gfciFaultRegistered) {
			this.status = EVSEStatus.gfciRaldevioFault();
			setColor(PilotAPI.RED);
			return;
		} else if (temp != null && (temp.tempToHigh())) {

			pilot.error("Overheated");

			if (this.status.isCharging()) {

				completeCharging(false);
				logChargingStatus(true);
			}

			this.status = EVSEStatus.overHeated();
			// Only the first overheated cycle logs an event; tempGotToHigh suppresses repeats
			// until the temperature is normal.
			if (!this.tempGotToHigh) {
				logChargingStatus(true);
			}
			this.tempGotToHigh = true;
			// Forces the following temperature() call to read now rather than wait for the
			// three-call count.
			this.tempTestCount = 10;
			temperature();
		} else if (temp != null && temp.overCoolDownThreshold()
				&& this.tempGotToHigh) {

			this.status = EVSEStatus.coolDown();
			pilot.error("Cooldown");
			logChargingStatus(true);
			// Test temperature again
			temperature();

		} else {
			this.tempGotToHigh = false;

			if (prevStatus != null
					&& (
							prevStatus == EVSEStatus.pilotNeedsRestart() ||
							prevStatus.status == EVSEStatus.OVER_HEATED || 
							prevStatus.status == EVSEStatus.COOL_DOWN)) {
				restartPilot();
				return;
			}

			this.status = this.pilot.status();

			//Retry if status is not read
			int trial = 0;
			// A negative status means no valid reply; it is read up to ten more times, 300 ms
			// apart, about 3 s at most.
			while (this.status.status < 0 && trial++ < 10) {
				delay(300);
				this.status = this.pilot.status();
			}
		}

		// Restart pilot when it is complaining and it has not been resolved
		// earlier.
		if (this.status.status == EVSEStatus.PILOT_NEEDS_RESTART) {
			this.pilotNeedsRestart = true;
			restartPilot();
			return;
		}

		return;
	}

	/**
	 * Returns last charging start time
	 * 
	 * @return
	 */
	private long readLastChargingStartTime() {
		// Defaults to now, which is also returned on a missing line, a line of five characters or
		// fewer, or a parse failure.
		long result = System.currentTimeMillis();

		try {
			String line = FaraFiles.getLastLineInFile(CHARGING_START_FILE);

			if (line != null && line.length() > 5) {
				result = Long.parseLong(line);
			}
		} catch (Exception e) {
			result = System.currentTimeMillis();
		}

		return result;
	}

	/**
	 * Returns last RFID for charging
	 * 
	 * @return
	 */
	private String readLastChargingId() {
		String rfid = null;

		try {
			String line = FaraFiles.getLastLineInFile(RFID_CHARGING_FILE);
			// Lines of two characters or fewer give null, as does a read error.
			if (line != null && line.length() > 2) {
				rfid = line.trim();
			}
		} catch (Exception e) {
			rfid = null;
		}

		return rfid;
	}

	/**
	 * Tests temperature every third call.
	 */
	private void temperature() {
		
		try {
			// After a reset to 0, calls one and two return early and the third reads, so readings
			// happen on every third call.
			if (++this.tempTestCount < 3) {
				return;
			}
	
			this.tempTestCount = 0;
	
			EVSETemperature prevTemp = this.temp;
	
			EVSETemperature newTemp = pilot.temperature();
	
			// Retry while the reading is invalid.
			int trial = 0;
			// Up to three retries, each taking a fresh new reading and a fresh comparison reading;
			// if all stay invalid the previous temp is kept.
			while (newTemp.invalidResult(prevTemp) && trial++ < 3) {
				delay(100);
				newTemp = pilot.temperature();
				delay(300);
				prevTemp = this.pilot.temperature();
			}
	
			if (!newTemp.invalidResult(prevTemp)) {
				this.temp = newTemp;
			}
	
			delay(300);
		}
		catch (Throwable t) {
			Log.error(t);
		}
	}
	/**
	 * Sets max current
	 * 
	 * @param i Is 5-32
	 */
	private void setMaxI(int i) {		
		// Values outside 5 to 32 are ignored without a log, unlike setMaxIOnPilot which clamps
		// them.
		if (i < 5){
			return;
		}
		if (i > 32){
			return;
		}
		
		this.pilot.maxAmp(i);
		delay(100);

		// Stored so the value is the one applied at the next start through initPilot.
		FaraConfig.storeMaxIToConfig(i);	
		this.status = EVSEStatus.setIMax();
		EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(iMaxFromPilot(),
				temp, null, null, null, null);
		this.status.log(sl, false, true);
	}

	private void completeCharging() {
		completeCharging(true);
	}

	/**
	 * Stops any charging going on.
	 */
	private void completeCharging(boolean showLog) {
		this.status = EVSEStatus.completed();
		String logLine = "Completed";
		if (showLog) {
			String rfIdToLog = chargerIsAlwaysOpen ? "Open" : this.currentID;
			EVSEStatus.StatusLog sl = new EVSEStatus.StatusLog(
					iMaxFromPilot(), temp, rfIdToLog, wattHoursInSession,
					this.connectedTimeStr(), null);
			logLine = this.status.log(sl, false, true);
		}

		currentController.stopCharging();

		delay(200);


		disablePilot(false);

		// Runs before currentID is cleared because the stop transaction is sent for that id.
		ocppProvider().stopTransaction(this.currentID, this.wattHoursInSession, logLine);
		this.currentID = null;
	}

	/**
	 * Resets the charging times and enables the pilot if the charger is open,
	 * otherwise disables it.
	 */
	private void disablePilot(boolean forceDisable) {
		this.chargingHeartbeat = 0;
		this.chargingStartTime = 0;

		// An open charger is re-enabled for the next car unless forceDisable is set; otherwise the
		// pilot is put to sleep and then disabled 500 ms later.
		if (this.chargerIsAlwaysOpen && !forceDisable) {
			this.pilot.enable();
		} else {
			this.pilot.sleep();
			delay(500);
			this.pilot.disable();

		}
		setColor(PilotAPI.GREEN);
	}

	/**
	 * Ids that are null or two characters or fewer are treated as no scan and return false without
	 * changing currentID; any throwable also returns false.
	 */
	private boolean authenticate(String id) {
		boolean isValidId = false;
		try {
			if (id != null && id.length() > 2) {
				this.currentID = id.trim();

				this.status = EVSEStatus.authenticating();
				logChargingStatus(true);

				setColor(PilotAPI.PURPLE);
				pilot.display(1, "Authenticating");
				pilot.display(2, id);

				// Uses ocppProvider(), which creates the provider if needed, so authentication
				// works before any OCPP traffic.
				isValidId = this.authentication.hasAccess(this.ocppProvider(), id);
				delay(100);

				if (isValidId) {
					delay(100);
					this.status = EVSEStatus
							.authenticated_yes();
					logChargingStatus(true);
					Customer c = Authentication
							.getCustomer(this.currentID);
					if (c != null) {
						String msg = "Velkomin(n) í Hlöðuna";
						if (c.name != null && c.name.length() > 0) {
							msg += " " + c.name;
						}
						Customer.sendSMSToRFID(this.currentID, msg);
					}
				} else {
					this.status = EVSEStatus.authenticated_no();
					logChargingStatus(true);
					setColor(PilotAPI.GREEN);
					disablePilot(false);
				}
			} else {
				logChargingStatus(false);
			}
		} catch (Throwable ex) {
			Log.error("Problem in authentication", ex);
			isValidId = false;
		}
		return isValidId;
	}

	/**
	 * Adds info to the data sent to the OCPP service.
	 */
	private void logChargingStatus(boolean logEvent) {
		try {
			if (this.status == null) {
				return;
			}

			// With an open charger the literal Open is logged instead of the RFID id.
			String rfidToLog = this.chargerIsAlwaysOpen ? "Open" : this.currentID;
			String logLine = this.status.logChargingStatus(
					iMaxFromPilot(), temp, 
					iNow(),  wattHoursInSession, 
					rfidToLog, this.connectedTimeStr(), logEvent);
			

			if (logLine != null && logLine.length() > 1) {
				// Events are sent as a single meter value
				if (logEvent) {
					ocppProvider().meterValue(connectorId, logLine);
				}
				else {
					ocppProvider().meterValues(connectorId, logLine, false);					
				}
			}
		} catch (Exception ex) {
			Log.error(ex);
		}
	}

	/**
	 * GFCI detectection. Stops charging and disables the pilot when the pilot
	 * reports a GFCI fault, and completes the session when the fault clears.
	 */
	private void gfcDetection() {
		boolean gfciFault = this.pilot
				.isGFCIFault();

		// Runs upon the first fault event.
		if (gfciFault && !this.gfciFaultRegistered) {
			this.gfciFaultRegistered = true;

			this.status = EVSEStatus.gfciRaldevioFault();
			logChargingStatus(true);
			completeCharging(false);
			disablePilot(true);
			delay(50);
			// Set again because completeCharging and disablePilot replace the status during the
			// steps above.
			this.status = EVSEStatus.gfciRaldevioFault();
			pilot.error("GFCI Fault");

		} else if (!gfciFault && this.gfciFaultRegistered) {
			this.gfciFaultRegistered = false;
			completeCharging(false);
			delay(50);
			this.status = pilot.status();
		}
	}

	/**
	 * Clears restart flags, offline time, error count and overheat state, resets the EVSE, and
	 * waits about 6 s in total before returning.
	 */
	private void restartPilot() {
		this.pilotNeedsRestart = false;
		this.timeWhenPilotOfflineDetected = 0;
		this.pilotErrorCount = 0;
		// Makes the temperature() call below read at once after the reset.
		this.tempTestCount = 10;
		this.status = EVSEStatus.restarting();
		this.tempGotToHigh = false;
		logChargingStatus(true);


		this.pilot.resetEVSE();
		delay(3000);

		this.pilot.setDefault(this.evseGFCTest);
		temperature();

		disablePilot(false);

		this.status = this.pilot.status();
		logChargingStatus(true);



		delay(3000);
	}

	private String connectedTimeStr() {
		long now = System.currentTimeMillis();
		String result = "";

		// Empty unless a session start above 1000 ms lies in the past, so a cleared start time of
		// 0 gives an empty string.
		if (now > this.chargingStartTime && this.chargingStartTime > 1000) {
			result = FaraDates.durationStr(this.chargingStartTime, now);
		}

		return result;
	}

	private String chargingTimeStr() {
		String result = "";

		// A recorded end time after the start gives the charging duration; otherwise the time
		// since the start is used.
		if (this.chargingEndTime > this.chargingStartTime
				&& this.chargingStartTime > 1000) {
			result = FaraDates.durationStr(this.chargingStartTime,
					this.chargingEndTime);
		} else {
			result = connectedTimeStr();
		}

		return result;
	}

	private void delay(int ms) {
		this.pilot.delay(ms);
	}

	private long iMaxFromPilot() {
		return this.pilot.maxAmp();
	}

	private double iNow() {
		return this.ampsVoltsInSession[0];
	}

	private void setColor(int colorId) {
		// A pilot error in the current status forces red whatever colour is asked; status must
		// already be set.
		if (status.isPilotError()) {
			this.pilot.setColor(PilotAPI.RED);
		} else {
			this.pilot.setColor(colorId);
		}
	}

	private void createStatusInfo() {
		String fileName = CHARGER_STATUS_FILE;
		FaraFiles.deleteFile(fileName);
		FaraFiles.deleteFile(COMMAND_FILE);
		String startupTime = FaraDates.getDateTimeNow();
		String name = FaraJettyServer.hostName();
		String ipAddress = FaraWebApi.ipAddress();
		
		// An address containing .12 selects connector 2, any other address or a null one selects
		// connector 1.
		this.connectorId = ipAddress != null &&
				ipAddress.contains(".12") ? 2 : 1;		

		FaraFiles.appendToFile(fileName, "Raldevio version: " + VERSION);
		FaraFiles.appendToFile(fileName, "Host name: " + name);
		FaraFiles.appendToFile(fileName, "Local IP address: " + ipAddress);
		FaraFiles.appendToFile(fileName, "Connector ID: " + this.connectorId);

		FaraFiles.appendToFile(fileName,
				"User access file address: " + Customer.accessFileIP());
		FaraFiles.appendToFile(
				fileName,
				"Chargers on net: "
						+ FaraUtil.listToString(FaraWebApi
								.chargersIPInUse()));

		FaraFiles.appendToFile(
		              fileName,
		              "Startup time: " + startupTime);
		FaraFiles.appendToFile(
		              fileName,
		              "Use OCPP: " + FaraUtil.yesNo(this.useOCPP));		
		if (this.chargerIsAlwaysOpen) {
			FaraFiles.appendToFile(fileName, "Authentication is not required ");
		} else {
			FaraFiles.appendToFile(fileName, "Authentication required ");
			FaraFiles.appendToFile(
							fileName, "Number of free charges per ID: " + Authentication.NUMBER_OF_FREE_CHARGES);
			FaraFiles.appendToFile(
							fileName,
							"Number of users on file: "
									+ Authentication.accessMap.size());
		}

		FaraFiles.appendToFile(
				fileName,
				"EVSE pilot GFCI Check: "
						+ FaraUtil
								.yesNo(this.evseGFCTest));
		FaraFiles.appendToFile(
				fileName,
				"OCPP Endpoint: " + FaraConfig.valueFromConfig("EndPoint"));
		FaraFiles.appendToFile(
				fileName,
				"OCPP Service name: " + FaraConfig.valueFromConfig("ServiceName"));
		FaraFiles.appendToFile(
				fileName,
				"OCPP Port: " + FaraConfig.valueFromConfig("Port"));		
	}

	private void sendChargerWasUnconnectedSMS() {
		if (this.chargerIsAlwaysOpen) {
			return;
		}
		if (this.currentID == null) {
			return;
		}

		// Watt-hours become kilowatt-hours: 12345 Wh gives 12.345 before formatting.
		double kwh = this.wattHoursInSession / 1000.0;
		String kwMsg = EVSEStatus.MAX_TWO_DEC_FORMAT.format(kwh) + "kwh.";

		String message = "Takk fyrir ad hlada " + kwMsg
				+ " Hleðslutími:"
				+ chargingTimeStr() + ". Tími í staeði: "
				+ this.connectedTimeStr();
		Customer.sendSMSToRFID(this.currentID, message);
	}

	private void sendChargingCompletedSMS() {
		if (this.chargerIsAlwaysOpen) {
			return;
		}
		if (this.currentID == null) {
			return;
		}

		String message = "Bíllinn er fullhlaðinn";
		Customer.sendSMSToRFID(this.currentID, message);
	}
	
	/**
	 * Flags keep their field defaults unless the config sets them: the charger stays open unless
	 * Authentication is true, and OCPP stays on unless UseOCPP is explicitly false.
	 */
	private void initFromConfig() {
		if (FaraConfig.trueInConfig("Authentication")) {
			this.chargerIsAlwaysOpen = false;
		}
		
		if (FaraConfig.falseInConfig("UseOCPP")) {
			this.useOCPP = false;
		}
		
		this.heartBeatToPilot = false;
		if (FaraConfig.trueInConfig("PilotHeartbeat")) {
			this.heartBeatToPilot = true;
		}
		
		if (FaraConfig.trueInConfig("EvseGfci")) {
			this.evseGFCTest = true;
		}		

		Integer maxI = FaraConfig.IntegerInConfig("MaxI");
		if (maxI != null) {
			this.maxIFromConfig = maxI.intValue();
		}
		
		if (FaraConfig.trueInConfig("UseCurrentController")) {
			this.useCurrentController = true;
		}		
		
		this.authentication = new Authentication();

	}
	
	public static void main(String[] args) throws Exception {
		Log.info("Main is launching Firmware");
		Locale.setDefault(Locale.US);
  
       System.setProperty("java.net.preferIPv4Stack" , "true");
       new Firmware();
	   Log.info("Firmware main exit"); 	
	   // halt ends the JVM immediately without running shutdown hooks, once the constructor has
	   // returned.
	   Runtime.getRuntime().halt(0);
	}	

}
