/*
 * Sends command strings to an RS-485 device through a Pi4J serial port. The port is opened on the
 * first send, at 19200 baud with 8 data bits, even parity, one stop bit and no flow control, and
 * it stays open until close(). received() returns fixed text and reads nothing from the port.
 */
package com.raldevio.etactica;

import com.raldevio.faraUtil.Log;
import com.pi4j.io.serial.Baud;
import com.pi4j.io.serial.DataBits;
import com.pi4j.io.serial.FlowControl;
import com.pi4j.io.serial.Parity;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.SerialConfig;
import com.pi4j.io.serial.SerialFactory;
import com.pi4j.io.serial.StopBits;

import java.io.IOException;

public class CurrentMeasure implements AutoCloseable{
    private Serial serial = null;
    private static final int BAUD_RATE = 19200;

    private boolean isOpen = false;

    public CurrentMeasure() {
    	isOpen = false;
    }

    /**
     * Errors from opening the port or from writing are logged, not thrown. A null or empty command
     * is skipped only after the port has been opened.
     */
    public void send(String cmd) {    	
        try {     	
        	if(!isOpen)
        		initSerial();
        	
            if(serial==null)
            	throw new Exception("Serial is not open. Open serial before write");

            if(cmd==null || cmd.length()<1)
            	return;
            
        	serial.write(cmd.getBytes());
        } catch (Exception ex) {
            Log.error("Could not write to serial:"+cmd, ex);
        }
    }

    public String received() {
    	String result = "Received From RS485";
    	
    	return result;
    }

    /**
     * The device path is fixed rather than looked up, so this always returns the same "/dev/"
     * name.
     */
    public static final String findSerialDevice() { 
       String device = "tty.usbserial-FTX2JQQQ";
       
        device = "/dev/"+device;        
        return device;
    }
    
    private void initSerial() throws IOException {
	  	serial = SerialFactory.createInstance();
	  	SerialConfig config = new SerialConfig();	  		  	
	  	String device = findSerialDevice();  	
	
	  	config.device(device)
	  		  .baud(Baud.getInstance(BAUD_RATE))
	  		  .dataBits(DataBits._8)
	  		  .parity(Parity.EVEN)
	  		  .stopBits(StopBits._1)
	  		  .flowControl(FlowControl.NONE);
	  	
	  	serial.open(config);
	    // Clears any pending output so the first command starts on an empty output queue.
	    serial.flush();
	  	serial.discardOutput();
	  	isOpen = true;
    }
    
    @Override
	public void close() throws IOException {
    	// Nothing was opened when nothing was sent
    	if (serial != null)
    		serial.close();
	}

	public static void main(String[] args) {
    	// ls /dev/tty* #(for mac os in the terminal)

    	try(CurrentMeasure cm = new CurrentMeasure()){
    		cm.send("rs485 command");
    		
    	}catch(Exception e) {
    		Log.error(e);
    	}
    }
}
