/*
 * Wraps one numeric charger state code, read from a pilot chip reply by build or made by the named
 * factory methods, and turns it into log text. logChargingStatus decides which details (Imax,
 * temperature, RFID, energy, charge time, current) belong with the current state and whether it
 * counts as a fault. It packs those details into a StatusLog and hands it to log, which formats
 * the row with row and statusStr. log writes to a shared FileCache and to the error and event
 * files. Its throttle uses static timestamps shared by every instance, so the 20-second interval
 * applies across the whole process, not per object.
 */
package com.raldevio.firmware.pilot;

import com.raldevio.commands.EVSEParser;
import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.FileCache;
import com.raldevio.faraUtil.Log;

import java.text.DecimalFormat;

/**
 * Takes care of all status related command processed by the pilot chip
 *
 *         1 = EV not connected. 2 = EV connected. Not ready to charge. 3 = EV
 *         connected, ready to charge. 4 = EV connected, ready to charge, needs
 *         ventilation. 5 = Diode check failure, cable connected! 6 = GFCI
 *         fault. Ground issue. 7 = Bad ground. 8 = Stuck relay. Contacts
 *         stuck. 9 = GFCI Self test failure. 10= Pilot chip needs restart.
 *         255= Disabled. 254= Sleeping. 20 = Car said fully charged
 *
 *         100 = over temperature 101 = cool down 200 = waiting
 *         authentification 201 = authentification OK 202 = authentification
 *         denied. 203 = charging just completed
 */
public class EVSEStatus {

	// Postive are EV states
	public static final int PILOT_UNAVAILABLE = -1;
	public static final int DISABLED = 255;
	public static final int SLEEPING = 254;
	public static final int UNCONNECTED = 1; // EV not connected
	public static final int CONNECTED = 2; // connected, not ready to charge
	public static final int CHARGING = 3; // connected, ready to charge, has
											// started charge
	public static final int VENT_REQUIRED = 4; // connected, needs ventilation
	public static final int DIODE_CHECK_FAILURE = 5; // cable is connected!
	public static final int GFCI_FAULT = 6; // ground issue
	public static final int BAD_GROUND = 7;
	public static final int STUCK_RELEY = 8;
	public static final int GFCI_SELF_TEST_FAILURE = 9;
	public static final int PILOT_NEEDS_RESTART = 10;
	public static final int CAR_FULLY_CHARGED = 20;

	// Above are pilot states

	public static final int OVER_HEATED = 100;
	public static final int COOL_DOWN = 101;

	public static final int AUTHENTICATING = 200;
	public static final int AUTHENTICATED_YES = 201;
	public static final int AUTHENTICATED_NO = 202;
	public static final int CHARGING_COMPLETED = 203;
	
	public static final int I_MAX_CHANGED = 204; //imax variable changed
	public static final int RESTARTING = 205;
	public static final int INITIALIZING = 206;	
	public static final int CHARGING_DRAWING_MINIMUM = 207; // when car drops usage to below minimun
	public static final int CHARGING_DRAWING_OVER_LIMIT = 208; // Usage above desable max
	
	public static final int CHARGING_STARTED = 209;
	public static final int OCPP_BOOTUP = 210;
	
	
	public static final int GFCI_RALDEVIO_FAULT =300;
	public static final int GFCI_RALDEVIO_RECOVERED = 301;

	public static final int RALDEVIO_FIRMWARE_STOPPED = 400;
	public static final int CHARGER_RESTART_REQUEST = 401;
	public static final int CHARGER_LOST_CONNECTION = 402; // lost the connection to the pilot
	public static final int OCPP_BOOTUP_FAILURE = 403;

	/**
	 * Status used by the String constructor; statusStr returns errorMsg for it, and isPilotError
	 * treats this code and every larger one as an error.
	 */
	public static final int UNDEFINED_ERROR = 1000; 

