/*
 * Holds four temperature readings in tenths of a degree Celsius, parsed by build from a pilot chip
 * reply, with NO_MEASURE marking a missing reading. currentTemp picks the one reading that the
 * threshold checks, the plausibility check invalidResult and the display string all use. Because
 * they share that value, they always agree on which sensor counts.
 */
package com.raldevio.firmware.pilot;

import com.raldevio.commands.EVSEParser;

import java.text.DecimalFormat;

/**
 * A value that involves temperature measuring has 4 readings (see below for comments)
 * 
 * This is use by the pilot chip
 * 
 */
public class EVSETemperature {

	public static final int DS3231_TEMP = 0;
	public static final int MCP9808_TEMP = 1;
	public static final int TMP_007_TEMP = 2;
	public static final int RALDEVIO_TEMP = 3;


	
	//this stop pilot chip take mesure of 1 or 0
	public static final int CURRENT_TEMP_MEASURE_COL = 0; // 0 sets current measure to Column T on pilot chip
	public static final int CURRENT_TEMP_MEASURE_LED = 1; // 1 sets current measure to LED T on pilot chip
	

	/**
	 * Thresholds in tenths of a degree: 660 is 66.0 °C for tempToHigh, and 500 is 50.0 °C for
	 * overCoolDownThreshold. They are not final, so a change at runtime affects every instance.
	 */
	public static int RALDEVIO_MAX_TEMP_CELC_TENTHS_DEGREE = 660;
	public static int COOL_DOWN_THRESHOLD_CELC_TENTHS_DEGREE = 500;
	
	
	public static final String EV_GET_TEMPERATURE = "$GP";
	public static final String EV_GET_OVER_TEMPERATURE_THRESHOLD = "$GO";
	public static final String EV_SET_TEMPERATURE_THRESHOLD = "$SO";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_20 = "$SO 200 200";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_30 = "$SO 300 300";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_40 = "$SO 400 400";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_50 = "$SO 500 500";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_60 = "$SO 600 600";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_65 = "$SO 650 650";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_68 = "$SO 680 680";
	public static final String EV_SET_TEMPERATURE_THRESHOLD_70 = "$SO 700 700";
	
	/**
	 * Sentinel for a missing reading; build also maps any value whose magnitude reaches it to
	 * this.
	 */
	public final static long NO_MEASURE = 999999;
	public final long ds3231temp;
	public final long mcp9808temp;
	public final long tmp007temp;
	public final long raldeviotemp;

	
	/**
	 * Replaced in each constructor by the four readings in field order, so indexes 0 to 3 match
	 * the *_TEMP constants.
	 */
	public long[] measures = new long[]{NO_MEASURE,NO_MEASURE,NO_MEASURE,NO_MEASURE};
	
	public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("#0.0");

	public EVSETemperature() {
		this(NO_MEASURE, NO_MEASURE, NO_MEASURE, NO_MEASURE);
		
	}
	public EVSETemperature(long ds3321, long mcp, long tmp007,long raldevioTmp) {
		this.ds3231temp = ds3321;
		this.mcp9808temp = mcp;
		this.tmp007temp = tmp007;
		this.raldeviotemp = raldevioTmp;
		

		this.measures = new long[]{this.ds3231temp, this.mcp9808temp, this.tmp007temp
				,this.raldeviotemp
		};
	}
	

	/**
	 * Missing numbers, -1 and magnitudes of NO_MEASURE or more all become NO_MEASURE; e.g. a parse
	 * of [250, 263] gives readings 250, 263, NO_MEASURE, NO_MEASURE.
	 */
	public final static EVSETemperature build(String cmd) {
		cmd = cmd.trim();
		Long numbers[] = EVSEParser.parseOKNumbers(cmd);
		long tenthOfCelcFrom1 = NO_MEASURE;
		long tenthOfCelcFrom2 = NO_MEASURE;
		long tenthOfCelcFrom3 = NO_MEASURE;
		long tenthOfCelcFrom4 = NO_MEASURE;		
		
		if (numbers.length > 0  && numbers[0] !=-1 && Math.abs(numbers[0]) < NO_MEASURE)
			tenthOfCelcFrom1 = numbers[0];
		if (numbers.length > 1 && numbers[1] !=-1 && Math.abs(numbers[1]) < NO_MEASURE)
			tenthOfCelcFrom2 = numbers[1];
		if (numbers.length > 2 && numbers[2] !=-1  && Math.abs(numbers[2]) < NO_MEASURE)
			tenthOfCelcFrom3 = numbers[2];
		if (numbers.length > 3 && numbers[3] !=-1  && Math.abs(numbers[3]) < NO_MEASURE)
			tenthOfCelcFrom4 = numbers[3];
		
		
		return new EVSETemperature(tenthOfCelcFrom1,tenthOfCelcFrom2, tenthOfCelcFrom3, tenthOfCelcFrom4);
	}
	
	public boolean tempToHigh() {
		long temperature = currentTemp();
		if (temperature != NO_MEASURE && temperature > RALDEVIO_MAX_TEMP_CELC_TENTHS_DEGREE)
			return true;
		return false;
	}

	/**
	 * returns true if temperature is above the cool down threshold.
	 * @return
	 */
	public boolean overCoolDownThreshold() {
		if (currentTemp() != NO_MEASURE && currentTemp() > COOL_DOWN_THRESHOLD_CELC_TENTHS_DEGREE)
			return true;
		else
			return false;
	}
	
	/**
	 * Invalid when there is no reading, when its magnitude exceeds 2000 (200.0 °C), or when it
	 * differs by more than 100 (10.0 °C) from a previous valid reading; e.g. 450 then 560 is
	 * invalid, while 450 then 540 is not.
	 */
	public boolean invalidResult(EVSETemperature prevMeasure) {
		long measure = currentTemp();		
		boolean isInvalid =  measure == NO_MEASURE 
				|| Math.abs(measure) > 2000 
				;
		
		if (isInvalid == false && prevMeasure != null) { //compare with prev one, shouldn't flip up more than 10 degree at normal times			
			if (prevMeasure.isNoMeasure() == false && Math.abs(measure - prevMeasure.currentTemp()) > 100)
				isInvalid = true;
				
		}
		
		return isInvalid;
	}

	public boolean isNoMeasure() {
		if (currentTemp()  == NO_MEASURE)
			return true;
		else
			return false;
	}
	@Override
	public String toString() {
		return this.ds3231temp + " "+this.mcp9808temp+" "+ this.tmp007temp+" "+ this.raldeviotemp;
	}
	
	/**
	 * Only measures[1] treats 0 as absent; a NO_MEASURE there is returned as is, with no fallback.
	 */
	public long currentTemp() {
		long measure = measures[1]; // falls back to measure 0 when measure 1 is zero
		if ( measure == 0)
			measure = measures[0];
		
		return measure;
	}
	
	public String currentTempStr() {
		long measure = currentTemp();
		
		// No reading gives " unknown", a magnitude over 2000 gives " unavailable", and anything
		// else prints with one decimal, e.g. 253 gives "25.3".
		if (isNoMeasure())
			return " unknown";
		else if (invalidResult(null))
			return " unavailable";
		else {
			double celc = measure / 10.0;		
			return DECIMAL_FORMAT.format(celc);
		}
	}

	

	
}
