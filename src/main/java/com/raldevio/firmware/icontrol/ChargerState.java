/*
 * Holds one charger's shared-current record: its current limits, its mode string, and the start
 * and end times of its charging, disabled and active-session periods. toString writes the record
 * as a comma-separated line and build reads it back, so the column order in both must match.
 * Ordering, hashing and equality use chargerId alone, so two records for the same charger are
 * interchangeable as map entries. startCharging, disable and stopCharging move the record between
 * charging, disabled and stopped, and zero the timestamps that no longer apply so the elapsed-time
 * queries return 0.
 */
package com.raldevio.firmware.icontrol;

public class ChargerState implements Comparable<ChargerState> {
	public final static int MIN_CHARGE_CURRENT =  6;	// (Amps)
	public final static int NO_CURRENT = 0;
	public final static String REGISTER_CHARGER = "Register";
	public final static String CHARGING = "Charging";
	public final static String STOPPED_CHARGING = "Stop";
	public final static long MIN_CHARGING_SESSION = 15 * 60 * 1000;			// 15 mins
	public final static long MIN_DISABLE_SESSION  =  5 * 60 * 1000;			//  5 mins

	/**
	 * Current limit granted to this charger, in amps; NO_CURRENT while stopped or disabled.
	 */
	int iMax;
	int iNow;
	String state;
	long chargingStartTime;
	long chargingEndTime;
	long disableStartTime;
	long sessionStartTime;
	String chargerId;
	/**
	 * Local time in milliseconds when this object was built; toString does not write it, so every
	 * record rebuilt from text gets a fresh heartbeat.
	 */
	long heartbeat;

	public ChargerState(String ipAddress, int iMaxvalue, int inow, String cmd, long cst, long cet, long distime, long sessionStart) {
		chargerId = ipAddress;
		iMax = iMaxvalue;
		iNow = inow;
		state = cmd;
		chargingStartTime = cst;
		chargingEndTime = cet;
		disableStartTime = distime;
		sessionStartTime = sessionStart;

		heartbeat = System.currentTimeMillis();
	}

	// parses the comma separated form produced by toString()
	public static ChargerState build(String fromStr) {
		// Needs at least eight columns in toString order; any trailing ninth column, such as a
		// forward flag, is ignored. A non-numeric field throws NumberFormatException.
		String cols[] = fromStr.split(",");
		assert (cols.length > 8);

		String id = cols[0].trim();
		String iMaxStr = cols[1].trim();
		int iMax = Integer.parseInt(iMaxStr);
		String iNowStr = cols[2].trim();
		int iNow = Integer.parseInt(iNowStr);

		String cmd = cols[3].trim();

		String cstStr = cols[4].trim();
		long cst = Long.parseLong(cstStr);
		String cetStr = cols[5].trim();
		long cet = Long.parseLong(cetStr);

		String distStr = cols[6].trim();
		long dist = Long.parseLong(distStr);

		String sessiontStr = cols[7].trim();
		long sess = Long.parseLong(sessiontStr);

		return new ChargerState(id, iMax, iNow, cmd, cst, cet, dist, sess);
	}



	@Override
	public String toString() {
		return chargerId + ", " + iMax + ", " + iNow + ", " + state + ", " + chargingStartTime + ", " +
				chargingEndTime + ", " + disableStartTime + ", " + sessionStartTime;
	}

	@Override
	public int compareTo(ChargerState cs) {
		return chargerId.compareTo(cs.chargerId);
	}

	@Override
	public int hashCode() {
		return chargerId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return (chargerId.equals(((ChargerState) obj).chargerId));
	}

	public void startCharging() {
		// clear out old values
		chargingStartTime = 0;
		chargingEndTime = 0;
		state = CHARGING;

		// Entering charging mode starts in the disabled sub-state: disableStartTime is set and
		// sessionStartTime is cleared, so disabled() stays true until disable(false) runs.
		disableStartTime = System.currentTimeMillis();
		sessionStartTime = 0;

		iNow = NO_CURRENT;
		iMax = NO_CURRENT;
	}

	public boolean chargingMode() {
		return state.equals(CHARGING);
	}

	public void disable(boolean doDisable) {
		if (doDisable) {
			// stop current
			disableStartTime = System.currentTimeMillis();
			sessionStartTime = 0;

			iMax = NO_CURRENT;
			iNow = NO_CURRENT;
		}
		else {
			// allow
			state = CHARGING;

			// Enabling clears the disable timestamp and starts the session clock read by
			// sessionTime and sessionCompleted.
			disableStartTime = 0;
			sessionStartTime = System.currentTimeMillis();
		}
	}

	public boolean sessionCompleted() {
		if (chargingMode() && sessionTime() > MIN_CHARGING_SESSION) {
			return true;
		}
		return false;
	}

	public long disableTime() {
		// A zero start time means not disabled, so 0 is returned rather than the time since the
		// epoch.
		if (disableStartTime == 0) {
			return 0;
		}

		return System.currentTimeMillis() - disableStartTime;
	}

	public long sessionTime() {
		if (sessionStartTime == 0) {
			return 0;
		}

		return System.currentTimeMillis() - sessionStartTime;
	}

	public void stopCharging() {
		state = STOPPED_CHARGING;

		// clear out
		iMax = NO_CURRENT;
		iNow = NO_CURRENT;
		chargingStartTime = 0;
		disableStartTime = 0;
		sessionStartTime = 0;

		chargingEndTime = System.currentTimeMillis();
	}

	public boolean disabled() {
		// Both conditions must hold; after stopCharging the state is Stop and the timestamp is 0,
		// so this is false.
		if (disableStartTime > 0 && state.equals(CHARGING)) {
			return true;
		}

		return false;
	}
}
