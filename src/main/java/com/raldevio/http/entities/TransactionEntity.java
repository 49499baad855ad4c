/*
 * Presents this machine's charging sessions as rows of a RowEntity view. dataSource loads sessions
 * from the local address for 1 January of the current year up to now and turns each into a
 * toString row, whose seven columns follow HEADER. Errors are logged, and the rows built so far
 * are returned.
 */
package com.raldevio.http.entities;

import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHttp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class TransactionEntity extends RowEntity {

	public static String HEADER = "Charger, Start, Full, Unconnected, kwh, ChargeTime, ConntectTime";
	/**
	 * Column names split from HEADER and passed to the base constructor.
	 */
	public static final String[] TransactionCols = FaraUtil.csvToArray(TransactionEntity.HEADER);
	
	public TransactionEntity() {
		super(null, "/views/notkun", "HLEÐSLUR", "Lampi", Arrays.asList(TransactionCols), 0);
	}
	
	@Override
	public List<String> dataSource() {		
		List<String> result = new ArrayList<>();
		try {
			List<Transaction> transactions = Transaction.loadTransactions(chargerName(), ipAddress(), dateFrom(), dateTo());
			for (Transaction t : transactions) {
				result.add(t.toString());
			}
			return result;
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
		}
		return result;
	}

	private String ipAddress() {
		return FaraHttp.ipAddress();
	}
	
	private Date dateFrom() {
		// First day of current year
		GregorianCalendar cal = new GregorianCalendar();
		// From midnight, so the whole of 1 January is covered.
		cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
		cal.set(GregorianCalendar.MONTH, GregorianCalendar.JANUARY);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		return cal.getTime();
	}
	
	private Date dateTo() {
		// The parser adds one day, so sessions closed later today are included too.
		Date date = new GregorianCalendar().getTime();
		return date;
	}

	/**
	 * Serves as the charger id only until a row supplies its own id in the first column.
	 */
	private String chargerName() {
		return "Decode1";
	}
	
	@Override
	public void update(String path, String cmd) {
		// Update nothing
		System.out.println("Update");
	}
	
}
