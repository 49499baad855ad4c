/*
 * Prints the results of parsing sample pilot replies so they can be checked by eye. Status strings
 * go through EVSEStatus.build, temperature strings through EVSETemperature.build, and OK-bearing
 * strings through the EVSEParser number and string helpers. Nothing is asserted; main runs the
 * three groups in order, and an exception thrown by any parse stops the output that follows.
 */
package com.raldevio.firmware;

import com.raldevio.commands.EVSEParser;
import com.raldevio.firmware.pilot.EVSEStatus;
import com.raldevio.firmware.pilot.EVSETemperature;

/**
 * Parser checks for pilot replies; main runs all three.
 */
public class TestPilot {

  /**
   * Verify parsing of pilot status replies.
   * 
   * @throws Exception e
   */
  static void testStatus() throws Exception {
    // The samples repeat one input and vary both numbers from small to large values.
    EVSEStatus status=EVSEStatus.build("OK 255 2");
    System.out.println(status.toString());
    status=EVSEStatus.build("OK 255 2");
    System.out.println(status.toString());
    status=EVSEStatus.build("OK 2 3");
    System.out.println(status.toString());
    status=EVSEStatus.build("OK 2 200");
    System.out.println(status.toString());    
    status=EVSEStatus.build("OK 30 200");
    System.out.println(status.toString());
  }
  
  /**
   * Temperature testing.
   */
  static void testTemperature()
  {
    EVSETemperature t=EVSETemperature.build("OK 203 0 230");
    System.out.println(t.toString());
    t=EVSETemperature.build("OK 1 2 3");
    System.out.println(t.toString());
  }
  

  /**
   * Verify parsing of EVSE numbers.
   */
  static void testEVSEParser() 
  {
    // Each input has text before OK, so the helpers are run on replies that do not begin with OK.
    Long[] res=EVSEParser.parseOKNumbers("Drasl OK 1 2 3");
    for(int i=0;i<res.length;i++)
      System.out.println(res[i]+" ");
    
    String s=EVSEParser.parseOKString("Drasl OK FlotturStrengur");
    System.out.println(s);
    
    long l=EVSEParser.parseOKNumber("ruslbl OK 1");
    System.out.println(l);
    l=EVSEParser.parseOKNumber("ruslbl OK 20");
    System.out.println(l);
    l=EVSEParser.parseOKNumber("ruslbl OK 123");
    System.out.println(l);
    // The same number followed by trailing spaces, to compare with the line above.
    l=EVSEParser.parseOKNumber("ruslbl OK 123  ");
    System.out.println(l);
    
    res=EVSEParser.parseOKNumbers("Drasl OK 1 22 333");
    for(int i=0;i<res.length;i++)
      System.out.println(res[i]+" ");
  }

  /**
   * Runs every test.
   * @throws Exception 
   */
  public static void main(String[] args) throws Exception {
    testStatus();
    testTemperature();
    testEVSEParser();
  }
}
