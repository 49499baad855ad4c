/*
 * Holds a registered card customer and builds the id-to-customer map Authentication uses. The map
 * comes from a local Users.csv when the configured access host matches this device, and from the
 * web API otherwise. Rows are comma-separated, with id, name, phone and email in columns 0, 2, 4
 * and 5. Unlisted card scans and SMS registrations, both fetched from the web API, are paired by
 * timestamp; each pair appends a Users.csv row and sends a welcome SMS. Each SMS send is logged to
 * two files.
 */
package com.raldevio.firmware.rfid;

import com.raldevio.faraUtil.FaraDates;
import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHtml;
import com.raldevio.faranet.FaraWebApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Customer {
  public final String id;
  public final String phone;
  public final String name;
  public final String email;


  /**
   * Keeps columns 0 and 3 of a row. This is the layout hasAccess writes: id, count, date text,
   * epoch millis.
   */
  static class Unlisted implements Comparable<Unlisted> {
    Long timestamp;
    String rfid;

    public Unlisted(Long ts, String rfid) {
      this.timestamp = ts;
      this.rfid = rfid;
    }


    public static List<Unlisted> fromCVSContent(String content) {
      List<Unlisted> result = new ArrayList<Unlisted>();

      // Content under 10 characters is treated as empty. Rows with fewer than four columns are
      // skipped, but a non-numeric column 3 throws NumberFormatException to the caller.
      if (content != null && content.length() >= 10) {

        String[] rows = content.split("<br>");

        for (String line : rows) {
          String[] cols = line.split(",");
          if (cols.length > 3) {
            String rfid = cols[0].trim();
            Long ts = Long.parseLong(cols[3].trim());
            result.add(new Unlisted(ts, rfid));
          }
        }
      }
      return result;
    }


    @Override
    public int compareTo(Unlisted o) {
      // The arguments are reversed, so sorting puts the newest timestamp first.
      return o.timestamp.compareTo(this.timestamp);
    }

    @Override
    public int hashCode() {
      // Equality and hash use only the timestamp, so two scans in the same millisecond count as
      // equal.
      return timestamp.hashCode();

    }

    @Override
    public boolean equals(Object obj) {
      Unlisted other = (Unlisted) obj;
      return this.timestamp.equals(other.timestamp);

    }

    @Override
    public String toString() {
      return this.timestamp + ", " + this.rfid;
    }
  }

  /**
   * An SMS registration with phone in column 1, message text in column 2 and epoch millis in
   * column 3. The text later becomes the customer name.
   */
  static class Unregistered implements Comparable<Unregistered> {
    Long timestamp;
    String phone;
    String msg;

    public Unregistered(Long ts, String phone, String msg) {
      this.timestamp = ts;
      this.phone = phone;
      this.msg = msg;
    }


    public static List<Unregistered> fromCVSContent(String content) {
      List<Unregistered> result = new ArrayList<Unregistered>();

      // Unlike Unlisted, any non-empty content is parsed.
      if (content != null && content.length() >= 1) {

        String[] rows = content.split("<br>");

        for (String line : rows) {
          String[] cols = line.split(",");
          if (cols.length > 3) {
            String phone = cols[1].trim();
            String msg = cols[2].trim();
            Long ts = Long.parseLong(cols[3].trim());

            result.add(new Unregistered(ts, phone, msg));
          }
        }
      }
      return result;
    }


    @Override
    public int compareTo(Unregistered o) {
      return o.timestamp.compareTo(this.timestamp);
    }

    @Override
    public int hashCode() {
      return timestamp.hashCode();

    }

    @Override
    public boolean equals(Object obj) {
      Unregistered other = (Unregistered) obj;
      return other.timestamp.equals(this.timestamp);
    }

    @Override
    public String toString() {
      return this.timestamp + ", " + this.phone + ", " + this.msg;
    }
  }


  public Customer(String id, String phone, String name, String email) {
    this.id = id;
    this.phone = phone;
    this.name = name;
    this.email = email;

  }

  @Override
  public int hashCode() {
    // Customers are equal by id alone, which is also the map key the loaders use.
    return id.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }

    if (obj instanceof Customer) {
      return ((Customer) obj).id.equals(this.id);
    }
    return false;
  }

  @Override
  public String toString() {
    return id + ", " + phone + ", " + name + ", " + email;
  }

  public static Customer createFromLine(String r) {
    Customer cust = null;
    String id = "";
    String phone = "";
    String name = "";
    String email = "";

    // Missing columns stay empty strings. Phone loses dashes and spaces, and email loses spaces.
    // For example, "A1, x, Ann, y, 555-12 34, a@b" gives id A1, name Ann, phone 5551234, email
    // a@b.
    String[] cols = r.split(",");

    if (cols.length > 0) {
      id = cols[0].trim().replace(",", "");
    }
    if (cols.length > 2) {
      name = cols[2].trim().replace(",", "");
    }
    if (cols.length > 4) {
      phone = cols[4].trim().replace(",", "").replace("-", "").replace(" ", "");
    }

    if (cols.length > 5) {
      email = cols[5].trim().replace(",", "").replace(" ", "");
    }

    // Ids of zero or one character give null, and every caller skips nulls, so blank rows are
    // dropped.
    if (id.length() > 1) {
      cust = new Customer(id, phone, name, email);
    }
    return cust;
  }


  public static String accessFileIP() {

    List<String> allRows = FaraFiles.loadRows("./charger/AuthenticationIP.txt");

    // The first row is used, trimmed, only if it has at least 6 characters. An empty or short file
    // falls back to the built-in host.
    if (allRows.size() >= 1 && allRows.get(0) != null && allRows.get(0).trim().length() >= 6) {
      return allRows.get(0).trim();
    } else {
      return "192.168.1.11";
    }

  }

  public static Map<String, Customer> loadFromURL() {
    Map<String, Customer> map = new HashMap<String, Customer>();
    String custIP = accessFileIP();

    // This is a contains test, not equality, so the host row may hold text around this device's
    // address. A match reads Users.csv locally instead of over the network.
    if (custIP.contains(FaraWebApi.ipAddress())) {
      Log.info("Will load customers directly from file");
      map = loadFromCSV("./charger/registry/Users.csv");
      Log.info("Number of Customers Loaded from file: " + map.size());
      return map;
    }


    try {
      Log.info("Will load customers from customer url:" + custIP);

      // The page is split on <br> into rows. On any failure the stack trace is printed and the
      // rows added so far are returned, possibly none.
      String userContent = FaraWebApi.getContent(custIP, "users", 1000, true);

      String[] lines = userContent.split("<br>");

      for (String r : lines) {
        Customer c = createFromLine(r);
        // Ids starting with Charger are dropped only on this network path; loadFromCSV keeps them.
        if (c != null && c.id != null && !c.id.startsWith("Charger")) {
          map.put(c.id, c);
        }
      }

      Log.info("Number of Customers Loaded from URL: " + map.size());

    } catch (Exception ex) {
      ex.printStackTrace();
    }

    Log.info("Number of Customers Loaded from IP:" + custIP + " = " + map.size());
    return map;
  }

  public static Map<String, Customer> loadFromCSV(String fileName) {

    Map<String, Customer> map = new HashMap<String, Customer>();
    List<String> rows = FaraFiles.loadRows(fileName);
    for (String r : rows) {
      Customer c = createFromLine(r);
      if (c != null) {
        // A later row with the same id replaces the earlier one.
        map.put(c.id, c);
      }
    }
    return map;
  }

  public static void addCustomer(String rfid, String phone, String name, String email) {
    if (name == null)
      name = "";
    if (email == null)
      email = "";

    // Column 1 holds a literal and column 3 is left empty, which puts phone at 4 and email at 5,
    // where createFromLine reads them.
    String newLine = rfid + ", New Registration, " + name + ", , " + phone + ", " + email;

    // The removal runs before the append, so a matched old row for this card isn't left beside the
    // new one.
    FaraFiles.deleteRowFromFile("./charger/registry/Users.csv", rfid + ",");
    FaraFiles.appendToFile("./charger/registry/Users.csv", newLine);
  }

  public static void addUnlistedCustomers() {

    String content = FaraWebApi.fileContent("unlistall", 100, true).toString();
    List<Unlisted> unlistedList = Unlisted.fromCVSContent(content);
    // Sorting only sets the order of the appends. Every scan is still compared with every
    // registration.
    Collections.sort(unlistedList);

    content = FaraWebApi.fileContent("smsreg", 100, true).toString();
    List<Unregistered> unregistedList = Unregistered.fromCVSContent(content);
    Collections.sort(unregistedList);

    for (Unlisted ul : unlistedList) {
      registerCustomer(ul, unregistedList);
    }

  }

  /**
   * For each registration, the durationSec gap to the scan decides the outcome. Under 120 pairs
   * them, over 450 drops the registration, and 120 to 450 keeps it for a later run.
   */
  private static void registerCustomer(Unlisted unlisted, List<Unregistered> unregistedList) {

    for (Unregistered ur : unregistedList) {
      long duration = Math.abs(FaraDates.durationSec(unlisted.timestamp, ur.timestamp));
      if (duration < 60 * 2L) {
        FaraFiles.deleteRowFromFile("./charger/registry/Users.csv", unlisted.rfid);
        // The SMS text is written as the name (column 2) and as the start of the email (column 5),
        // with the phone in column 4.
        String line = unlisted.rfid + ",Northwind," + ur.msg + ",Ekki Vita\u00f0 ," + ur.phone + "," + ur.msg + "_email@northwind.example";
        FaraFiles.appendToFile("./charger/registry/Users.csv", line);
        FaraFiles.deleteRowFromFile("./charger/smsRegistration.txt", ur.phone);

        String msg = "Velkomin(n) \u00ed Hl\u00f6\u00f0una " + ur.msg;
        sendSMSToPhone(ur.phone, msg);

      } else if (duration > 60 * 7.5) {
        FaraFiles.deleteRowFromFile("./charger/smsRegistration.txt", ur.phone);
      }
    }

  }

  public static void sendSMSToRFID(String rfid, String msg) {
    sendSMSToRFID("192.168.1.1", rfid, msg);
  }

  /**
   * Writes two trace lines, then looks the card up in Authentication's map, which loads on first
   * use, and texts that customer's phone. An unknown card sends nothing. The ip argument appears
   * only in the log line; the send uses sendSMSToPhone(phone, msg).
   */
  public static void sendSMSToRFID(String ip, String rfid, String msg) {
    try {
      FaraFiles.appendToFile("/tmp/log/sms.txt",
          "About to send test SMS using:" + ip + " to RFID:" + rfid + " at:" + FaraDates.getDateTimeNow());
      Customer c = Authentication.getCustomer(rfid);
      FaraFiles.appendToFile("/tmp/log/sms.txt", "customer is:" + c);
      if (c != null) {
        sendSMSToPhone(c.phone, msg);
      }
    } catch (Exception e) {
      Log.error(e.getMessage(), e);
    }

  }

  public static void sendSMSToPhone(String phone, String msg) {
    sendSMSToPhone("192.168.1.1", phone, msg);
  }

  public static void sendSMSToPhone(String ip, String phone, String msg) {
    // The finally block always appends this summary row to SMSCommunication.txt. It ends in the
    // router result code, or in the exception text, in which case result stays -1.
    String smsRow = "Send SMS";
    int result = -1;
    try {
      smsRow += ", " + ip + ", " + phone + ", " + msg + ", " + FaraDates.getDateTimeNow();
      FaraFiles.appendToFile("/tmp/log/sms.txt",
          "IP:" + ip + " MSG:" + msg + " Phone:" + phone + " at:" + FaraDates.getDateTimeNow());
      result = FaraHtml.sendSMSUsingRouter(ip, phone, msg);
      smsRow += ", Result, " + result;
    } catch (Exception e) {
      smsRow += ", Exception=" + e.getMessage();
      FaraFiles.appendToFile("/tmp/log/sms.txt", ", SMS Exception: " + e.getMessage());
      Log.error(e.getMessage(), e);
    } finally {
      FaraFiles.appendToFile("./charger/SMSCommunication.txt", smsRow);
      FaraFiles.appendToFile("/tmp/log/sms.txt", "-- DONE RESULT: " + result + " --");
    }

  }



  public static void main(String[] args) {
    // Runs one pass of unlisted-card registration.
    addUnlistedCustomers();
  }

}
