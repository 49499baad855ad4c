/*
 * A plain bean that Gson turns into the JSON for FaraParamsHandler's get(); its single field
 * defaults to 0.
 */
package com.raldevio.http.rest.entities;

public class Parameters {

	/** Maximum available charging current
	 * 
	 */
	private long maxChargingCurrent = 0;

	public Parameters(){
		
	}
	
	public long getMaxChargingCurrent() {
		return maxChargingCurrent;
	}

	public void setMaxChargingCurrent(long maxChargingCurrent) {
		this.maxChargingCurrent = maxChargingCurrent;
	}

}