	public static final String EVSE_STATE_CHANGE = "$ST state";
	/**
	 * Minimum gap in milliseconds (20 s) between two rows that log writes when the row is neither
	 * a fault nor an event.
	 */
	public static final long MIN_LOG_INTERVAL = 20*1000;
	public static final DecimalFormat ONE_DEC_FORMAT = new DecimalFormat("###0.0");
	public static final DecimalFormat NO_DEC_FORMAT = new DecimalFormat("###0");
	/**
	 * At least one and at most two decimals, e.g. 1.5 gives "1.5", 12.34 gives "12.34", 0.082
	 * gives "0.08".
	 */
	public static final DecimalFormat MAX_TWO_DEC_FORMAT = new DecimalFormat("###0.0#");
	
	/**
	 * Raw code from the pilot reply or a factory; build leaves it at -1 (PILOT_UNAVAILABLE) when
	 * the reply has no numbers.
	 */
	public final long status;
	/**
	 * Second number of the pilot reply, -1 when the reply lacks it and 0 from the factory methods;
	 * in this class only toString prints it.
	 */
	public final long seconds;
	/**
	 * Non-null only through the String constructor, which pairs it with UNDEFINED_ERROR.
	 */
	public final String errorMsg;
	
	/**
	 * Time of the last row written by log; static, so the throttle spans all instances.
	 */
	private static long lastLogTime = 0;
	/**
	 * Set only by flushFileCach; while it is -1 the check in log never passes, so log does not
	 * flush the cache by itself.
	 */
	private static long logCacheFlushTime = -1;
	/**
	 * Buffered rolling log; every written row is appended here, and it is flushed by flushFileCach
	 * or by log within four minutes after that call.
	 */
	private static FileCache logFileCache = new FileCache("/tmp/log/Log.txt", true, "Charging");
	
	public EVSEStatus(long stat) {
		this(stat, 0L);
	}
	
	public EVSEStatus(long stat, long sec) {
		status = stat;
		seconds= sec;
		errorMsg = null;
	}

	/**
	 * Carries free text that statusStr returns unchanged as the state part of a row.
	 */
	public EVSEStatus(String error) {
		errorMsg = error;
		status = UNDEFINED_ERROR;
		seconds= 0;
	}

	/**
	 * Uses the first two numbers of an OK reply as status and seconds; a missing number stays -1,
	 * so an empty parse yields PILOT_UNAVAILABLE, and a parse of [3, 120] yields CHARGING for 120
	 * s.
	 */
	public static final EVSEStatus build(String cmd) {
		Long numbers[] = EVSEParser.parseOKNumbers(cmd);

		long stat = -1;
		long sec = -1;
		
		if (numbers.length > 0)
			stat = numbers[0];
		if (numbers.length > 1)
			sec = numbers[1];

		return new EVSEStatus(stat, sec);
	}

	/**
	 * Each factory method below wraps one fixed code with seconds 0 and no errorMsg.
	 */
	public static final EVSEStatus overHeated() {
		return new EVSEStatus(OVER_HEATED);
	}

	public static final EVSEStatus authenticating() {
		return new EVSEStatus(AUTHENTICATING);
	}

	public static final EVSEStatus authenticated_yes() {
		return new EVSEStatus(AUTHENTICATED_YES);
	}

	public static final EVSEStatus authenticated_no() {
		return new EVSEStatus(AUTHENTICATED_NO);
	}
	
	public static final EVSEStatus fullyCharged() {
		return new EVSEStatus(CAR_FULLY_CHARGED);
	}
	
	public static final EVSEStatus completed() {
		return new EVSEStatus(CHARGING_COMPLETED);
	}
	
	public static final EVSEStatus chargingStarted() {
		return new EVSEStatus(CHARGING_STARTED);
	}
	
	public static final EVSEStatus raldevioFirmwareStopped() {
		return new EVSEStatus(RALDEVIO_FIRMWARE_STOPPED);
	}

	public static final EVSEStatus pilotLostConnection() {
		return new EVSEStatus(CHARGER_LOST_CONNECTION);
	}

	public static final EVSEStatus coolDown() {
		return new EVSEStatus(COOL_DOWN);
	}
	
	public static final EVSEStatus gfciRaldevioFault() {
		return new EVSEStatus(GFCI_RALDEVIO_FAULT);
	}

