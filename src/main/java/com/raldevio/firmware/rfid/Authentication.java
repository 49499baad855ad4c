/*
 * Decides whether a card id may charge: with OCPP enabled the OCPP provider answers; otherwise the
 * id is looked up in a shared static map that refresh() fills from Customer.loadFromURL(). Ids not
 * in the map get limited free charges, counted in one row per id of an unlisted-card log file.
 */
package com.raldevio.firmware.rfid;

import com.raldevio.faraUtil.FaraConfig;
import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;
import com.raldevio.firmware.ocpp.OcppProvider;

import java.util.HashMap;
import java.util.Map;

public class Authentication {
  public static final int NUMBER_OF_FREE_CHARGES = 10;

  /**
   * Shared by all instances. hasAccess reads it without a null check, so construct an
   * Authentication before calling hasAccess.
   */
  public static Map<String, Customer> accessMap;

  public Authentication() {
    accessMap = refresh();
  }


  public static synchronized Map<String, Customer> refresh() {
    Map<String, Customer> newMap = new HashMap<String, Customer>();
    try {
      newMap = Customer.loadFromURL();
    } catch (Exception ex) {
      Log.error("Error when loading user access file", ex);
    }
    // If loading fails, the empty map is returned and every card then counts as unlisted.
    return newMap;

  }


  public static synchronized Customer getCustomer(String id) {
    if (accessMap == null)
      accessMap = refresh();
    return accessMap.get(id);
  }

  public boolean hasAccess(OcppProvider ocpp, String id) {
    boolean hasAccess = false;
    if (ocpp.isEnabled()) {
      hasAccess = ocpp.authenticate(id);
      return hasAccess;
    }

    hasAccess = accessMap.get(id) != null;

    if (hasAccess == false) {
      String line = FaraFiles.getRow("/tmp/log/unlisted.txt", id);

      if (line == null) {
        // First time this unlisted card is seen
        String timestamp = FaraDates.getDateTimeNow();
        line = id + ", 1" + ", " + timestamp + ", " + System.currentTimeMillis();
        FaraFiles.appendToFile("/tmp/log/unlisted.txt", line);
        hasAccess = true;
      } else {
        String[] cols = line.split(",");

        if (cols.length > 1) {
          int charges = Integer.parseInt(cols[1].trim());
          // The stored count is the number of earlier attempts. The first scan writes 1, and
          // counts 1 to 9 pass, so a new card gets 10 allowed attempts. The count keeps rising
          // after access is denied.
          hasAccess = charges < NUMBER_OF_FREE_CHARGES;

          charges++;
          FaraFiles.deleteRowFromFile("/tmp/log/unlisted.txt", id);
          String timestamp = FaraDates.getDateTimeNow();
          line = id + ", " + charges + ", " + timestamp + ", " + System.currentTimeMillis();
          FaraFiles.appendToFile("/tmp/log/unlisted.txt", line);

        }
      }
    }

    return hasAccess;
  }

  public static boolean authenticationRequired() {
    return FaraConfig.trueInConfig("Authentication");
  }

  
}
