/*
 * Builds the rows of a charger status table, one comma-separated row per charger listed in the
 * charger registry. Each dataSource call rereads the charger and user registries into fields and
 * sorts the chargers' addresses. For each address it combines the newest recognised row of that
 * charger's log with the charger's last transaction. Every column helper first classifies the log
 * row with getState and picks its value by that state. The lookup helpers read the two registry
 * fields, so those must be loaded before chargerNameOfIpAddress, username or ipAddresses run.
 */
package com.raldevio.http.entities;

import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.faranet.FaraWebApi;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The file name passed to RowEntity is null, which the constructor stores as "", so the inherited
 * update returns at once. Rows come from live charger data, under the ten StodvaStada columns with
 * sort column 1.
 */
public class ChargerStatusEntity extends RowEntity {

    public static final boolean Mockup=false;

    /**
     * State labels written into the first column of each row. getState maps log row prefixes onto
     * them, and the column helpers compare against them with equals.
     */
    public final static String AVAILABLE = "Laus";
    public final static String CONNECTED = "Tengd";
    public final static String CHARGING = "Hle\u00f0ur";
    public final static String FINISH = "Loki\u00f0";
    public final static String ERROR = "Villa";
    public final static String UNKNOWN = "Óþekkt";

    /**
     * Column titles, in the order currentStatusOfCharger writes the values.
     */
    public final static String[] StodvaStada = new String[]{
            "Staða",
            "Stöð",
            "Númer",
            "Notandi",
            "Hleðsla hófst",
            "Amp",
            "Kwh",
            "Hleðslu Lokið",
            "Hleðslutími",
            "Tengitími"};

    /**
     * Registry rows are split on commas: column 1 holds the charger name and column 2 its address.
     */
    private List<String> chargers = new ArrayList<>();
    private List<String> users = new ArrayList<>();
    private List<String> ipAddresses = new ArrayList<>();

    public ChargerStatusEntity() {
        // Sort column 1 is the charger name, so dataToJson orders rows by the raw, untrimmed name
        // text.
        super(null,"/views/stodvastada","STÖÐVAR Í NOTKUN","Notandi", Arrays.asList(StodvaStada),1);
    }

    @Override
    public List<String> dataSource() {
            return buildCurrentDataSource();
    }

    /**
     * Chargers are numbered 1, 2, 3 and so on in the order of their sorted addresses, so an id
     * follows text order of the address, not registry order.
     */
    private List<String> buildCurrentDataSource() {
        chargers = FaraFiles.readRowsNewestFirst("./charger/registry/Chargers.csv", -1);
        users = FaraFiles.readRowsNewestFirst("./charger/registry/Users.csv", -1);

        ipAddresses = ipAddresses();
        ArrayList<String> res = new ArrayList<>();

        int id = 0;
        for (String ipAddress : ipAddresses) {
            id++;
            String data = currentStatusOfCharger(id,ipAddress);
            res.add(data);
        }
        return res;
    }

    /**
     * When the transaction, its start time or the log row is missing, this returns a three-value
     * row: UNKNOWN, the name, UNKNOWN. Otherwise it returns ten values joined by ", " in
     * StodvaStada order. No transaction is looked up for an address without ":8", so such a
     * charger always gets the short row.
     */
    private String currentStatusOfCharger(int id, String ipAddress) {
        FaraWebApi.flushLogFile();

        String charger = chargerNameOfIpAddress(ipAddress);
        Transaction transaction = null;
        if(ipAddress.contains(":8"))
            transaction = Transaction.lastTransaction(charger,ipAddress);
        String logLine = getCurrentLogRow(ipAddress);

        // Checking startOfCharge here lets startTime use it without its own null test.
        if (transaction == null || transaction.startOfCharge == null || logLine == null)
            return UNKNOWN + ", " + charger + ", " + UNKNOWN;

        // Columns are split on bare commas and stay untrimmed unless a helper trims them.
        String[] logCols = logLine.split(",");
        StringBuilder sb = new StringBuilder();
        sb.append(getState(logCols));
        sb.append(", ");
        sb.append(charger);
        sb.append(", " + id);
        sb.append(", ");
        sb.append(username(logCols));
        sb.append(", ");
        sb.append(startTime(logCols, transaction));
        sb.append(", ");
        sb.append(currentAmpers(logCols));
        sb.append(", ");
        sb.append(kwh(logCols));
        sb.append(", ");
        sb.append(stopTime(logCols,transaction));
        sb.append(", ");
        sb.append(chargingDuration(logCols, transaction));
        sb.append(", ");
        sb.append(connectedDuration(logCols, transaction));
        return sb.toString();
    }

