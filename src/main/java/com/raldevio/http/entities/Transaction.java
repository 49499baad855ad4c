/*
 * Parses a charger's comma-separated event log into charging sessions, validates each one and
 * derives energy figures for listings and CSV export. Events come either over HTTP from a
 * charger's event resource or from a local events file. Both paths feed the stream-based
 * loadTransactions, which walks rows in order. It fills one Transaction from a session's Charging,
 * Fully, Unconnected, Completed and "no" rows, and closes it when any other status row appears.
 * Closed sessions that pass validTransaction get a per-minute energy estimate, and selectedKwh
 * then chooses between metered and estimated energy. toString and the static totals turn the
 * results into report rows.
 */
package com.raldevio.http.entities;

import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHttp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class Transaction {
	private static boolean DEBUG = false;
	public static String HEADER = "Charger, Start, Full, Unconnected, StartTemp, StopTemp, kwh, ChargeTime, ConntectTime";
	/**
	 * Durations are compared in the HHMMSS encoding from durationValue, so 500 stands for
	 * "00:05:00", five minutes.
	 */
	private static int MIN_TIME_VALUE = 500;				// used for validating transaction
	/**
	 * Minimum encoded-duration-to-kWh ratio; for example 20000 ("02:00:00") over 25 kWh gives 800,
	 * and the session is rejected.
	 */
	private static int KW_TIME_RATIO_THRESHOLD = 900;		// used for validating transaction
	
	public String rfid;
	public String chargerId;
	public String state;
	/**
	 * Event times are parsed from two adjacent columns of the matching row; validTransaction
	 * copies fullyCharged and completed into each other when only one is present.
	 */
	public Date startOfCharge;
	public Date fullyCharged;
	public Date completed;
	public Date unconnected;
	public String durationOnFullyCharged;
	public String durationOnCompleted;
	/**
	 * Raw energy text such as "12.5 kWh", "850 Wh" or a plain number, converted by parsekWh.
	 */
	public String whOnFullyCharged;
	public String whOnCompleted;
	public String tempOnStartOfCharge;
	public String tempOnFullyCharge;
	public String tempOnCompleted;
	public String iMax;
	public String iNow;
	public boolean authenticated;
	
	/**
	 * Minutes from start of charge to fully charged, set only for sessions that passed validation.
	 */
	public long calculatedMinutes;
	/**
	 * Estimate at 55 Wh per minute (3.3 kW); the 32A figure below uses 110 Wh per minute (6.6 kW),
	 * so 90 minutes gives 4950 and 9900 Wh.
	 */
	public long calculated16AWh;
	public long calculated32AWh;
	
	/**
	 * Filled by selectedKwh after calculated16AWh has been set.
	 */
	public double selectedKWH;
	public double calculatedKWH;
	
	// Load transactions from decode1 controller. Completed from included
	public static List<Transaction> loadTransactions(String chargerName, String ipAddress, Date completedFrom, Date completedTo) throws Exception {
		String theUrl = "http://" + ipAddress + "/resource/?name=event";
		List<Transaction> result = new ArrayList<>();
		// Errors from opening the URL reach the caller, while parse errors are logged inside the
		// overload and yield a partial list.
		try (InputStream input = FaraHttp.streamFromUrl(theUrl)) {
			result = loadTransactions(false, chargerName, input, completedFrom, completedTo);			
		} catch (Exception ex) {
			// Log here or use the caller to report error
			throw ex;
		}
		return result;
	}
	
	// Last transaction of the past ten days, or null
	public static Transaction lastTransaction(String charger, String ipAddress) {
		// Declared outside the try so that the catch block can close the stream when loading
		// fails.
		InputStream input = null;
		try {
			// When the address is this machine's own, events are read from the local file instead
			// of over HTTP.
			if (ipAddress.equals(myIPAddress()))
				input = FaraFiles.streamLinesFromFile("./charger/Events.txt", 1000);
			else {
				String theUrl = "http://" + ipAddress + "/resource/?name=event";
				input = FaraHttp.streamFromUrl(theUrl);
			}
			// The window runs from ten days ago up to now; the parser pushes the end one day
			// further.
			GregorianCalendar cal1 = new GregorianCalendar();
			cal1.add(GregorianCalendar.DAY_OF_YEAR, -10);
			Date d1 = cal1.getTime();
			Date d2 = new GregorianCalendar().getTime();
			// Passing true appends the session still in progress as the last element, even if it
			// has not completed.
			List<Transaction> result = loadTransactions(true, charger, input, d1, d2);
			Transaction last = null;
			if (result.size() > 0)
				last = result.get(result.size() - 1);
			// If the last session was already closed, this may be a fresh Transaction with every
			// field unset.
			return last;
		} catch (Exception ex) {
			Log.error(ex);
			if (input != null)
				try { input.close(); } catch (Exception ex1) {}
		}
		return null;
		
	}
	
	// Parses event rows into transactions; the input stream is closed when done
	public static List<Transaction> loadTransactions(boolean includeLastTransaction, String chargerName, InputStream input, Date completedFrom, Date completedTo) throws IOException {
		// Starting charger id, replaced by the first column of a Charging row when rows carry a
		// leading id column.
		String chargerId = chargerName;
		ArrayList<Transaction> result = new ArrayList<>();
		Date date = null;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
	        String line = null;
	        String[] cols = null;
	        // 0 when the row starts with a status word, 1 when a charger id comes first; the
	        // status is then at cols[offset], and the date and time are at cols[offset+3] and
	        // cols[offset+4].
	        int offset = 1;
	        
	        // Seek to beginning of transaction
	        GregorianCalendar calendar = new GregorianCalendar();
	        calendar.setTime(completedFrom);
	        calendar.add(GregorianCalendar.DAY_OF_MONTH, -1);
	        Date chd = null;
	        // Reads forward to the first "yes" row dated at or after completedFrom, whose date
	        // starts the main loop. If no such row exists, date stays null and the main loop never
	        // runs.
	        while ((line = br.readLine()) != null) {
		        cols = line.split(",");
		        offset = findOffset(cols);
	        	if (cols[offset].contains("yes")) {
	        		chd = FaraDates.parseDate(cols[offset + 3] + cols[offset + 4]);
	        		if (chd.after(completedFrom) || chd.equals(completedFrom)) {
	        			date = chd;
	        			break;
	        		}

	        	}
	        }
	        // One day is added so that events on the completedTo day itself are included.
	        completedTo = FaraDates.addDays(completedTo, 1);
	        
	        // Now we are on the correct line: Loop transactions
	        Transaction transaction = new Transaction(); 
	        // The end check uses the date of the last parsed event row; rows skipped between
	        // sessions do not move it.
	        while ((line != null) && (date != null) && date.before(completedTo)) {
	        	line = br.readLine();
	        	if (line != null) {
	        		cols = line.split(",");
			        offset = findOffset(cols);
		        	cols = line.split(",");
		        	offset = findOffset(cols);
		        	// Status checks use contains, and the first match wins, so their order decides
		        	// how a row is classified; Init, Imax, Pilot and Restart rows add nothing to
		        	// the session.
		        	if (cols[offset].contains("Init"))
		        		continue;
		        	else
		        	if (cols[offset].contains("Imax"))
		        		continue;
		        	else
		        	if (cols[offset].contains("Pilot"))
		        		continue;
		        	else
		        	if (cols[offset].contains("Restart"))
		        		continue;
		        	else
		        	if (cols[offset].contains("Charging")) {
		        		if (offset == 1)
		        			chargerId = cols[0];
		        		date = FaraDates.parseDate(cols[offset + 3] + cols[offset + 4]);
		        		transaction.authenticated = true;
		        		transaction.startOfCharge = date;
		        		transaction.tempOnStartOfCharge = cols[offset + 2];
		        		transaction.iMax = cols[offset + 1];
						transaction.chargerId = chargerId;
						transaction.state = cols[offset];
		        		// The column count decides the layout. With 8+offset columns no tag is
		        		// present and rfid becomes "Unknown". With 9+offset columns the tag is at
		        		// offset+5 and the current moves one column right.
		        		if (cols.length == (8 + offset)) {
		        			transaction.rfid = "Unknown";
		        			transaction.iNow = cols[offset + 7];
		        		}
		        		else
			        	if (cols.length == (9 + offset)) {
			        		transaction.rfid = cols[offset + 5];
			        		transaction.iNow = cols[offset + 8];
		        		}
		        	}
		        	else
		        	if (cols[offset].contains("Fully")) {
		        		date = FaraDates.parseDate(cols[offset + 3] + cols[offset + 4]);
		        		transaction.fullyCharged = date;
		        		transaction.tempOnFullyCharge = cols[offset + 2];
		        		transaction.iNow = "0";
		        		// A row of 7+offset columns has energy and duration at offset+5 and
		        		// offset+6; any other length is read one column further right.
		        		if (cols.length == (7 + offset)) {
		        			transaction.whOnFullyCharged = cols[offset + 5];
			        		transaction.durationOnFullyCharged = cols[offset + 6];
		        		}
		        		else {
		        			transaction.whOnFullyCharged = cols[offset + 6];
			        		transaction.durationOnFullyCharged = cols[offset + 7];
		        		}
		        	}
		        	else
		        	if (cols[offset].contains("Unconnected")) {
		        		date = FaraDates.parseDate(cols[offset + 3] + cols[offset + 4]);
		        		transaction.unconnected = date;
		        		transaction.iNow = "0";
		        	}
		        	else
		        	if (cols[offset].contains("Completed")) {
		        		date = FaraDates.parseDate(cols[offset + 3] + cols[offset + 4]);
		        		transaction.completed = date;
		        		transaction.tempOnCompleted = cols[offset + 2];
		        		if (cols.length == (7 + offset)) {
		        			transaction.whOnCompleted = cols[offset + 5];
			        		transaction.durationOnCompleted = cols[offset + 6];
		        		}
		        		else
		        		if (cols.length == (8 + offset)) {
		        			transaction.whOnCompleted = cols[offset + 6];
			        		transaction.durationOnCompleted = cols[offset + 7];
		        		}
		        		
		        		transaction.iNow = "0";
		        	}
		        	else
		        	if (cols[offset].contains("no")) {
		        		date = FaraDates.parseDate(cols[offset + 3] + cols[offset + 4]);
		        		transaction.authenticated = false;
		        		transaction.completed = date;
		        		transaction.whOnCompleted = "0";
		        		transaction.tempOnCompleted = cols[offset + 2];
		        		transaction.durationOnCompleted = "0";
		        		transaction.iNow = "0";
		        	}
		        	else {
		        		// Any other status closes the session. Only sessions that pass
		        		// validTransaction are kept, with chargerId and the closing status written
		        		// onto them.
		        		if (validTransaction(transaction)) {
			        		transaction.chargerId = chargerId;
							transaction.state = cols[offset];
		        			// Calculate values
		        			try {
								// Start to fully charged, e.g. 14:00 to 15:30, gives 90 minutes
								// and 4950 Wh at 16A; calculated16AWh must be set before
								// selectedKwh runs, because it reads that field.
								long minutes = FaraDates.durationMin(transaction.startOfCharge.getTime(), transaction.fullyCharged.getTime());
								transaction.calculatedMinutes = minutes;
								transaction.calculated16AWh = 55 * minutes;
								transaction.calculated32AWh = 110 * minutes;
								transaction.selectedKWH = transaction.selectedKwh();
							} catch (Exception ex) {
								// On failure the session is still kept, with zero estimates.
								System.out.println(ex);
							}
			        		result.add(transaction);
		        		}
			        	// A new Transaction is started whether or not the old one was kept.
			        	transaction = new Transaction();
			        	// Skips rows up to the next "yes" row; the row after it begins the next session.
			        	while ((line != null) && !cols[offset].contains("yes")) {
			        		line = br.readLine();
			        		if (line != null)
			        			cols = line.split(",");
			        	}
		        	}
	        	}
	        }
	        // The pending session, possibly empty, is added for callers that want the one still in
	        // progress.
	        if (includeLastTransaction) {
	        	result.add(transaction);
	        }
			} catch (Exception ex) {
				// Parse errors, such as a short row, are logged, and the sessions collected so far
				// are returned. A blank row also lands here, because it gives offset 1 and cols[1]
				// throws.
				Log.error(ex.getMessage(), ex);
			} finally {
				input.close();
			}
		return result;
	}
	
	/**
	 * A missing fullyCharged or completed is filled from the other, which changes the session
	 * itself. A kept session needs kWh in (0, 100), all three dates set with start before fully
	 * charged, an encoded duration above 500 and a duration-to-kWh ratio above 900. For example,
	 * "01:30:00" with 10 kWh gives 13000 and 1300, so the session is kept.
	 */
	private static boolean validTransaction(Transaction t) {
		if (t == null) return false;
		if (t.fullyCharged == null)
			t.fullyCharged = t.completed;
		else
		if (t.completed == null)
			t.completed = t.fullyCharged;
		boolean validTrans = false;
		if (t.whIsValid()) 
			validTrans = true;
		if (validTrans && ((t.startOfCharge == null) || (t.completed == null) || (t.fullyCharged == null)))
			validTrans = false;
		if ((validTrans && (t.startOfCharge.getTime() >= t.fullyCharged.getTime())))
			validTrans = false;
		if (validTrans && (t.completed == null))
				validTrans = false;
		if (validTrans && (t.startOfCharge == null))
			validTrans = false;
		if (validTrans) {
			if ((t.unconnected != null) || (t.completed != null))
				validTrans = true;
			else
			if ((t.fullyCharged != null) && (t.startOfCharge != null) && t.authenticated)
				validTrans = true;
		}
		if (validTrans) 
			validTrans = validTrans && (t.durationValue() > MIN_TIME_VALUE);
		if (validTrans)
			validTrans = t.kwTimeRatio() > KW_TIME_RATIO_THRESHOLD;
		return 	validTrans;
	}
    
    // Encoded time values that can be compared
    // 18:53:11 => 185311
    private long durationValue() {
    	// Takes the shorter of the two recorded durations and fills either missing field from the
    	// other. Both fields missing, or any text that does not parse, yields 0, which fails the
    	// five-minute check.
    	try {
        	long durationOnComp = 0;
        	if (durationOnCompleted == null) durationOnCompleted = durationOnFullyCharged;
        	if (durationOnCompleted != null) durationOnComp = Integer.parseInt(durationOnCompleted.trim().replace(":", ""));
        	
        	long durationOnFully = 0;
        	if (durationOnFullyCharged == null) durationOnFullyCharged = durationOnCompleted;
        	if (durationOnFullyCharged != null) durationOnFully = Integer.parseInt(durationOnFullyCharged.trim().replace(":", ""));
        	// Example: "01:45:10" and "01:40:00" encode as 14510 and 14000, so 14000 is returned.
        	long val = Math.min(durationOnComp, durationOnFully);
        	return val;
    	} catch (Throwable e) {
    		return 0;
    	}
    }
    
    private double kwTimeRatio() {
    	// Returns -1 below 1 kWh or below five encoded minutes, so that validTransaction rejects
    	// the session. Otherwise it divides the encoded duration by kWh, e.g. 13000 / 10 = 1300.
    	long val = durationValue();
    	double kwh = kwh();
    	if (kwh < 1) return -1;
    	if (val < MIN_TIME_VALUE) return -1;
    	double ratio = val / kwh();
    	return ratio;
    }
    
	
	public String toString(boolean includeTemp) {
		StringBuilder sb = new StringBuilder();
		// Builds one row: charger, start, fully charged, unplugged and kWh, then optionally the
		// done and start temperatures, then the two durations. startOfCharge must be set or this
		// throws. A missing completed shows the fully charged time, and a missing fully charged
		// shows the unplugged time.
		String start  = FaraDates.dateToStrDMYHm(startOfCharge.getTime());
		String fully = fullyCharged != null ? FaraDates.dateToStrDMYHm(fullyCharged.getTime()) : "unknown";
		String unplugged = completed != null ? FaraDates.dateToStrDMYHm(completed.getTime()) : fully;
		if (fully.equals("unknown") && (fully != null)) fully = unplugged;
		// "0.0#" prints one or two decimals, e.g. 12.3 or 12.34; the default locale decides the
		// decimal separator.
		String kwh = new DecimalFormat("0.0#").format(selectedKwh());
		sb.append(chargerId + ", " + start + ", " + fully + ", " + unplugged + ", " + kwh + ", ");
		if (includeTemp) {
			String tempOnDone = tempOnCompleted != null ? tempOnCompleted : tempOnFullyCharge;
			String tempOnStart = tempOnStartOfCharge != null ? tempOnStartOfCharge : tempOnDone;
			tempOnDone = tempOnDone != null ? tempOnDone.trim() : "unkonwn";
			tempOnStart = tempOnStart != null ? tempOnStart.trim() : "unkonwn";
			sb.append(tempOnDone + ", " + tempOnStart + ", ");
		}
		// Each duration falls back to the other when one is missing.
		String durationCmp = durationOnCompleted != null ? durationOnCompleted : durationOnFullyCharged;
		String durationFull = durationOnFullyCharged != null ? durationOnFullyCharged : durationCmp;
		durationCmp = durationCmp != null ? durationCmp.trim() : "unkonwn";
		durationFull = durationFull != null ? durationFull.trim() : "unkonwn";
		sb.append(durationFull + ", " + durationCmp);
		
		// Debug columns are minutes, the 16A estimate, metered kWh, estimate minus metered Wh and
		// selected kWh, plus a marker when the difference exceeds 200 Wh either way.
		if (DEBUG) {
			sb.append(", " + minutesStr(calculatedMinutes) + ", " + calculated16AWh + ", " + kwh() + ", " + whDiffOfCalc());
			sb.append(", " + selectedKWH);
			if (whDiffOfCalc() > 200) 
				sb.append(", +++++");
			else if (whDiffOfCalc() < -200)
				sb.append(", ----");
		}
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toString(false);
	}
	
	/**
	 * Sums metered kWh, taking the larger of the two readings for each session; a session that
	 * throws is printed and skipped.
	 */
	public static double totalRegisteredkwh(List<Transaction> ts) {
		double res = 0;		
		for (Transaction t : ts) {
			try {
				res = res + t.kwh();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}
	
	public static double totalSelectedKwh(List<Transaction> ts) {
		double res = 0;		
		for (Transaction t : ts) {
			try {
				res = res + t.selectedKWH;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}
	
	public static double totalCalculatedKwh(List<Transaction> ts) {
		double res = 0;		
		for (Transaction t : ts) {
			try {
				// The 16A estimate is converted from Wh to kWh before summing.
				res = res + t.calculated16AWh / 1000.0;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return res;
	}
	
	private static int findOffset(String[] cols) {
		// Prefix match on the trimmed first column; anything else, including a blank row, is taken
		// as a leading charger id column.
		String checkCol = cols[0].trim();
		if (checkCol.startsWith("Imax") ||
			checkCol.startsWith("Rest") ||
			checkCol.startsWith("Pilot") ||
			checkCol.startsWith("Conn") ||
			checkCol.startsWith("Init") ||
			checkCol.startsWith("Auth") ||
			checkCol.startsWith("Charg") ||
			checkCol.startsWith("Uncon") ||
			checkCol.startsWith("Compl") ||
			checkCol.startsWith("Fully"))
				return 0;
		else
			return 1;
	}
	
	private double whDiffOfCalc() {
		double calculatedWH = calculated16AWh;
		double registerdWH = kwh() * 1000;
		// Positive when the 16A estimate exceeds the metered energy; e.g. 4950 Wh estimated
		// against 4.5 kWh metered gives 450.
		double diff = (calculatedWH - registerdWH);
		return diff;
	}
	
	/**
	 * Returns kWh. Plain numbers are read as kWh, Wh is divided by 1000, and bad input is logged and gives 0.
	 */
	private static double parsekWh(String whStr) {
		double kwhRes = 0;
		try {
			if (whStr != null) {
				whStr = whStr.trim();
				// "kwh" is tested before "wh" because every "kwh" string also contains "wh". A
				// unit with no number in front of it ends in a parse failure and 0.
				if (whStr.toLowerCase().indexOf("kwh") > 0)
					kwhRes = Double.parseDouble(whStr.substring(0, whStr.toLowerCase().indexOf("kwh")).trim());
				else
				if (whStr.toLowerCase().indexOf("wh") > 0) {
					kwhRes = Double.parseDouble(whStr.substring(0, whStr.toLowerCase().indexOf("wh")).trim());
					// "850 Wh" gives 0.85 kWh.
					kwhRes = kwhRes / 1000;
				} else if (whStr.length() > 0)
					kwhRes = Double.parseDouble(whStr);
			}
		}
		catch (Exception e) {
			Log.error(e);
		}
		return kwhRes;
	}
	
	public double kwhOnComplete() {
		return parsekWh(whOnCompleted);
	}
	
	public double kwhOnFinish() {
		return parsekWh(whOnFullyCharged);
	}
	
	public double kwh() {
		// The larger reading is used, so a zero or unparsable reading does not hide the other.
		return Math.max(kwhOnFinish(), kwhOnComplete());
	}
	
	public double selectedKwh() {
		double result = kwh();
		
		double registeredWH = kwh() * 1000;
		double calculatedWH = calculated16AWh;
		// Prefers the estimate when metered and estimated energy differ by under 500 Wh, or when
		// the meter shows under 2 kWh. For example, 12300 metered against 12100 estimated gives
		// 12.1, while 12300 against 9000 gives 12.3.
		if ((Math.abs(registeredWH - calculatedWH) < 500) || (registeredWH < 2000))
			result = calculatedWH / 1000;
		else
			result = registeredWH / 1000;
		return result;
	}
	
	public boolean whIsValid() {
		// Used by validTransaction as its first check; kWh is reparsed on each call.
		if ((kwh() > 0) && (kwh() < 100))
			return true;
		else
			return false;
	}
	
	public boolean chargeTimeIsValid() {
		return true;
	}
	
	public String minutesStr(long min) {
		return min + " min";
	}
	
	private static String myIPAddress() {
		// lastTransaction compares this with its address argument to choose the local file over
		// HTTP.
		return FaraHttp.ipAddress();
	}

	public static void runUsage(String name, Date from, Date to) throws Exception {
		String root = "C:/git/mystuff/ChargerData";
		String folder = "G47";
		String[] chargerNames = new String[] {"G47_808",  "G47_903"};
		String[] urls = new String[] {"203.0.113.10:8011", "203.0.113.10:8012"};
		// Exports one CSV per listed charger with a header, the rows and three totals. The window
		// runs from the first day of last month to the last day of this month; run on 15 March, it
		// covers 1 February at hour 0 to 31 March at hour 23, with minutes keeping their current
		// value.
		GregorianCalendar gFrom = new GregorianCalendar();
		gFrom.add(GregorianCalendar.MONTH, -1);
		gFrom.set(GregorianCalendar.HOUR_OF_DAY, 0);
		gFrom.set(GregorianCalendar.DAY_OF_MONTH, 1);
		GregorianCalendar gTo = new GregorianCalendar();
		gTo.set(GregorianCalendar.DAY_OF_MONTH, gTo.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));
		gTo.set(GregorianCalendar.HOUR_OF_DAY, 23);
		String head = "Charger, Start, Completed, Unplugged, Kwh, Charging Time, Connected Time";
		long startTime = System.currentTimeMillis();
		int i = 0; 
		for (i = 0; i < chargerNames.length; i++) {
			try {
				System.out.print("Exporting " + chargerNames[i] + " " + urls[i] + "...");
				// The parser adds a day to the end date, so events after 23:00 on the last day are
				// covered too.
				List<Transaction> result = loadTransactions(chargerNames[i], urls[i], gFrom.getTime(), gTo.getTime());
				File output = FaraFiles.initFile(root + "/" + folder + "/" + chargerNames[i] + ".csv");
				PrintWriter out = new PrintWriter(output);
				out.println(head);
				for (int row = 0; row < result.size(); row++) 
					out.println(result.get(row).toString());
				out.println("Total registerd  kwh: " + totalRegisteredkwh(result));
				out.println("Total selected kwh: " + totalSelectedKwh(result));
				out.println("Total calculated kwh: " + totalCalculatedKwh(result));
				out.close();
				System.out.println("DONE");
			} catch (Exception ex) {
				// A failing charger is reported, and the loop moves on to the next.
				System.out.println("Error:" + ex.getMessage());
			}
		}
		double runTime = (double) System.currentTimeMillis() - startTime;
		// i ends equal to the number of chargers attempted, including any that failed.
		System.out.println(i + " chargers exported in " + runTime / 1000 + " seconds");
	}
	
	public static void main(String[] args) throws Exception {
		// The US locale makes the DecimalFormat in toString use a dot as the decimal separator.
		Locale.setDefault(Locale.US);
		String ev = "N21";
		Date d1 = new GregorianCalendar(2018, 1, 1).getTime();
		Date d2 = new GregorianCalendar().getTime();
		runUsage(ev, d1, d2);
	}
}
