/*
 * A read-only RowEntity for a charger status table. It has no file, so the inherited update and
 * append do nothing, and dataSource returns a fixed list of sample rows. The constructor loads the
 * charger and user registries and collects each charger's IP address from its third column. The
 * other helpers either read log and event files and print them, or map a log line to a status
 * label. main builds an instance and runs the printing routine.
 */
package com.raldevio.http.rest.entities;

import com.raldevio.faraUtil.FaraFiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StatusEntity extends RowEntity                  
{
    public static final String FileName = "./charger/registry/Stodvastada.csv";
    public static final String ViewFileName = "/tmp/log/Stodvastada.csv";
    
    public static final String AVAILABLE = "Laus";
    public static final String CONNECTED = "Tengd";
    public static final String CHARGING = "Hleður";
    public static final String FINISH = "Lokið";
    public static final String ERROR = "Villa";
    public static final String UNKNOWN = "Óþekkt";

    public static final String[] StodvaStada = {
            "Staða","Stöð", "Númer", "Notandi", "Hleðsla hófst", "Hleðslu Lokið","Kwh","Hleðslutími","Tengitími" 
        };

    /**
     * These start empty and are replaced by lists the constructor reads from registry files.
     */
    private List<String> chargers = new ArrayList<>();
    private List<String> users = new ArrayList<>();
    private List<String> ipAddresses= new ArrayList<>();
    
    public StatusEntity(){
        // Sort column 1 is the second field. The null file name makes the inherited update and
        // append return at once.
        super(null, "stodvastada", "STÖÐVAR Í NOTKUN", "Notandi", Arrays.asList(StodvaStada),1);
        chargers = FaraFiles.readRowsNewestFirst("./charger/registry/Chargers.csv", -1);
        users = FaraFiles.readRowsNewestFirst("./charger/registry/Users.csv", -1);
        // This has to run after chargers is loaded, because ipAddresses reads that list.
        ipAddresses =ipAddresses();
    }

    @Override
    public List<String> dataSource(){
        return createMock();
    }
     
    private void UpdateCurrentStatus(){
        System.out.println("- IP addresses -");
        
        for( String row:ipAddresses()) {
            System.out.println(row);
        }
        
        System.out.println("- chargers -");
         
        for( String row:chargers) {
            System.out.println(row);
        }
      
 
        System.out.println("- users -");
        
        for( String row:users) {
            System.out.println(row);
        }
     
   
        
        System.out.println("- log -");
        
        List<String> logs = logList();
        
        for( String row:logs) {
            System.out.println(row);
        }
        
        
        System.out.println("--");  
 
        System.out.println("- evnts -");
        
        List<String> events = eventList();
        
        for( String row:events) {
            System.out.println(row);
        }
        
        
        System.out.println("--");  
        
    }

    
    /**
     * Every sample row has all nine columns in field order, so rowToJson fills each field from it.
     */
    private List<String> createMock(){
        String moc[] = {"Laus,  Vinstri 1, 1, Ragnar, 13:60, 15:20, 14, 2:15, 4:18",
                        "Tengd, Vinstri 2, 2, Ragnar, 13:40, 15:20, 14, 2:15, 4:18",
                        "Lokið, Hægri 1, 3, raggi, 3, 1, 2, 3, 5",
                        "Hleður, Hægri 2, 4, Silja, 13:40, 15:20, 14, 2:15, 4:18",
                        "Villa, Hægri 2, 4, Silja, 9:220, 11:20, 14, 1:15, 2:11"
        };
        return Arrays.asList(moc);
    }
    
    private List<String> logList(){
        List<String> events = FaraFiles.readRowsNewestFirst("/tmp/log/Log.txt", 1);
        return events;
    }
    
    private List<String> eventList(){
        List<String> events = FaraFiles.readRowsNewestFirst("./charger/Events.txt", 5);
        return events;
    }

    /**
     * The row starts with a label from the log line, then the charger's second column. It needs a
     * charger row with at least two columns. Unless the state is AVAILABLE or UNKNOWN, it also
     * needs a log line with at least six columns; shorter rows throw
     * ArrayIndexOutOfBoundsException.
     */
    String createRow( String charger, String logLine, List<String> eventLines ) {
        String logCols[] = logLine.split(",");
        String chargerCols[] = charger.split(",");
        StringBuilder row = new StringBuilder();
        String state = getState(logLine);
        row.append( state  );
        row.append( ", ");
        row.append( chargerCols[1] );
        row.append( ", ");
        if( state == AVAILABLE || state == UNKNOWN )
            append("");
        else 
            row.append( usernameOfRFID(logCols[5]) );
        return row.toString();
    }
    
    /**
     * The first column is tested for substrings in order, and the first match wins. "Charging"
     * gives CHARGING, "Unconnected" gives AVAILABLE, and "Fully charged" gives FINISH because the
     * lowercase "charged" does not match "Charg". A line that matches none of them gives UNKNOWN.
     */
    private String getState( String logLine ) {
        String state = UNKNOWN;
        String logCols[] = logLine.split(",");
        
        if( logCols[0].contains("Charg"))
            state =  CHARGING;
        else if( logCols[0].contains("Unconnect"))
            state = AVAILABLE;
        else if( logCols[0].contains("Connected"))
            state = CONNECTED;
        else if( logCols[0].contains("Fully"))
            state = FINISH;
        
 
        
        return state;
    }
    
    
    private String usernameOfRFID( String rfid ) {
        String result = "Unknown";

        return result;
    }
    
  

    private List<String> ipAddresses() {
        List<String> res = new ArrayList<>();
        for(String row:chargers) {
            String cols[] = row.split(",");
            res.add(cols[2].trim());
        }
        Collections.sort(res);
        
        return res;
    }
    
    
    
   
    public static void main(String[] args) {
        StatusEntity se = new StatusEntity();
        se.UpdateCurrentStatus();
    }
  
       
}
