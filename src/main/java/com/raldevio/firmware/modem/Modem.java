package com.raldevio.firmware.modem;

import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.Log;
import com.raldevio.modem.FSerial;
import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.PinState;
import com.pi4j.io.gpio.RaspiPin;

/**
 * Every public operation first calls open(), so callers need not open the port themselves.
 */
public class Modem implements ModemAPI {
    static final int                        BAUD_RATE               = 115200;
    static final String
        cr                                                          = "\r"
    ,   qt                                                          = "\""
    ,   cz                                                          = FSerial.cz
    ;

    /**
     * Picks how the phone number's end is found in getPhoneNrFromMsg.
     */
    private boolean                         ISUG95                  = false;

    // GPIO objects
    private static GpioController           GPIO;
    /**
     * These fields are static, so all instances share one reset line, which the first
     * constructor provisions.
     */
    private static GpioPinDigitalOutput
                                            RESET;

    private final FSerial                 serial;
    
    private boolean                         keepOpen                = false;
    
    
    public Modem() {
        this(true);
    }
    
    /**
     * The reset line starts LOW; reset() pulses it HIGH.
     */
    public Modem(boolean keepOpen){
        this.keepOpen = keepOpen;
        // Set up Pi4J GPIO
        // pi4j refuses a second provision of a pin, so it is provisioned once
        if (RESET == null) {
            GPIO                                                    = GpioFactory.getInstance();
            // Provision GPIO pin as an output pin and set Gateway Reset line low
            RESET                                                   = GPIO.provisionDigitalOutputPin(RaspiPin.GPIO_08, PinState.LOW);
        }
		serial 														= new FSerial();
    }

    @Override
    public void sendMsg(String phone, String txt){
        // The first read drains pending modem output before the send command.
        open();
        read();
        txt                                                         = toIsl(txt);
        // Numbers shorter than five characters are logged and nothing is written.
        if((phone != null) && (phone.length()>=5)) {
            String smscmd 											= "AT+CMGS=<q>" + phone + "<q><r>";

            serial.write(smscmd);
            FSerial.delay(50);
            // Wait for response
            String pr 												= serial.read();
            // Up to five more reads, 50 ms apart, stop at the first non-empty reply.
            FSerial.delay(50);
            // retry a few times while the response is still empty
            for(int trials = 0; trials++ < 5 & pr.length() < 1;){
                pr 														= serial.read();
                FSerial.delay(50);
            }

            serial.write(txt + "<cz>");
            FSerial.delay(50);
        } else {
			Log.warning("Will not send to invalid number:" + phone);
        }
    }

    @Override
    public void close(){
        // With keepOpen set this does nothing, so try-with-resources leaves the port open.
        if(!keepOpen){
            serial.close();
        }
    }

    @Override
    public void open() {
		// Without keepOpen, serial.open() runs again even when the port is already open.
		if (serial.isOpen() && keepOpen) {
			return;
		}
        serial.open();
    }
    
     /**
     * keep serial open  after read or write ?
     * @param keepOpen
     */
    @Override
    public void keepOpen(boolean keepOpen){
        this.keepOpen = keepOpen;
    }

    /**
     *
     * @return the modem's reply to the signal strength query
     */
    @Override
    public String signalStrength(){
        atCommand("AT+CSQ");
        // The reply is read straight after the command with no delay.
        return serial.readAll();
    }

    @Override
    public void atCommand(String command){
        open();
        // A trailing CR is appended only when missing, so callers that already add cr send exactly
        // one.
        if (!command.endsWith(cr)) {
            command 												= command+cr;
        }
        write(command);
    }
    
    @Override
    public void write(String data){
        open();
        if(serial == null){
            Log.info("Cannot write to serial. Serial is not available");
            return;
        }
        serial.write(data);
    }
    
    @Override
    public String read(){
        open();
        return serial.read();
    }
    
    @Override
    public String readAll(){
        open();
        return serial.readAll();
    }

    /**
     *delete all Messages on the Modem
     */
    @Override
    public void deleteAllMessage(){
        // Delete flag 4 removes every stored message; the index 1 is then ignored.
        atCommand("AT+CMGD=1,4");
    }
    
    /**
     * init the Modem for texting
     */
    @Override
    public void initModem(){
        // The commands go out 50 ms apart and their replies are not read here.
        String cmd;
        // set baudrate 115200
        cmd 														= "AT+IPR=";
        cmd 														= cmd + Integer.toString(BAUD_RATE);
        cmd 														= cmd + cr;
        atCommand(cmd);
        FSerial.delay(50);
        // set text mode
        cmd                                                         = "AT+CMGF=1" + cr;
        atCommand(cmd);
        FSerial.delay(50);
        // set Phone book memory
        cmd                                                         = "AT+CPBS=" + qt + "SM" + qt + cr;
        atCommand(cmd);
        FSerial.delay(50);
        // use SIM Card to store SMS
        cmd                                                         = "AT+CPMS=" + qt + "SM" + qt + cr;
        atCommand(cmd);
        FSerial.delay(50);
        // set CharSet
        cmd                                                         = "AT+CSCS=" + qt + "GSM" + qt + cr;
        atCommand(cmd);
        FSerial.delay(50);
        // new Message Indication
        cmd                                                         = "AT+CNMI=2,0,0,0,0" + cr;
        atCommand(cmd);
        FSerial.delay(50);
        // remove all Messages on the SIM Card
        deleteAllMessage();
        FSerial.delay(50);
    }
    
