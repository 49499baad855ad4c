/*
 * Declares the file path and the eight column titles of a usage table, with private fields for a
 * single usage record. The constructor, log and main have empty bodies, so none of the fields is
 * ever set.
 */
package com.raldevio.http.rest.entities;

public class UsageEntity 
{
    public static final String FileName = "./charger/registry/Notkun.csv";

    public static final String Notkun[] = {
	        "Notandi","Stöð","IP tala", "Dagur", "Hleðslutími" , "Tengitími", "kwh","Verð" };

    private  String  notandi;
    private  String  stod;
    private  String  ip;
    private  long chargeTime;
    private  long kwh;
    private  long price;
    private  boolean  charging;
    private  long startTime;
    private  long endTime;
    
    public UsageEntity() {
        
    }
    
    public void log( String line ) {
    }


    

    public static void main(String[] args) {
        
    }
}
