package com.raldevio.faranet;

import com.raldevio.commands.Scan;
import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility functions to get and set information from the Fara charger
 * 
 */
public class FaraWebApi 
{
    public static String HTTP_PORT = "80";
    public static final String SET_AMP 					 = "SetAmp"; 
    public static final String CHARGE   				 = "Charge";
    public static final String ENABLE   				 = "Enable";
    public static final String DISABLE  				 = "Disable";
    public static final String RESTART  				 = "Restart";
    public static final String STOP     				 = "Stop";
    public static final String STOP_TRANSACTION			 = "StopTransaction";
    public static final String PILOT_REBOOT  			 = "PilotReboot";
    public static final String NO_AUTHENTICATION         = "NoAuthentication";
    public static final String RFID_AUTHENTICATION       = "RFIDAuthentication";
    public static final String FLUSH_FILE_CACHE          = "FlushFileCache";

    /**
     * Scan an RFID tag
     * @param rfid
     */
    public static void scan(String rfid)
    { Scan.scan(rfid); }
    
    /**
     * Set Max Amps for Fara charging
     * @param maxAmp
     */
    public static void setMaxAmps(int maxAmp) 
    {
        if (maxAmp > 5 && maxAmp <= 40)
        {
            String line = SET_AMP + " " + maxAmp + " " + System.currentTimeMillis();
            FaraFiles.appendToFile("/tmp/log/Command.txt", line);
            FaraConfig.storeMaxIToConfig(maxAmp);
        }
    }

    public static int getMaxAmps()
    {  
        return FaraConfig.maxI();
    }

    /**
     * Stop transaction on a charger
     * 
     */
    public static void stopTransaction()
    { FaraFiles.appendToFile("/tmp/log/Command.txt", "StopTransaction 2 " + System.currentTimeMillis()); }
    
    /**
     * Turns off the charger so the contactor is opened
     * 
     */
    public static void disableCharger()
    { FaraFiles.appendToFile("/tmp/log/Command.txt", "Disable 2 " + System.currentTimeMillis()); }    
        
    /**
     * Enabling the charger so it can charge at the defined Amps
     *
     */
    public static void enableCharger()
    { FaraFiles.appendToFile("/tmp/log/Command.txt", "Enable 7 " + System.currentTimeMillis()); }    

    /**
     * Restarts the charger
     * 
     */
    public static void restartCharger()
    {FaraFiles.appendToFile("/tmp/log/Command.txt", "Restart 3 " + System.currentTimeMillis());}    

    /**
     * Stops the charger
     * 
     */
    public static void stopCharger()
    {FaraFiles.appendToFile("/tmp/log/Command.txt", "Stop 6 " + System.currentTimeMillis());}    
    
    /**
     * Restarts the pilot
     * 
     */
    public static void restartPilot()
    {FaraFiles.appendToFile("/tmp/log/Command.txt", "PilotReboot 4 " + System.currentTimeMillis());}    
    

    public static void flushLogFile()
    {FaraFiles.appendToFile("/tmp/log/Refresh.txt", "FlushFileCache 5 " + System.currentTimeMillis());}    
    
    /**
     * Turns RFID authentication on or off
     *
     */
    public static void setAuthenticate(boolean yes)
    {
        String authentication = yes ? "RFIDAuthentication 1 " :
                                      "NoAuthentication 0 ";         
        FaraFiles.appendToFile("/tmp/log/Command.txt", authentication + System.currentTimeMillis());
    }    
    
