/*
 * Reads card scans by polling a text file another process appends to. Each received() call asks
 * checkRFIDEvent for a new line, which reads the file tail at most once per 2000 ms and only when
 * the file grew and its last line changed. received() then picks the card code out of the
 * space-separated line, using the nested RFID class to decode bit-string rows. The poll time and
 * file size are static and shared by all instances, while the last line seen belongs to each
 * instance.
 */
package com.raldevio.firmware.rfid;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileRFID implements RfidAPI {

  static final int MIN_CHECK_INTERVAL = 2000; // 2 seconds
  public static final String RFID_FILE_NAME = "rfid.txt";
  private String lastRFIDLine = "";
  
  private static long lastCheck = 0;
  private static long lastFileSize = 0;
  private static final byte[] buffer = new byte[512]; 

  public FileRFID() {
    start();
  }


  @Override
  public void start() {
    Log.info("Will monitor RFID file: " + RFID_FILE_NAME);
    // Scans written before monitoring starts are discarded along with the file.
    FaraFiles.deleteFile(RFID_FILE_NAME);
    // The file starts anew, so its new rows are read from the start
    lastFileSize = 0;

  }


  @Override
  public void stop() {
    Log.info("Stop monitoring RFID file: " + RFID_FILE_NAME);
  }

  @Override
  public String received() {
    long start = System.currentTimeMillis();
    String line = "";
    try {

      line = checkRFIDEvent();
      // The empty string means no new scan. A row of four characters or fewer, or one without
      // spaces, is returned as read.
      if (line != null && line.length() > 4) {
        String[] cols = line.split(" ");

        // This is checked first: a third column containing 56 returns column 1 without decoding
        // bits.
        if (cols.length > 2 && cols[2].contains("56")) {
          return cols[1];
        }

        // Four-column rows return the card code decoded from the bits in column 0, not column 1.
        if (cols.length == 4) {
          RFID rfid = RFID.build(line);
          return rfid.cardCode();
        }

        // Two columns give the first column. Three, or five or more, give the second.
        if (cols.length == 2) {
          return cols[0];
        }

        if (cols.length > 1) {
          return cols[1];
        }
      }
    } catch (Throwable e) {
      Log.error(e.getMessage(), e);
      // A row that can't be read gives no card
      line = "";
    }
    long end = System.currentTimeMillis();
    Log.debug("RFID read in " + (end - start) + " ms");
    return line;
  }

  String parseRFIDBits(String inputRow) {
    // Decodes one row directly, without the file checks, the same way received() does for
    // four-column rows.
    RFID rfid = RFID.build(inputRow);
    return rfid.cardCode();


  }



  private String checkRFIDEvent() throws IOException, InterruptedException {
    long now = System.currentTimeMillis();
    // Calls within 2000 ms of the previous check return empty without touching the file.
    if (now - FileRFID.MIN_CHECK_INTERVAL < lastCheck) {
      return "";
    }
    
    lastCheck = System.currentTimeMillis();
    Thread.sleep(100);
    File rfidFile = new File(RFID_FILE_NAME);
    if (!rfidFile.exists()) {
      Log.debug("RFID File not found: " + rfidFile.getAbsolutePath());
      return "";
    }
    long fileSizeNow = rfidFile.length();
    // Growth of under 5 bytes counts as nothing new. A file that shrank stays silent until it
    // grows past the old size plus 5.
    if (fileSizeNow < lastFileSize + 5) {
      Log.debug("No new RFIDs in file: " + rfidFile.getAbsolutePath());
      return "";
    }      
    
    String result = "";
    try (RandomAccessFile rfidInput = new RandomAccessFile(rfidFile, "r")) {
      // Reads at most the last 508 bytes; for example, a 2000-byte file is read from offset 1492,
      // and a smaller file from 0.
      long seekPos = Math.max(0, fileSizeNow - (buffer.length - 4));
      rfidInput.seek(seekPos);
      lastFileSize = fileSizeNow;
      int len = rfidInput.read(buffer);
      result = FaraFiles.getLastCompleteLineInBuffer(buffer, len);
    }
    lastCheck = System.currentTimeMillis();
    // A line equal to the previous result returns empty, so a row is reported once. An identical
    // repeat scan is suppressed too.
    if (result.equals(lastRFIDLine)) {
      return "";
    }
    lastRFIDLine = result;
    return result;
  }


  /**
   * Column 0 holds bits as '1'/'0' characters, column 1 a number and column 2 the format. Codes
   * are decoded on first request and then cached.
   */
  static class RFID {
    final String bits;
    final int format;
    final String number;
    private String cardCode = null;
    private String faciltyCode = null;

    public RFID(String bits, int format, String number) {
      this.bits = bits;
      this.format = format;
      this.number = number;
    }

    public static RFID build(String row) {
      String b = "";
      int f = -1;
      String num = null;
      String[] cols = row.split(" ");
      // Rows without exactly four columns get empty bits, so both codes decode to empty strings.
      if (cols.length == 4) {
        b = cols[0];
        num = cols[1];
        f = Integer.parseInt(cols[2]);
      }
      return new RFID(b, f, num);
    }

    @Override
    public String toString() {
      return bits + ", " + format + ", " + cardCode + ", " + faciltyCode + ", " + number;
    }

    public String cardCode() {
      code();
      return cardCode;
    }

    public String faciltyCode() {
      code();
      return faciltyCode;
    }

    private void code() {

      if (cardCode != null) {
        return;
      }
      if (bits == null || bits.length() < 1) {
        cardCode = "";
        faciltyCode = "";
        return;
      }

      // Any character other than '1' counts as 0. Bits are read most significant first, and a bit
      // string shorter than its format's ranges throws ArrayIndexOutOfBoundsException.
      byte[] bytes = bits.getBytes();
      for (int i = 0; i < bytes.length; i++) {
        bytes[i] = (byte) (bytes[i] == '1' ? 1 : 0);
      }

      long cCode = 0;
      long fCode = 0;

      if (format == 36) {
        for (int i = 1; i < 19; i++) {
          fCode = fCode << 1;
          fCode |= bytes[i];
        }

        for (int i = 19; i < 35; i++) {
          cCode = cCode << 1;
          cCode |= bytes[i];
        }
      } else if (format == 26) {
        // For format 26, the facility comes from bits 1-8 and the card from bits 9-24, skipping
        // bits 0 and 25. For example, 0 00000001 0000000000000101 0 gives facility 1, card 5.
        for (int i = 1; i < 9; i++) {
          fCode = fCode << 1;
          fCode |= bytes[i];
        }

        for (int i = 9; i < 25; i++) {
          cCode = cCode << 1;
          cCode |= bytes[i];
        }
      } else if (format == 35) {
        // Format 35 skips two leading bits: facility from bits 2-13, card from bits 14-33.
        for (int i = 2; i < 14; i++) {
          fCode = fCode << 1;
          fCode |= bytes[i];
        }

        for (int i = 14; i < 34; i++) {
          cCode = cCode << 1;
          cCode |= bytes[i];
        }

      } else if (format == 37) {
        for (int i = 1; i < 17; i++) {
          fCode = fCode << 1;
          fCode |= bytes[i];
        }

        for (int i = 17; i < 36; i++) {
          cCode = cCode << 1;
          cCode |= bytes[i];
        }
      } else if (format == 32) {
        for (int i = 1; i < 8; i++) {
          fCode = fCode << 1;
          fCode |= bytes[i];
        }

        for (int i = 8; i < 31; i++) {
          cCode = cCode << 1;
          cCode |= bytes[i];
        }
      } else {

        // Other formats take bits 1 to format-2 as the card code and leave the facility at 0.
        for (int i = 1; i < format - 1; i++) {
          cCode = cCode << 1;
          cCode |= bytes[i];
        }
      }

      cardCode = String.valueOf(cCode);
      faciltyCode = String.valueOf(fCode);
      // Caching means each card object is logged once, on its first decode.
      FaraFiles.appendToFile("/tmp/log/ProcessedCard.txt", this.toString());

    }



  }

  public static void main(String[] args) throws InterruptedException {

    FileRFID fr = new FileRFID();
    // Waits for a scan: received() is empty until one arrives.
    String rfid = fr.received();
    while (rfid.length() < 1) {
      Thread.sleep(50);
      rfid = fr.received();
    }
    System.out.println(rfid);


  }
}
