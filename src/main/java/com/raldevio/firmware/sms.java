/*
 * Sends one SMS: the first argument replaces the default number, and the later arguments, joined
 * by spaces, replace the default text. The finally block shuts down Pi4J GPIO even if sending
 * throws.
 */
package com.raldevio.firmware;

import com.raldevio.firmware.modem.Modem;
import com.pi4j.io.gpio.GpioFactory;

public class sms {
  public static void main(String[] args) {
    try {
      Modem modem=new Modem();
      modem.open();
      String pnr="+3545550100";
      String txt="Hello Sir My name is Voltcharge.";
      if(args.length>0)
        pnr=args[0];
      if(args.length>1)
        txt=args[1];
      for(int i=2;i<args.length;i++)
        txt+=" "+args[i];
      modem.sendMsg(pnr,txt);
      System.out.println("SMS sent");
      modem.close();
    }
    finally {
      GpioFactory.getInstance().shutdown();
    }
  }
}
