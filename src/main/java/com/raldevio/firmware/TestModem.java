/*
 * Console terminal to the modem: main reads lines from standard input until quit (in any case) and
 * hands each one to send. send matches local words by prefix (open, init, delay, reset, all, me,
 * sms) and sends any other line as an AT command. It then waits afterSendDelay ms and prints the
 * pruned modem reply.
 */
package com.raldevio.firmware;

import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.firmware.modem.Modem;
import com.raldevio.modem.FSerial;

import java.util.Scanner;
import java.util.logging.Logger;

/**
 * Test modem. 
 */
public class TestModem {
  final Logger log=Logger.getLogger(ModemGUI.class.getName());
  private Modem modem=new Modem();  
  /**
   * Wait in milliseconds before reading a reply; only the delay command changes it.
   */
  private int afterSendDelay=0;

  public TestModem()
  {
    modem.open();
  }
  
  private void send(String text) {
      if(text.toLowerCase().startsWith("open")) {
          long start=System.currentTimeMillis();
          modem.open();
          String res="Serial port reopened in "+(System.currentTimeMillis()-start)+" ms";
          toOutput(res);
      } else if (text.toLowerCase().startsWith("init")) {
          modem.initModem();
      } else if (text.toLowerCase().startsWith("delay ")) {
          String ds=text.substring(text.indexOf(" ")+1);
          afterSendDelay=Integer.parseInt(ds);
          toOutput("New delay "+ds);
      } else if (text.toLowerCase().startsWith("reset")) {
          toOutput("Reset");
          modem.reset();
      } else if (text.toLowerCase().startsWith("all")) {
          modem.getUnreadMessagesFromSIMCard();
      } else if (text.toLowerCase().startsWith("me")) {
          modem.sendMsg("+3545550100","Hi Alex. I am Voltcharge");
      } else if (text.toLowerCase().startsWith("sms ")) {
          int pStart=text.indexOf(" ");
          // For "sms 123 hello there", the phone is "123" and the text is "hello there".
          int pStop=text.indexOf(" ",pStart+1);
          String phone=text.substring(pStart+1, pStop).trim();
          String txt=text.substring(pStop+1).trim();
          log.info("SMS:"+phone+" "+txt);
          modem.sendMsg(phone,txt); 
      } else {
          System.out.println("send to modem:"+text);
          modem.atCommand(text);
      }
      // Every branch, open and delay included, ends by reading and printing what the modem
      // returns.
      FaraUtil.delay(afterSendDelay);
      String res=modem.readAll();
      toOutput(res);
  }

  
  /**
   * Print commands to output (removing prefix).
   * @param res result
   */
  private void toOutput(String res)
  {
    System.out.println(FSerial.pruneResult(res));
  }

   
  public static void main(String[] args) {
    TestModem tm=new TestModem();
    String cmd="";
    System.out.println("Test modem commands");
    Scanner sc=new Scanner(System.in);
    while(true) {
      System.out.print("cmd: ");
      cmd=sc.nextLine();
      // quit is checked before send, so it never reaches the modem.
      if(cmd.equalsIgnoreCase("quit"))
	break;
      tm.send(cmd);
    }
    sc.close();
  }
}