    /**
     * Specifies how many rows to get from the Log.txt file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> logRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("/tmp/log/Log.txt", maxLines); }    

    /**
     * Specifies how many rows to get from the Errors.txt file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> errorRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("./charger/Errors.txt", maxLines); }    
    
    /**
     * Specifies how many rows to get from the Events.txt file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> eventRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("./charger/Events.txt", maxLines); }    
    
    /**
     * Specifies how many rows to get from the Events.txt file,
     * reading only rows containing "completed, "
     * @param maxLines
     * @return
     */
    public static List<String> completedRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("./charger/Events.txt", maxLines, "completed, "); }    
    
    /**
     * Specifies how many rows to get from the ChargersInUse.txt file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> chargersInUse(int maxLines)
    { return FaraFiles.readRowsNewestFirst("./charger/ChargersInUse.txt", maxLines); }    
    


    /**
     * Specifies how many rows to get from the rfid scanned file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> rfidScannedRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("rfid.txt", maxLines); }    

    /**
     * Specifies how many rows to get from the ChargingIds file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> rfidChargingdRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("/tmp/log/ChargingIds.txt", maxLines); }    

    /**
     * Specifies how many rows to get from the Command file
     * 
     * @param maxLines
     * @return
     */
    public static List<String> commandRows(int maxLines)
    { return FaraFiles.readRowsNewestFirst("/tmp/log/Command.txt", maxLines); }    

    /**
     * Specifies how many rows to get from the Charger Start Up status log
     * 
     * @param maxLines
     * @return
     */
    public static List<String> chargerStartupStatus(int maxLines)
    { return FaraFiles.readRowsOldestFirst("/tmp/log/Status.txt", maxLines); }  

        
    /**
     * Gets all rows from the chargers.csv file
     * 
     * @return
     */
    public static List<String> chargers()
    { return FaraFiles.readRowsOldestFirst("./charger/chargers.csv", 99999); }  

    /**
     *  Get a list of all chargers with the ip-address that are in use
     * @return
     */
    public static List<String> chargersIPInUse()
    {
    	List<String> chargerRows = FaraFiles.readRowsOldestFirst("./charger/ChargersInUse.txt", 100);
    	List<String> chargersIp = new ArrayList<String>();
    	for (String ch : chargerRows)
    	{ 
    		String[] chIp = ch.split(",");
    		chargersIp.add(chIp[0].trim());
    	}
    	return chargersIp;
    }    
    
    /**
     * Returns the content of a file
     * 
     * @param fileName
     * @param maxRows
     * @param newestFirst
     * @return
     */
    public static synchronized StringBuilder fileContent(String fileName, int maxRows, boolean newestFirst)
    {
        String fileToLoadFrom = null;
    	if (fileName.toLowerCase().contains("event")) fileToLoadFrom = "./charger/Events.txt";
    	else if (fileName.toLowerCase().contains("chargers") && !fileName.toLowerCase().contains("inuse")) fileToLoadFrom = "./charger/chargers.csv";
    	else if (fileName.toLowerCase().contains("log")) fileToLoadFrom = "/tmp/log/Log.txt";
    	else if (fileName.toLowerCase().contains("error")) fileToLoadFrom = "./charger/Errors.txt";
    	else if (fileName.toLowerCase().contains("inuse")) fileToLoadFrom = "./charger/ChargersInUse.txt";
        else if (fileName.toLowerCase().contains("loc")) fileToLoadFrom = "./charger/location.txt";
    	else if (fileName.toLowerCase().contains("rfid")) fileToLoadFrom = "rfid.txt";
    	else if (fileName.toLowerCase().contains("command")) fileToLoadFrom = "/tmp/log/Command.txt";
    	else if (fileName.toLowerCase().contains("ids")) fileToLoadFrom = "/tmp/log/ChargingIds.txt";
    	else if (fileName.toLowerCase().contains("status")) fileToLoadFrom = "/tmp/log/Status.txt";
    	else if (fileName.toLowerCase().contains("start")) fileToLoadFrom = "./charger/ChargingStartTime.txt";
        else if (fileName.toLowerCase().contains("unlist")) fileToLoadFrom = "/tmp/log/unlisted.txt";
        else if (fileName.toLowerCase().contains("smsreg")) fileToLoadFrom = "./charger/smsRegistration.txt";
        else if (fileName.toLowerCase().contains("smscom")) fileToLoadFrom = "./charger/SMSCommunication.txt";      
        else if (fileName.toLowerCase().contains("users")) fileToLoadFrom = "./charger/registry/Users.csv";
        else fileToLoadFrom = null; 
        
    	StringBuilder sb = new StringBuilder();
        if (fileToLoadFrom != null)
        {
            List<String> inputLines = new ArrayList<String>();
        	if (newestFirst) inputLines = FaraFiles.readRowsNewestFirst(fileToLoadFrom, maxRows);
        	else inputLines = FaraFiles.readRowsOldestFirst(fileToLoadFrom, maxRows);

            for (String s : inputLines)
            {
                // Rows are text in the page: no tag can be formed from them
                sb.append(FaraHtml.escapeTags(s)); sb.append("<br>");  
            }
            return sb;
        }
        return sb;
    }    

    
    /**
     * Call method to receive a content file even from another charger
     * 
     * @param ipAddress the ip address to load from
     * @param name the file to load
     * @param maxLines max lines to load
     * @param newestFirst true if load newest first
     * @return
     */
    public static String getContent(String ipAddress, String name, int maxLines, boolean newestFirst)
    {    	
        String port = "";
        
        if (!ipAddress.contains(":")) port = FaraWebApi.HTTP_PORT.equals("80") ? "" : ":" + FaraWebApi.HTTP_PORT;

        String urlString = "http://" + ipAddress + port +"/content/?name=" + name + "&" +
                "rows=" + maxLines;
        
        if (!newestFirst) urlString += "&order=old";
    	
        String result;
  
        try { result = get(urlString); }
        catch (Exception e)
        { result = "Charger unavailable<br>"; }
        
        return result;
    }
    
    
    
    /**
     * Loads the given url with HTTP GET, trying twice with a longer timeout
     * on the second trial. Loading from the own host is refused.
     */
    public static String get(String url) throws Exception
    {
    	if (!url.contains(ipAddress()) && !url.contains(FaraHttp.hostName()))
    	{
	    	URL request = new URL(url);
	    	
	        int trial = 0;
	        Exception exception = null;
	        
	        while (trial < 2)  
	        {
	        	trial++;
	            HttpURLConnection con = (HttpURLConnection) request.openConnection();
	            con.setRequestMethod("GET");
	            con.setReadTimeout(2000*trial);
	            con.setConnectTimeout(2000*trial);
	            StringBuffer response;
	            try( BufferedReader in = new BufferedReader(
	                                     new InputStreamReader(con.getInputStream())); )
	            {
	                String inputLine; response = new StringBuffer();
	                
	                while ((inputLine = in.readLine()) != null) 
	                { response.append(inputLine); }
	                
	                return response.toString();
	                
	            } catch (Exception ex) 
	            { 
	                exception = ex;
	                Thread.sleep(100*trial);
	                System.out.println("Get failed " + ex.getMessage() + " trial: " + trial + " URL:" + url);
	                FaraFiles.appendToFile("/tmp/log/GetTimeOut", 
	                        FaraDates.getDateTimeNow() + " " + url);
	            }
	            finally
	            { con.disconnect();  }
	        }
	        
	        if (exception != null) throw exception;
    	}
    	else
    	{
    		Log.warning("Cannot load from own host with Http Get");
    	}
        return "";  
    }

    public static String ipAddress() { return FaraHttp.ipAddress(); }
}