    @Override
    public void deleteMessageFromSIMCard(String id){
        Log.debug("Delete:" + id);
        String msg;
        msg 														= "AT+CMGD=";
        msg 														+= id;
        msg 														+= cr;
        // The id is sent unchecked, in the form getIdFromMsg returns.
        atCommand(msg);
    }

    @Override
    public void getUnreadMessagesFromSIMCard(){
        Log.debug("get unread SMS on Modem");
        String cmd;
        // reading unread Messages
        cmd                                                         = "AT+CMGL=" + qt + "REC UNREAD" + qt + cr;
        atCommand(cmd);
    }
    
    void textMode(){
        String cmd;
        cmd                                                         = "AT+CMGF=1" + cr;
        atCommand(cmd);
    }
      
    /**
     * delete all Messages on SIMCard
     */
    @Override
    public void clearALLStoredMessageOnSIMCard(){
        String  msg;
        msg                                                         = "AT+CMGD=1,4" + cr;
        atCommand(msg);
        FSerial.delay(100);
    }
    
    /**
     * Reset the Modem with GPIO
     */
    @Override
    public void reset(){
        if(RESET == null){
            Log.error("Cannot reset modem. Native GPIO is not available");
            return;
        }
        Log.debug("Reset Modem ...");
        // The modem is held in reset for one second, then released.
        RESET.high();
        waitSek(1);
        RESET.low();
        Log.debug("Reset completed");
    }  
    
    /**
     * wait for seconds, capped at 10 seconds
     * @param sek
     */
    static public void waitSek(double sek){
        // Only the upper bound is capped: 2.5 waits 2500 ms, 30 waits 10000 ms.
        sek                                                         = Math.min(10, sek);
        FSerial.delay((int) (1000 * sek));
    }
    
    String getPhoneNrFromMsg(String m){
        Log.debug("get Phone:" + m);
        // Returns "" when no number is found.
        String  pnr                                                 = "";
        int 
                sPos                                                = m.indexOf("\",\"");
        // the separator must come after the message header
        if(sPos > 5){
            // On the sample, the first quote-comma-quote sits at 18, so the number starts at 21.
            sPos                                                    += 3;
            // we expect the phonenumber is enclosed by ",", string sample is; +CMGL: 1,"REC READ","+490000000000",,"2022/09/02,09:48:13+08"
            int ePos                                                = m.indexOf("\",\"", (sPos+5));
            // Without ISUG95 the end must be a quote-comma-quote. With ISUG95 any quote-comma ends
            // it, at 34 on the sample, giving "+490000000000".
            Log.debug("ePos:" + ePos);
            if(ISUG95)
            {
                ePos                                                    = m.indexOf("\",", (sPos+5));
            }    
            if(ePos > sPos){
                pnr                                                 = m.substring(sPos, ePos);
            }
        }
        return pnr;
    }

    // sample string for the sms ID ; +CMGL: 1,"REC READ","+490000000000",,"2022/09/02,09:48:13+08"
    String getIdFromMsg(String m){
        String  id;
        id                                                          = "";
        // On the sample, "CMGL:" is at 1, so the id starts at 6.
        int sPos                                                    = m.indexOf("CMGL:");
        if(sPos >= 0){
            // skip "CMGL:"
            sPos                                                    += 5;
            // the id ends at the first ",\"" after the prefix
            int ePos                                                = m.indexOf(",\"", (sPos-1));
            // On the sample, the first comma-quote is at 8, so substring(6, 8) is " 1", and trim
            // gives "1".
            if(ePos > sPos){
                id                                                  = m.substring(sPos, ePos);
                id                                                  = id.trim();
            }
        }
        return id;
    }
    
    // sample string for the SMS text ; 
    // +CMGL: 1,"REC READ",,,"02/12/19,08:07:17+08"
    // hello
    // OK    
    String getTxtFromUG95Msg(String m){
        String  txt;
        txt                                                          = "";
        int sPos                                                    = m.lastIndexOf("\"");
        // Everything after the last quote is kept. On the sample that is "hello" plus the trailing
        // "OK" line.
        if(sPos > 10){
            // the text follows the last quote
            txt                                                    = m.substring(sPos+1);
            txt                                                  = txt.trim();
        }
        return txt;
    }
    
    /**
     * query the modem's identity and state
     */
    void checkModemType(){
        String cmd;
        // get Modem Type
        Log.debug("Ask for modem state");
        cmd                                                         = "AT+CIMI";
        // Replies are left unread; a later read() or readAll() picks them up.
        atCommand(cmd);
        FSerial.delay(50);
        cmd                                                         = "AT";
        atCommand(cmd);
        FSerial.delay(50);
        cmd                                                         = "AT+QINISTAT";
        atCommand(cmd);
        FSerial.delay(50);
        cmd                                                         = "AT+CGMM";
        atCommand(cmd);
        FSerial.delay(50);
    }
    
    public static String toIsl(String msg){
	    return FaraUtil.toIsl(msg);
    }
}
