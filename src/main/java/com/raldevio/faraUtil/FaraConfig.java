/*
 * Keeps the charger settings in a map of keys to values, read from a text file of "key = value"
 * rows, and offers typed reads and setters over that map. The map is loaded when the class is
 * initialised. Each setter rewrites or adds a row in the file through FaraFiles and then reloads
 * the whole map. Keys are stored in lower case, so lookups ignore case, while values keep their
 * case.
 */
package com.raldevio.faraUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaraConfig {
	public static final String CONFIG_FILE = "./charger/FaraFirm.config"; // Configuration file
		
	// Configuration
	public static final String AUTHENTICATION = "Authentication";
	public static final String MAX_I = "MaxI"; 
	public static final String TOTAL_INPUT_CURRENT = "TotalInputCurrent";
	public static final String GFCI_TEST = "GfciTest";
	public static final String PILOT_HEARTBEAT = "PilotHeartbeat";
	public static final String OLD_GFCI_PIN = "OldGfciPin";
	public static final String EVSE_GFCI = "EvseGfci";
	public static final String USE_CURRENT_CONTROLLER = "UseCurrentController";
	public static final String USE_OCPP = "UseOCPP";
	public static final String END_POINT = "EndPoint";
	public static final String PORT = "Port";
	public static final String SERVICE_NAME = "ServiceName";
		
	public static int DEFAULT_MAX_I = 30; // Default max current

	/**
	 * Filled during class initialisation, so the file is read before any lookup can run.
	 */
	public static Map<String,String> configuration = loadConfig();
	
	// Set value in configuration file and reload configuration
	static public void setConfigValue(String key, String newValue) {
		key = key.trim();
		newValue = newValue.trim();
		// The row is written as "key = value"; FaraFiles picks which existing row to replace by
		// matching the key text. Reloading afterwards makes the map match the file.
		FaraFiles.addOrReplaceRowContaining(CONFIG_FILE, (key + " = " + newValue), key, true);
		reloadConfig();
	}

	public static void reloadConfig() {
		configuration = loadConfig();		
	}
	
	public static boolean existsInConfig(String key) {
		return configuration.containsKey(key.toLowerCase());		
	}
	
	public static String valueFromConfig(String key) {
		key = key.toLowerCase();
		boolean keyExists = existsInConfig(key);
		if(keyExists)
			return configuration.get(key);
		else
			return null;
	}

	/**
	 * For a missing key, both trueInConfig and falseInConfig return false, so such a key is
	 * neither true nor false. A value that is present but not one of FaraUtil.isTrue's words
	 * counts as false.
	 */
	public static boolean trueInConfig(String key) {
		key = key.toLowerCase();
		boolean keyExists = existsInConfig(key);
		if(keyExists)
			return FaraUtil.isTrue(configuration.get(key));
		else
			return false;
	}

	public static boolean falseInConfig(String key) {
		key = key.toLowerCase();
		boolean keyExists = existsInConfig(key);
		if(keyExists)
			return !FaraUtil.isTrue(configuration.get(key));
		else
			return false;
	}
	
	// Integer from config
	// If number not in configuration - return null
	public static Integer IntegerInConfig(String key) {
		key = key.toLowerCase();
		boolean keyExists = existsInConfig(key);
		Integer result = null;
		if(keyExists) {
			String value = configuration.get(key);
			result = FaraUtil.getInteger(value);
		}
		return result;
	}
	
	static public void setConfigValue(String key, Boolean newValue) {
		setConfigValue(key, String.valueOf(newValue));		
	}
	
	static public void setConfigBoolValue(String key, String newValue) {
		newValue = newValue.trim().toLowerCase();
		boolean isFalse = true;
		// Only "yes", "ok" and "true", in any case, store true. Anything else, including "on",
		// stores false, so the file ends up holding "true" or "false".
		if(newValue.equals("yes") || newValue.equals("ok") || newValue.equals("true"))
			isFalse = false;
		
		setConfigValue(key, !isFalse);		
	}
	static public void setConfigValue(String key, int newValue) {
		setConfigValue(key, String.valueOf(newValue));		
	}
	
	/**
	 * DEFAULT_MAX_I applies when the key is missing or its value is not a whole number.
	 */
	static public int maxI() {
		int result = DEFAULT_MAX_I;
		Integer maxI = IntegerInConfig(MAX_I);
		if(maxI!=null)
			result = maxI;

		return result;	
	}
	
	static public int totalInputI() { // Total input current from configuration, but never less than maxI
		// Example: MaxI 16 with TotalInputCurrent 10 gives 16, and TotalInputCurrent 40 gives 40.
		int result = maxI();

		Integer totalFromConfig = IntegerInConfig(TOTAL_INPUT_CURRENT);
		if(totalFromConfig!=null && totalFromConfig.intValue() > result)
			result = totalFromConfig.intValue(); // If we have configuration value and it is larger use configuration value

		return result;	
	}

	static public void storeMaxIToConfig(int newMaxI) {
		setConfigValue(MAX_I, newMaxI);
	}
	
	static public void storeTotalInputIToConfig(int newTotalInputI) {
		setConfigValue(TOTAL_INPUT_CURRENT, newTotalInputI);
	}
	
	
	static public String loadConfigFile() {
		return FaraFiles.loadFile(CONFIG_FILE);
	}	
	
	/**
	 * Rows that start with "#" or contain no "=" are skipped. A row is split on every "=", so
	 * "a=b=c" stores "b", and a row with nothing after "=" is dropped. A key that appears again
	 * overwrites the earlier value. For example, "MaxI = 16" maps "maxi" to "16".
	 */
	private static Map<String,String> loadConfig(){
		Map<String,String> map = new HashMap<String,String>();
		List<String> rows = FaraFiles.loadRows(CONFIG_FILE);
		for(String row:rows) {
			if(row.startsWith("#")) // Commented line - skip
				continue;
			
			if(!row.contains("=")) // Not what we looking for - skip
				continue;
			String[] cols = row.split("=");
			if(cols.length>=2) {
				String key = cols[0].toLowerCase().trim();
				String value = cols[1].trim();
				map.put(key, value);
			}
		}
		
		return map;
	}

	public static void writeConfigFile(String content) {
		FaraFiles.saveToFile(CONFIG_FILE, content);
		reloadConfig();
	}
}
