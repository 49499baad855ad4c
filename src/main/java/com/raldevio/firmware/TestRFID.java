/*
 * Manual RFID reader checks. testFileRFID polls a FileRFID every 50 ms for sek seconds, prints
 * each non-empty id and pauses one extra second after each. testpi4jRFID polls a pi4jRFID every 2
 * s without end. main runs the file reader for 600 s.
 */
package com.raldevio.firmware;

import com.raldevio.firmware.rfid.FileRFID;
import com.raldevio.firmware.rfid.RfidAPI;
import com.raldevio.firmware.rfid.pi4jRFID;

public class TestRFID  {

  static void testpi4jRFID() throws InterruptedException
  {
    RfidAPI rfid=new pi4jRFID();
    System.out.println("RFID Tester Ready.  Try Scanning some Tags");
    rfid.start();
    while(true) {
      Thread.sleep(2000);
      String id = rfid.received();
      if(id != null && id.length() > 0)
        System.out.println(id);
    }
  }

  static void testFileRFID(int sek) throws InterruptedException {
    RfidAPI rfid = new FileRFID();
    rfid.start();
    // For example, 600 s becomes 600000 ms.
    int ms = sek * 1000;
    long end = System.currentTimeMillis() + ms;
    while ( System.currentTimeMillis() < end ) {
      String id = rfid.received();
      if(id.length() > 0) {
        System.out.println(id);
        Thread.sleep(1000);
      }
      Thread.sleep(50);
    }
  }
  
  public static void main(String[] args) throws InterruptedException {
    testFileRFID(600);
  }
}
