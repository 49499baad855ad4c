/*
 * Builds one AT command from the arguments, writes it to the modem's serial port and prints the
 * pruned reply; for example, the arguments CSQ 1 give "AT+CSQ 1\r".
 */
package com.raldevio.firmware;

import com.raldevio.modem.FSerial;

public class AT {
  public static void main(String[] args) {
    System.out.println("Send AT Modem");
    FSerial fs=new FSerial();
    fs.open();
    String cmd="AT";
    if(args.length>0)
    {
      if(args[0].toUpperCase().startsWith("AT"))
        cmd=args[0];
      else
        cmd="AT+"+args[0];
    }
    // add arguments
    for(int i=1;i<args.length;i++)
      cmd+=" "+args[i];
    // end with \r if needed
    if(!cmd.endsWith("\r"))
      cmd+="\r";
    System.out.println("Send "+ cmd);
    
    fs.write(cmd);
    System.out.println(FSerial.pruneResult(fs.readAll()));
    fs.close();
    System.out.println("Done");
    Runtime.getRuntime().halt(0);
  }
}
