/*
 * Decodes card reads from a reader wired to two GPIO data lines into a facility code and a card
 * code. Interrupt callbacks on each line's falling edge append '0' or '1' to a shared bit buffer
 * and stamp the time of the last edge. A monitor thread started by start polls every 300 ms and,
 * once bits are present and no edge has arrived for over 500 ms, decodes the buffer according to
 * its bit count. Decoding stores both codes as decimal strings, logs the card code when it is
 * positive, and clears the buffer for the next read, while codeInProcess makes the callbacks drop
 * edges during decoding.
 */
package com.raldevio.firmware.rfid;

import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.firmware.pilot.Pilot;
import com.pi4j.wiringpi.Gpio;
import com.pi4j.wiringpi.GpioInterruptCallback;

import java.util.logging.Level;
import java.util.logging.Logger;

public class pi4jRFID implements RfidAPI 
{

    final Logger log = Logger.getLogger(Pilot.class.getName());
    static final int MAGIC_36B_CODE = 164; 
    /**
     * Number of bits buffered so far, kept in a char and used as the next write index; volatile
     * because the interrupt callbacks advance it while the monitor thread reads it.
     */
    private volatile char rfidBitCount = '\0';
    private long facilityCode = 0;
    private long cardCode = 0;
    final static int MAX_BITS = 100;
    /**
     * One '0' or '1' character per received bit in arrival order; clearRFID resets every slot to
     * '\0'.
     */
    private char[] rfidDatabits = new char[MAX_BITS];
    private String lastScannedFirmCode = "";
    private String lastScannedRFID = "";
    private boolean rfidMonitorRunning = false;
    final static int HID_GREEN_D0_PIN = 21;
    final static int HID_WHITE_D1_PIN = 22;
    /**
     * Time of the most recent edge; the monitor decodes only once this is more than 500 ms old.
     */
    private long lastScanTime = System.currentTimeMillis();
    private Thread rfidMonitor = null;
    /**
     * Raised by the monitor while decoding so both callbacks ignore edges; clearRFID, reached from
     * every decode branch, lowers it, and the monitor lowers it again in its finally block.
     */
    boolean codeInProcess = false;
    
    public pi4jRFID() 
    {
        // Any Throwable from setup is logged instead of thrown, so construction still returns an
        // object even if the pins were never armed.
        try
        {
            clearRFID();
            initRFIDPins();
        }
        catch (Throwable ex)
        {
            log.log(Level.SEVERE, "Unexpected error when creating RFID connection", ex);
        }
    }

    private void initRFIDPins()
    { 
        // wiringPiSetup selects wiringPi pin numbering for 21 and 22; on -1 no pin is configured
        // and no callback is registered, so no bits will ever arrive.
        if (Gpio.wiringPiSetup() == -1) 
        {
            System.out.println(" ==>> GPIO SETUP FAILED");
            return; 
        }

        Gpio.pinMode(HID_GREEN_D0_PIN, Gpio.INPUT);
        Gpio.pinMode(HID_WHITE_D1_PIN, Gpio.INPUT);
        // Pull-ups hold both lines high when idle, so each pulse from the reader shows up as a
        // falling edge.
        Gpio.pullUpDnControl(HID_GREEN_D0_PIN, Gpio.PUD_UP);
        Gpio.pullUpDnControl(HID_WHITE_D1_PIN, Gpio.PUD_UP);

         //Each falling edge on D0 records a '0' bit, on D1 a '1' bit
         Gpio.wiringPiISR(HID_GREEN_D0_PIN, Gpio.INT_EDGE_FALLING, new GpioInterruptCallback() 
         {
            @Override
             public void callback(int pin) 
             {
                 // A full buffer drops further edges; the monitor still decodes and clears it
                 if(codeInProcess || rfidBitCount >= MAX_BITS)
                 {
                    return;
                 }
                 // Post-increment writes the bit at the current count and then advances it; with 3
                 // bits buffered this fills slot 3 and leaves the count at 4.
                 rfidDatabits[rfidBitCount++] = '0';
                 lastScanTime = System.currentTimeMillis();
             }
         });

         Gpio.wiringPiISR(HID_WHITE_D1_PIN, Gpio.INT_EDGE_FALLING, new GpioInterruptCallback() 
         {
            @Override
             public void callback(int pin) 
             {
                 // A full buffer drops further edges; the monitor still decodes and clears it
                 if(codeInProcess || rfidBitCount >= MAX_BITS)
                 {
                    return;
                 }
                 rfidDatabits[rfidBitCount++] = '1';
                 lastScanTime = System.currentTimeMillis();
             }
         });
    }
    