    // Returns the newest recognised status row from the tail of the charger's log file, read
    // directly on this charger and over HTTP from another one
    private String getCurrentLogRow(String ipAddress) {
        String result = null;
        List<String> logRows = new ArrayList<>();
        try {
            InputStream input = ipAddress.equals(myIPAddress())
                    ? FaraFiles.streamLinesFromFile("/tmp/log/Log.txt", 1000)
                    : FaraHttp.streamFromUrl("http://" + ipAddress + "/resource/?name=log");
            try(BufferedReader br = new BufferedReader(new InputStreamReader(input))) {
                String line = null;
                while ((line=br.readLine()) != null) {
                    logRows.add(line);
                }
            }
        }
        catch (Exception ex) {
            // If opening or reading fails, the error is only logged and the lines read so far are
            // still scanned; with none, the result is null.
            Log.error(ex);
        }

        // Scanning backwards makes the newest matching row win. If no row matches, the result is
        // null.
        for(int i=logRows.size()-1;i>=0;i--) {
            String logRow =  logRows.get(i);
            if(validLogRow(logRow)) {
                result = logRow;
                break;
            }
        }
        return result;
    }


    /**
     * A case-sensitive prefix test on the five words below decides which rows count as status
     * rows.
     */
    private boolean validLogRow(String row) {
        boolean validLogRow =
                row.startsWith("Charging")
                || row.startsWith("Fully")
                || row.startsWith("Connected")
                || row.startsWith("Unconnected")
                || row.startsWith("Completed");
        return validLogRow;
    }

    /**
     * Fixed sample rows in the same column order as the live rows.
     */
    private List<String> buildMockDataSource() {

        String[] moc = new String[]{
                AVAILABLE + ",  Vinstri 1, 1, Ari, 13:60, 15:20, 14, 2:15, 4:18",
                CONNECTED + ", Vinstri 2, 2, Ari, 13:40, 15:20, 14, 2:15, 4:18",
                FINISH + ", Hægri 1, 3, ari, 3, 1, 2, 3, 5",
                CHARGING + ", Hægri 2, 4, Edda, 13:40, 15:20, 14, 2:15, 4:18",
                ERROR + ", Hægri 2, 4, Edda, 9:220, 11:20, 14, 1:15, 2:11",
        };
        return Arrays.asList(moc);
    }

    /**
     * These are case-sensitive substring tests on column 0, and the first match wins. A row
     * starting with Completed matches none of them and stays UNKNOWN. "Invalid" equals no state
     * constant, so the helpers treat it like any non-charging state.
     */
    private String getState(String[] logCols) {
        String state = UNKNOWN;
        if(logCols.length<1)
            state = "Invalid";
        else {
            if (logCols[0].contains("Charg"))
                state = CHARGING;
            else if (logCols[0].contains("Unconnect"))
                state = AVAILABLE;
            else if (logCols[0].contains("Connected"))
                state = CONNECTED;
            else if (logCols[0].contains("Fully"))
                state = FINISH;
        }
        return state;
    }

    /**
     * The name (column 2) of the Users.csv row whose card id (column 0) is the log row's card.
     */
    private String username(String[] logCols) {
        // The fallback is returned when the log row has six or fewer columns, which makes the card
        // id "", or when no user row matches.
        String result = "Óþekktur";
        String rfid = logCols.length > 5 ? logCols[5].trim() : "";
        for (String row : users) {
            String[] cols = row.split(",");
            if (cols.length > 2 && cols[0].trim().equals(rfid))
                return cols[2].trim();
        }
        return result;
    }

    /**
     * The first registry row whose trimmed column 2 equals the address supplies the trimmed name.
     * With no match the result is the text "Unknown", which differs from the UNKNOWN constant.
     */
    private String chargerNameOfIpAddress(String ipAddress) {
        for (String row : chargers) {
            String[] cols = row.split(",");
            if(cols[2].trim().equals(ipAddress)) {
                return cols[1].trim();
            }
        }
        return "Unknown";
    }

