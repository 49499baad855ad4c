package com.raldevio.modem;

import com.raldevio.faraUtil.Log;
import com.pi4j.io.serial.Baud;
import com.pi4j.io.serial.DataBits;
import com.pi4j.io.serial.FlowControl;
import com.pi4j.io.serial.Parity;
import com.pi4j.io.serial.Serial;
import com.pi4j.io.serial.SerialConfig;
import com.pi4j.io.serial.SerialFactory;
import com.pi4j.io.serial.StopBits;

/**
 * Serial access to /dev/ttyAMA0 through pi4j, which uses the native libpi4j.so.
 */
public class FSerial implements AutoCloseable {
	public static final int DEFAULT_BAUD_RATE = 115200;
	
	private Serial serial = null;
	private boolean isOpen = false;
	private final int boudRate;
	
	public FSerial(int bRate) {
		this.boudRate = bRate;
	}
	public FSerial() {
		this(DEFAULT_BAUD_RATE);
	}
	
	public void open() {
			// Releases any earlier port and factory first, so calling open() twice never leaves a
			// second instance holding /dev/ttyAMA0.
			close();
			try{
				this.serial = SerialFactory.createInstance();	
				SerialConfig config = new SerialConfig();	
				config
						.device("/dev/ttyAMA0")
						.baud(Baud.getInstance(boudRate))
						.dataBits(DataBits._8)
						.parity(Parity.NONE)
						.stopBits(StopBits._1)
						.flowControl(FlowControl.NONE);		
				 serial.open(config);
				 serial.flush();
				 serial.discardOutput();
				 
				 // Set only after open, flush and discardOutput have all succeeded. Any failure is
				 // logged and leaves this false.
				 isOpen = true;
			} catch (Throwable ex) {
				ex.printStackTrace();
				Log.error("Could not init Serial from native libpi4j.so", ex);
			}
	}
	
	/**
	 * Writes command to serial. The serial must be opened first.
	 */
	public void write(String cmd) {
			try{
				if (serial ==null) {
					// Errors never reach the caller. A write before open() is only logged.
					throw new Exception("Serial is not open. Open serial before write");
				}
				if (cmd == null || cmd.length()<1) {
					return; //no command
				}
				// Placeholders are expanded before encoding. getBytes() uses the platform default
				// charset.
				cmd = toCommand(cmd);
				serial.write(cmd.getBytes());
			} catch (Exception ex) {
				Log.error("Could not write to serial:"+cmd, ex);
			} 
	}
	
	public String read() {
		int i;
		StringBuilder sb = new StringBuilder();
		try{
			if (serial ==null) {
				throw new Exception("Serial is not open."+
									"  Open serial before write");
			}
		    int bytes = serial.available();
		    while ( bytes > 0) {
		        byte[] res = serial.read();
		        for (i=0; i<res.length; i++) {
		        	sb.append((char)(res[i] & 0xFF));
		        }
		        // The 10 ms pause lets the rest of a reply arrive, so a reply split across chunks
		        // is joined into one string.
		        delay(10);
		        bytes = serial.available();
		    }		    
		}
		catch(Exception e) {
			Log.error("Could not read from serial",  e);
		}

		// Empty when nothing was available or the read failed.
		return sb.toString();
	}
	
	public int getBaudRate() {
		return boudRate;
	}
	
	/**
	 * read chars and multiple times and return result
	 * @return all read chars
	 */
	public String readAll() {
		// count++ < 3 runs the loop three times, so four reads take at least 100+20+3*20 = 180 ms
		// plus read time.
		int maxTrys = 3; //the longer the slower 
		delay(100);
		
		String s = read();
		
		delay(20);
		int count = 0;
		while(count++ < maxTrys) {
			String mr = read();
			s += mr;
			delay(20);
		}
		
		
		return s;
	}
	
	@Override
	public void close() {
		// An instance whose open failed after the port opened is closed too
		if (serial != null) {
			try {
				if (serial.isOpen()) {
					serial.close();
				}
				isOpen = false;
			} catch (Throwable ex) {
				Log.error("Could not close Serial connection",  ex);
			}
			// The factory is shut down on every close, so the next open() starts from a fresh
			// createInstance().
			SerialFactory.shutdown();
		    delay(10);
			serial = null;
			
		} else {
			// With no instance there is nothing to close, and only the flag is reset.
			isOpen = false;
		}
	}
	
	public boolean isOpen() {
		return isOpen;
	}
	
	/**
	 * Static help methods 
	 * 
	 */

	//helpers and test method
	public static void delay(int time) {
		try {
			// An interrupt is swallowed here and the thread's interrupt flag is cleared.
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Handels special character commands 
		<cr> Carriage return 0x0d (13)
		<lf> <ln> Linefeed  0x0a (10)
		<n> <lc> New line across 0x0d 0x0a
		<r> same as <cr>
		<ctrlz> control z (Can be used for AT to modem)
		<ctrl-z> control z 
		<ctrl+z> control z 
		<cz>   control z 
		<q> or <qt> is quote
		@param  text with special character commands
		@return command with special characters replaced
	 */
	public static final String cr = "\r";
	public static final String qt = "\"";
	public static final String lf = "\n";
	public static final String lc = "\r\n";
	public static final String cz =new String(new byte[]{0x1A});

	/**
	 * The patterns do not overlap, so order does not matter. "AT+CMGS=<q>123<q><cr>" becomes
	 * AT+CMGS="123" followed by \r.
	 */
	public static String toCommand(String text) {
		String cmd = text.replace("<cr>", cr);
		cmd = cmd.replace("<lf>", lf);
		cmd = cmd.replace("<ln>", lf);
		cmd = cmd.replace("<n>", lc);
		cmd = cmd.replace("<lc>", lc);
		cmd = cmd.replace("<r>",cr);
		cmd = cmd.replace("<ctrlz>",cz);
		cmd = cmd.replace("<ctrl-z>",cz);	
		cmd = cmd.replace("<ctrl+z>",cz);
		cmd = cmd.replace("<cz>",cz);
		cmd = cmd.replace("<q>",qt);
		cmd = cmd.replace("<qt>",qt);
		return cmd;
	}
	
	/**
	 * Prune formatted serial result from remove space, \n and \r  
	 * shot string with just the data in.
	 */
	public static String pruneResult(String result) {
		String s = result;
		// Trim runs before "$" is replaced, so "$GV" becomes " GV" with a leading space.
		s = s.trim();
		s = s.replace("$", " ");
		s = s.replace("\n", " ");
		s = s.replace("\r\r", "\r");
		// Two passes collapse up to four spaces into one. Five spaces still leave two.
		s = s.replace("  ", " ");
		s = s.replace("  ", " ");
		return s;
	}
	
	
	public static void main(String[] s) {
		FSerial fs = new FSerial(9600);
		long start = System.currentTimeMillis();
		for (int i=0; i<3; i++) {
			 Log.info("Test 9600 baud to pilot");
			 fs.open();
			 fs.write("$GV\r");
			 delay(300);
			  System.out.println("Result:"+fs.read());
			 
		   fs.close();
		}
		System.out.println("Open close completed:"+(System.currentTimeMillis()-start));
		System.exit(0);
	}
	
	
}