	public static final EVSEStatus gfciRaldevioRecovered() {
		return new EVSEStatus(GFCI_RALDEVIO_RECOVERED);
	}
	
	public static final EVSEStatus setIMax() {
		return new EVSEStatus(I_MAX_CHANGED);
	}
	public static final EVSEStatus ocppBootup() {
		return new EVSEStatus(OCPP_BOOTUP);
	}
	public static final EVSEStatus ocppBootupFailed() {
		return new EVSEStatus(OCPP_BOOTUP_FAILURE);
	}
	
	public static final EVSEStatus initializing() {
		return new EVSEStatus(INITIALIZING);
	}
	
	public static final EVSEStatus restarting() {
		return new EVSEStatus(RESTARTING);
	}
	public static final EVSEStatus restartRequested() {
		return new EVSEStatus(CHARGER_RESTART_REQUEST);
	}
	
	public static final EVSEStatus drawingMinimum() {
		return new EVSEStatus(CHARGING_DRAWING_MINIMUM);
	}
	
	public static final EVSEStatus drawingOverMaxI() {
		return new EVSEStatus(CHARGING_DRAWING_OVER_LIMIT);
	}
	
	public static final EVSEStatus pilotNeedsRestart() {
		return new EVSEStatus(PILOT_NEEDS_RESTART);
	}
		
	public boolean isCharging() {
		if (status == CHARGING)
			return true;
		else
			return false;
	}

	public boolean isOverHeatState() {
		if (status == OVER_HEATED )
			return true;
		else  
			return false;
	}
	
	public boolean isCoolDownState() {
		if (status == COOL_DOWN  )
			return true;
		else  
			return false;
	}

	public boolean isDisabled() {
		if (status == DISABLED )
			return true;
		else  
			return false;
	}
	
	public boolean isSleeping() {
		if (status == SLEEPING)
			return true;
		else  
			return false;
	}
	public boolean isConnected() {
		if (status == CONNECTED)
			return true;
		else  
			return false;
	}
	public boolean isUnconnected() {
		if (status == UNCONNECTED)
			return true;
		else  
			return false;
	}
	
	public boolean isUnavailale() {
		if (status == PILOT_UNAVAILABLE)
			return true;
		else  
			return false;
	}
	
	