    /**
     * While charging, the value is log column 8 with its first eight characters removed, or "" when
     * the row has no such column. Every other state gives "0".
     */
    private String currentAmpers(String[] logCols) {

        // The column is not trimmed, so a space after the comma counts as one of the eight
        // characters removed. Ten characters leave the last two, and eight or fewer leave "".
        String res = "0";
        String state = getState(logCols);
        if(state.equals(CHARGING)) {
            res = logCols.length>8?logCols[8]:"";
            res = res.length()>8?res.substring(8):"";
        }
        return res;
    }

    /**
     * Charging and finished rows both read the trimmed log column 6. Every other state, and any
     * row with six or fewer columns, gives "".
     */
    private String kwh(String[] logCols) {

        String res = "";
        String state = getState(logCols);
        if (state.equals(CHARGING)) {
            res = logCols.length > 6 ? logCols[6].trim() : "";
        } else if (state.equals(FINISH)) {
            res = logCols.length > 6 ? logCols[6].trim() : "";
        }
        return res;
    }

    /**
     * Only the transaction's start is formatted; the log columns play no part in it.
     */
    private String startTime(String[] logCols, Transaction t) {
        return FaraDates.dateToStrDMYHm(t.startOfCharge.getTime());
    }

    /**
     * Gives the transaction's unconnected time only when the log row shows AVAILABLE, and "" in
     * every other state.
     */
    private String unconnectedTime(String[] logCols, Transaction t) {

        String state = getState(logCols);
        String res = "";
        if(state.equals(AVAILABLE)) {
            res = FaraDates.dateToStrDMYHm(t.unconnected.getTime());
        }
        return res;
    }


    /**
     * While charging, the running duration comes from log column 7. Otherwise the transaction's
     * fully-charged duration is used, or the completed one when the car was unplugged before full.
     */
    private String chargingDuration(String[] logCols, Transaction t) {

        // The charging value is log column 7 untrimmed, or "" when the row has seven or fewer
        // columns.
        String state = getState(logCols);
        String res = "";
        if(!state.equals(CHARGING)) {
            res = t.durationOnFullyCharged != null ? t.durationOnFullyCharged : t.durationOnCompleted;
        }
        else
            res = logCols.length>7?logCols[7]:"";

        return res;
    }

    /**
     * Differs from chargingDuration only outside charging. A finished row uses the fully-charged
     * duration and any other idle state uses the completed duration. While charging, both columns
     * show the same log column 7.
     */
    private String connectedDuration(String[] logCols, Transaction t) {

        String state = getState(logCols);
        String res = "";
        if(state.equals(FINISH)) {
            res=t.durationOnFullyCharged;
        }
        else if(!state.equals(CHARGING))
            res=t.durationOnCompleted;
        else
            res = logCols.length>7?logCols[7]:"";
        return res;
    }

    /**
     * Empty while charging, because no stop time exists yet. A session unplugged before the car
     * was full stops at its completion time.
     */
    private String stopTime(String[] logCols, Transaction t) {

        String state = getState(logCols);
        String res="";
        // The fully-charged time is preferred over the completion time.
        Date stop = t.fullyCharged != null ? t.fullyCharged : t.completed;
        if(!state.equals(CHARGING) && stop != null) {
            res = FaraDates.dateToStrDMYHm(stop.getTime());
        }
        return res;
    }

    /**
     * Takes the trimmed column 2 of every charger row. Sorting as text fixes the order, and with
     * it the ids assigned in buildCurrentDataSource.
     */
    private List<String> ipAddresses() {
        List<String> res = new ArrayList<>();
        for (String row : chargers) {
            String[] cols = row.split(",");
            res.add(cols[2].trim());
        }
        Collections.sort(res);
        return res;
    }


    private String myIPAddress() {
        return FaraHttp.ipAddress();
    }

    /**
     * Prints the live rows, one per line, reading the registry files relative to the working
     * directory.
     */
    public static void main(String[] args) {

        ChargerStatusEntity se = new ChargerStatusEntity();
        List<String> rows = se.dataSource();
        for (String row : rows) {
            System.out.println(row);
        }
    }
}