    /**
     * Codes are built most significant bit first by shifting left and ORing in each bit. Every
     * branch ends in completeRFIDExecution, which clears the buffer, so the result is true only
     * when a positive card code was decoded.
     */
    private boolean processRFID() 
    {      
        log.info("Process RFID at time:" + System.currentTimeMillis() + " LastReadTime: " + lastScanTime);
        String bits = rfidBits();
        log.info("RFID bits:" + bits);

        // 36-bit reads skip the range loops below and take the fixed facility code set by
        // rv36BitHack.
        if (rfidBitCount == 36)                      
        { 
            rv36BitHack(); 
            return completeRFIDExecution(facilityCode, cardCode);
        } 
        if (rfidBitCount == 37)                      
        {
            //37 bits: facility code from bits 1-16, card code from bits 17-35
            for(int i = 1; i < 17; i++)
            {
                    facilityCode = facilityCode << 1;
                    facilityCode = facilityCode | (rfidDatabits[i] == '1' ? 1 : 0);
            }

            for(int i = 17; i < 36; i++)
            {
                    cardCode = cardCode << 1;
                    cardCode = cardCode | (rfidDatabits[i] == '1' ? 1 : 0);
            }  
            return completeRFIDExecution(facilityCode, cardCode);  
        }
        else if (rfidBitCount == 35)             
        {
            //35 bits: facility code from bits 2-13, card code from bits 14-33
            for(int i = 2; i < 14; i++)
            {
                    facilityCode = facilityCode << 1;
                    facilityCode = facilityCode | (rfidDatabits[i] == '1' ? 1 : 0);
            }

            for(int i = 14; i < 34; i++)
            {
                    cardCode = cardCode << 1;
                    cardCode = cardCode | (rfidDatabits[i] == '1' ? 1 : 0);
            }  
            return completeRFIDExecution(facilityCode, cardCode);  
        }
        else if (rfidBitCount == 26)                     
        {
            //Standard 26 bit format: parity bit, 8 bit facility code, 16 bit card code, parity bit
            for(int i = 1; i < 9; i++)
            {
                    facilityCode = facilityCode << 1;
                    facilityCode = facilityCode | (rfidDatabits[i] == '1' ? 1 : 0);
            }

            for(int i = 9; i < 25; i++)
            {
                    cardCode = cardCode << 1;
                    cardCode = cardCode | (rfidDatabits[i] == '1' ? 1 : 0);
            }  
            // Example: bits 1-8 as 00000001 and bits 9-24 as 0000000000000101 give facility code 1
            // and card code 5; slots 0 and 25 are never read.
            return completeRFIDExecution(facilityCode, cardCode);
        }
        else
        {
            // Any other count, including a buffer cut off at MAX_BITS, records "0" for both codes
            // and returns false.
            log.info("Unsupported RFID format on card\n");
            return completeRFIDExecution(0, 0);
        }
    }

    /**
     * received is called only for a positive card code, so a zero card code from a supported
     * format is treated like an unsupported read; the buffer is cleared either way.
     */
    private boolean completeRFIDExecution(long fc, long cc)
    {
        lastScannedFirmCode = String.valueOf(fc);
        lastScannedRFID = String.valueOf(cc);

        boolean willComplete = false;
        if(cc > 0)
        {
            willComplete = true;
            received(lastScannedRFID);
        }
        clearRFID();
        
        return willComplete;
    }
    
    public void received(String rfid)
    {
        log.info("RFID received:" + rfid);
    }
    
    /**
     * Resets the buffer, counter, codes and timestamp, and lowers codeInProcess so the callbacks
     * accept bits again; this runs at construction, after each decode, and from start and stop.
     */
    void clearRFID() {
        log.info("clear RFID bits");
        lastScanTime = 0;
        rfidBitCount = '\0';
        facilityCode = 0;
        cardCode = 0;
        for (int i = 0; i < MAX_BITS; i++) {
            rfidDatabits[i] = '\0';
        }
        codeInProcess = false;
    }
    
    private void rv36BitHack() { //36 bit cards use a fixed facility code of 164, card code from bits 19-34
        facilityCode = MAGIC_36B_CODE;
        cardCode = 0;
        for (int i = 19; i < 35; i++) {
            cardCode = cardCode << 1;
            cardCode = cardCode | (rfidDatabits[i] == '1' ? 1 : 0);
        }
    }
    
    /**
     * Puts a '|' before every group of four bits; the six bits 101100 become |1011|00.
     */
    private String rfidBits() {
        String s = "";
        for (int i = 0; i < rfidBitCount; i++) {
            if (i %4 == 0) {
                s += "|";
            }
            s += rfidDatabits[i];
        }
        return s;
    }
        
    @Override
    public synchronized void start()
    {
        // clearRFID runs here and again inside stop; stop ends any previous monitor before the
        // flag is set true for the new one.
        clearRFID();
        stop();  //stop will kill any existing threads
        rfidMonitorRunning = true;
        rfidMonitor = new Thread() {
            @Override
            public void run() 
            {
                try 
                {
                    while (rfidMonitorRunning) 
                    {                        
                        // With a 300 ms poll, a read is decoded roughly 500 to 800 ms after its
                        // last edge; with the last edge at 1000 ms, a check at 1300 waits and a
                        // check at 1600 decodes.
                        sleep(300);
                        long now = System.currentTimeMillis();
                        if (rfidBitCount > 0 && (now > (lastScanTime + 500))) 
                        {
                            codeInProcess = true;
                            try
                            {
                                processRFID();
                            }
                            finally
                            {
                                codeInProcess = false;
                            }
                        }
                    }
                } catch (InterruptedException e) 
                {
                    // The interrupt from stop usually lands in sleep. The thrown exception ends
                    // this thread only, and the flag is left to a monitor that start began since.
                    synchronized (pi4jRFID.this) {
                        if (rfidMonitor == this)
                            rfidMonitorRunning = false;
                    }
                    throw new RuntimeException("RFID thread interrupted gracefully");
                }
            }
        };
        rfidMonitor.start();
    }
   
    @Override
    public synchronized void stop() 
    {
        clearRFID();
        if (rfidMonitor != null) 
        {
            rfidMonitorRunning = false;
            // Clearing the flag first lets a monitor that is awake leave its loop, and the
            // interrupt then wakes one that is blocked in sleep.
            FaraUtil.delay(50);
            rfidMonitor.interrupt();
            rfidMonitor = null;
        }
    }

    @Override
    public String received() 
    {
        // Prints the last stored facility and card code strings; the return value is always null.
        System.out.println("FCOD:" + lastScannedFirmCode);
        System.out.println("RFID:" + lastScannedRFID);        
        return null;
    }  
}