	/**
	 * Builds the log entry for the current status and logs it.
	 * 
	 * @param chargeTimeStr
	 * @return the logged row, or an empty string on failure
	 */
	public String logChargingStatus(
	        Long maxIOnPilot	
	        ,EVSETemperature tmp
			,Double ampDrawn
			,Long wattHours
			,String rfid
			,String chargeTimeStr
			,boolean logEvent
	) {
		// Stays empty if building or logging throws, since the catch only records the error.
		String logLine = "";
		try {
			// A fault row skips the interval check in log and is also written to Errors.txt.
			boolean isFault=false;
			StatusLog sl = null;
			
			
			
			// Each branch picks which details go into the row; row drops a null field, except
			// temperature, which it always prints (as Unknown when null).
			if (status == UNCONNECTED || status == DISABLED) {
				sl = new StatusLog(maxIOnPilot, tmp, null,null,null,null);
			}
			else if (status == INITIALIZING) {
				// Temperature is left out here, so the row shows "Temp:Unknown".
				sl = new StatusLog(maxIOnPilot, null,null,null,null,null);
			}
			
			else if (status == PILOT_UNAVAILABLE) {
				// Imax is left out, because row skips a null maxIOnPilot.
				sl = new StatusLog(null, tmp,rfid,null,null,null);
			}
			else if (status == EVSEStatus.AUTHENTICATING) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,null,null,null);
			}
			else if (status == EVSEStatus.AUTHENTICATED_NO) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,null,null,null);
			}
			else if (status == EVSEStatus.AUTHENTICATED_YES) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,null,null,null);
			}
			else if (status == CHARGING ) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			else if (status == CHARGING_STARTED ) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			else if (status == CONNECTED ) {
				// Energy and charge time are kept but current is left out, so no "ampers:" part
				// appears.
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,null);
			}
			
			else if (status == CAR_FULLY_CHARGED ) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,null);
			}
			else if (status == I_MAX_CHANGED) {
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == OCPP_BOOTUP) {
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == OCPP_BOOTUP_FAILURE) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == GFCI_FAULT) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == GFCI_RALDEVIO_FAULT) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			else if (status == GFCI_RALDEVIO_RECOVERED) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}	
			else if (status == OVER_HEATED) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == DIODE_CHECK_FAILURE) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == BAD_GROUND) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == STUCK_RELEY) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == VENT_REQUIRED) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,null,null,null,null);
			}
			else if (status == PILOT_NEEDS_RESTART) {
				// Explicitly not a fault, so this row is throttled like any routine one unless
				// logEvent is set.
				isFault = false;
				sl = new StatusLog(maxIOnPilot, tmp,rfid,null,null,null);
			}
			else if (status == CHARGING_DRAWING_MINIMUM ) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}	
			else if (status == CHARGING_DRAWING_OVER_LIMIT ) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,rfid,null,null,null);
			}	
			
			else if (status == UNDEFINED_ERROR) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			else if (status == CHARGER_LOST_CONNECTION) {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn); 
			}
			
			else if (status == SLEEPING || status == COOL_DOWN || status == CHARGING_COMPLETED
					|| status == RESTARTING || status == CHARGER_RESTART_REQUEST) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			else if (status == EVSEStatus.RALDEVIO_FIRMWARE_STOPPED) {
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			else {
				isFault = true;
				sl = new StatusLog(maxIOnPilot, tmp,rfid,wattHours,chargeTimeStr,ampDrawn);
			}
			 
			// The final else makes sl non-null here, so log runs unless a constructor threw.
			if (sl != null)
				logLine = log(sl, isFault, logEvent);
			
		}catch (Throwable th) {
			Log.error(th);
		}

		// Runs on both the success and the failure path, after the catch.
		FaraUtil.delay(50);
		return logLine;
	}

	/**
	 * True for the pilot fault states and for any status outside 0..999.
	 */
	public boolean isPilotError() {
		// Negative codes include PILOT_UNAVAILABLE (-1); GFCI_RALDEVIO_FAULT, OVER_HEATED and
		// OCPP_BOOTUP_FAILURE are not counted here, even though logChargingStatus marks them as
		// faults.
		if (status == GFCI_FAULT 
		  || status == VENT_REQUIRED
		  || status == DIODE_CHECK_FAILURE
		  || status == BAD_GROUND
		  || status == STUCK_RELEY
		  || status ==GFCI_SELF_TEST_FAILURE
		  || status < 0 || status >= UNDEFINED_ERROR)
			return true;
		else
			return false;
	}

	@Override
	public String toString() {
		// seconds prints as -1 when the pilot reply had no second number, e.g. "Charging -1 sec".
		return statusStr() + " " + seconds + " sec";
	}

	public String statusStr() {
		switch ((int) status) {
		case PILOT_UNAVAILABLE:
			return "Pilot offline";
		case UNCONNECTED:
			return "Unconnected";
		case CONNECTED:
			return "Connected";
		case CHARGING:
			return "Charging";
		case VENT_REQUIRED:
			return "Vent required";
		case DIODE_CHECK_FAILURE:
			return "Diode failure";
		case GFCI_FAULT:
			return "RCD fault";
		case BAD_GROUND:
			return "No ground";
		case STUCK_RELEY:
			return "Stuck relay";
		case GFCI_SELF_TEST_FAILURE:
			return "GFCI Self test failure";

		case DISABLED:
			return "Disabled";
		case SLEEPING:
			return "Sleeping";

		case OVER_HEATED:
			return "Over heated";
		case COOL_DOWN:
			return "Cool Down";
		case AUTHENTICATING:
			return "Authenticating";
		case AUTHENTICATED_YES:
			return "Authentated yes";
		case AUTHENTICATED_NO:
				return "Authentated no";
		case CHARGING_COMPLETED:
			return "Completed";
		case INITIALIZING:
			return "Initializing";
		// Same text as CHARGING, just as GFCI_RALDEVIO_FAULT shares "RCD fault" with GFCI_FAULT,
		// so rows do not tell these apart.
		case CHARGING_STARTED:
			return "Charging";	
			
		case RESTARTING:
			return "Restarting pilot";
		case PILOT_NEEDS_RESTART:
			return "Pilot will restart";	

		case OCPP_BOOTUP:
			return "OCPP Bootup";
		case OCPP_BOOTUP_FAILURE:
			return "OCPP Bootup failed";
			
		case CAR_FULLY_CHARGED:
			return "Fully charged";
		case CHARGING_DRAWING_MINIMUM:
			return "Below Imin";
		case CHARGING_DRAWING_OVER_LIMIT:
			return "Over Imax";
			
		case GFCI_RALDEVIO_FAULT:
			return "RCD fault";
		case GFCI_RALDEVIO_RECOVERED:
			return "RCD recovered";
			
		case I_MAX_CHANGED:
			return "Imax changed";
		case RALDEVIO_FIRMWARE_STOPPED:
			return "Firmware stopped";
		case CHARGER_RESTART_REQUEST:
			return "Charger restart requested";
		case CHARGER_LOST_CONNECTION:
			return "Charger lost connection";
			
		case UNDEFINED_ERROR:
			// Null when code 1000 came from the long constructor or from build rather than the
			// String constructor.
			return this.errorMsg;

		default:
			// Unlisted codes print raw, e.g. 42 gives "42 Undefined".
			return status + " Undefined";
		}

	}
	
	/**
	 * Appends on every call with no throttle, separately from the cached Log.txt.
	 */
	public static void addToStatusInfo(String line) {
		String fileName = "/tmp/log/Status.txt";
		FaraFiles.appendToFile(fileName, line);
	}

	/**
	 * Negative input means unknown; e.g. 15.26 gives "15.3A", and -1 gives " unknown", whose
	 * leading space follows "ampers:".
	 */
	public String amperStr(double amp) {
		return amp >= 0 ? ONE_DEC_FORMAT.format(amp) + "A" : " unknown";
	}

	/**
	 * Log the pilot message if event or fault is true or interval is > MIN_LOG_INTERVAL
	 * @param statusLog
	 * @param fault
	 * @param event
	 * @return the formatted row, whether written or not
	 */
	public String log(StatusLog statusLog, boolean fault, boolean event) {
		// The row is formatted even when the throttle skips writing, so callers always get the
		// text back.
		String row = row(statusLog, fault);
		// Faults and events are always written; other rows are written only when more than 20 s
		// have passed since the last written row of any instance.
		if (fault || event || System.currentTimeMillis() > lastLogTime + MIN_LOG_INTERVAL) {
			logFileCache.appendLine(row);
			Log.info(row);
			if (fault) {				
				FaraFiles.appendToFile("./charger/Errors.txt", row);
				// Faults go to both files, so Events.txt holds every fault row as well as every
				// event row.
				FaraFiles.appendToFile("./charger/Events.txt", row);
			}
			else if (event)
				FaraFiles.appendToFile("./charger/Events.txt", row);
			
			// Flushes only within four minutes after the last flushFileCach call; outside that
			// window, rows wait in the cache until an explicit flush.
			if (logCacheFlushTime+ 4* 60*1000 > System.currentTimeMillis())
				logFileCache.flush();
			
			// Updated only after a write, so skipped rows do not push back the next routine write.
			lastLogTime = System.currentTimeMillis();
		}

		return row;
	}

	public boolean disabled() {
		if (status == DISABLED )
			return true;
		else
			return false;
	}

	/**
	 * Besides flushing, this opens the four-minute window during which log flushes after each
	 * written row.
	 */
	public void flushFileCach() {
		logCacheFlushTime = System.currentTimeMillis();
		logFileCache.flush();		
	}

	/**
	 * Builds "state, Imax:.., Temp:.., date, time" followed by the optional rfid, energy, charge
	 * time and "ampers:" parts; if anything throws, the exception message is returned as the row
	 * instead.
	 */
	public String row(StatusLog statusLog, boolean isFault) {
		try {
			String l = "";
			
			
			l = l + statusStr();

			if (statusLog.maxIOnPilot != null)
				l = l + ", Imax:" + ampStr(statusLog.maxIOnPilot);
			l = l + ", Temp:";			
			l= l + (statusLog.temp != null ? statusLog.temp.currentTempStr() : "Unknown");
			
			l = l + ", " + FaraDates.getDateNow();
			l = l + ", " + FaraDates.getTimeNow(false);
		    
			if (statusLog.rfid != null) 
		        l = l + ", " +  statusLog.rfid;

			// Below 1000 Wh it prints whole watt-hours, e.g. 820 gives "820wh"; from 1000 up it
			// prints kWh with up to two decimals, e.g. 12340 gives "12.34kwh" and 1500 gives
			// "1.5kwh".
			if (statusLog.wattHours != null) {
			    if (statusLog.wattHours < 1000)
			    	l = l + ", " + NO_DEC_FORMAT.format(statusLog.wattHours) + "wh";
			    else {
			    	double kwh = statusLog.wattHours.longValue() / 1000.0;
			    	l = l + ", " + MAX_TWO_DEC_FORMAT.format(kwh) + "kwh";
			    }
			}

			if (statusLog.chargeTimeStr != null) 
				l =  l + ", " + statusLog.chargeTimeStr;
			
			if (statusLog.ampersDrawn  != null) 
				l = l + ", ampers:" + amperStr(statusLog.ampersDrawn);
			
			
			l = l.trim();

			// Collapses separators left by empty pieces; an empty rfid turns "12:00, , 5kwh" into
			// "12:00, 5kwh", and an empty last piece leaves a trailing comma that trim and the
			// check below remove.
			l = l.replace(", ,", ",");
			l = l.replace(",,", ",");
			l = l.trim();
			if (l.endsWith(","))
				l = l.substring(0, l.length()-1);
			
			return l;
		} catch (Throwable t) {
			Log.error(t.getMessage(), t);
			return t.getMessage();
		}

	}

	/**
	 * Plain holder for the optional row details; row omits any null field except temp, which
	 * prints as Unknown.
	 */
	public static class StatusLog {
		Long maxIOnPilot;
		EVSETemperature temp;
		String rfid;
		Long wattHours;
		String chargeTimeStr;
		Double ampersDrawn;

		
		public StatusLog(Long maxIonPilot, EVSETemperature tmp, String rfid
				, Long watthours, String chargeTimeStr
				, Double ampDrawn
				) {
			this.maxIOnPilot =maxIonPilot;
			this.temp =tmp;
			this.rfid =rfid;
			this.wattHours =watthours;		
			this.chargeTimeStr = chargeTimeStr;
			this.ampersDrawn =ampDrawn;
		}
		
		
		/**
		 * All fields are null, so row shows only the state, "Temp:Unknown", the date and the time.
		 */
		public static StatusLog buildUnknown() {
			return new StatusLog(null,null,null,null,null,null);
		}
		
	}
	
	/**
	 * Whole amperes with no decimals; negative input means unknown.
	 */
	public static String ampStr(long amp) {
		return amp >= 0 ? amp + "A" : " unknown";
	}
	
	/**
	 * Maps PilotAPI color ids to names; an unmatched id gives "Unknown".
	 */
	public static String colorStr(int id) {
		switch (id) {
		case PilotAPI.RED: return "Red";
		case PilotAPI.GREEN: return "Green";
		case PilotAPI.LT_GREEN: return "Light Green";
		case PilotAPI.BLUE: return "Blue";
		case PilotAPI.PURPLE: return "Purple";
		case PilotAPI.CYAN: return "Cyan";
		case PilotAPI.LT_CYAN: return "Light Cyan";
		default : return "Unknown";
		}
	}
	
	
	
	
	
	/**
	 * Prints 82 Wh converted to kWh with MAX_TWO_DEC_FORMAT, giving "0.08kwh.".
	 */
	public static void main(String[] args) {
		long wh = 82;
		double kwh = wh/1000.0;
		String kwMsg= MAX_TWO_DEC_FORMAT.format(kwh)+ "kwh.";
		System.out.println(kwMsg);
	}
}
