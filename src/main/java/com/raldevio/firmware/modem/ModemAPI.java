/*
 * Declares the modem operations that Modem implements: opening, reset, AT commands, SMS handling
 * and raw reads and writes; extending AutoCloseable lets try-with-resources call close.
 */
package com.raldevio.firmware.modem;

public interface ModemAPI extends AutoCloseable{
    
    public void open();

    public void keepOpen(boolean keepOpen);

    public void reset();
    
    void initModem();

    void atCommand(String command);
    
    public void sendMsg(String phone, String txt);

    public String signalStrength();
    
    void deleteAllMessage();
    
    void deleteMessageFromSIMCard(String id);
    
    /**
     * Returns nothing, so the listing must be fetched afterwards with read or readAll.
     */
    void getUnreadMessagesFromSIMCard();
    
    void clearALLStoredMessageOnSIMCard();

    public void write(String data);
    
    public String read();
    
    public String readAll();
    
}
