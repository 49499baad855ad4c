/*
 * Coordinates the current limit of several chargers on one supply by exchanging state over UDP
 * multicast. Each instance keeps a map of every charger's ChargerState keyed by id, filled by a
 * background receiver thread and by its own updates. tuneMaxI reads that map, chooses whether to
 * disable, enable, raise or lower this charger's pilot limit, and then broadcasts the result.
 * Callers use beginCharging, then charging repeatedly, then stopCharging. Subclasses supply
 * shouldEnable and shouldDisable to decide which chargers take turns when current is short.
 * Entries with old heartbeats are dropped at the start of each tune.
 */
package com.raldevio.firmware.icontrol;

import com.raldevio.faraUtil.FaraFiles;
import com.raldevio.faraUtil.FaraUtil;
import com.raldevio.faraUtil.Log;
import com.raldevio.faranet.FaraHttp;
import com.raldevio.firmware.Firmware;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uses UDP multicast to communicate between chargers in a shared current situation.  Each charger
 * broadcasts its state and the others adjust their own current to compensate.
 */
public abstract class CurrentController implements Closeable, IChargerController {
  /**
   * charging() adds a random extra of up to this same amount to each wait before retuning.
   */
  public static final int MIN_UPDATE_TIME = 20 * 1000;        // 20 seconds
  /**
   * Entries not refreshed within this many milliseconds are removed by garbageCollection; a
   * received record's heartbeat is the time it arrived.
   */
  public static final int MIN_HEARTBEAT_INTERVAL = 100 * 1000;             // heartbeat less than this cause deletion
  public final static boolean useDummyTestIP = true;

  public final static String socketIP = "230.0.0.0";
  public final static int socketPort = 4446;

  // max current allowed from the utility input panel
  public final int iMaxTotalInput;
  /**
   * Cap for this charger alone; shouldIncrease stops raising at this value, and iMaxNow returns it
   * when coordination is off.
   */
  public final int iMaxCharger;

  public final Firmware firmware;

  /**
   * Key of this charger's own entry in chargersStateMap; myState() looks it up, so that entry must
   * stay in the map.
   */
  private final String id;
  public final boolean enabled;
  private DatagramSocket sendSocket = null;
  private MulticastSocket recieverSocket = null;                        // used to keep track of other devices
  private InetAddress sendGroup = null;
  private InetAddress receiverGroup = null;
  /**
   * Time of the last retune started by charging(); 0 makes the first call retune at once.
   */
  private long lastTuneTime = 0;


  /**
   * Concurrent map because the receiver thread stores incoming states while the charging thread
   * reads and tunes.
   */
  Map<String, ChargerState> chargersStateMap = new ConcurrentHashMap<>();

  public CurrentController(Firmware firmware, String id, int iMaxInput, int iMaxCharger, boolean enabled) {
    Log.info("Current Controller started with iMaxInput " + iMaxInput);
    FaraFiles.deleteFile("CurrentController_" + id);
    this.firmware = firmware;
    this.iMaxTotalInput = iMaxInput;
    this.iMaxCharger = iMaxCharger;
    // The broadcast identity is a random dotted-quad string generated for each instance.
    this.id = randomIP();
    this.enabled = enabled;

    if (!enabled) {
      return;
    }

    // The pilot limit starts at zero, so the charger draws nothing until a tune grants current.
    firmware.setMaxIOnPilot(0);

    // The send socket must exist before registerCharger broadcasts, and registerCharger must run
    // so that myState() finds an entry.
    initSocket();
    startReceiver();
    registerCharger();
  }

  public CurrentController(Firmware firmware, int iMaxInput, int iMaxCharger, boolean enabled) {
    this(firmware, FaraHttp.ipAddress(), iMaxInput, iMaxCharger, enabled);
  }


  /**
   * Must be called at the start of each charging session
   */
  public void beginCharging() {
    if (!enabled) {
      return;
    }

    firmware.setMaxIOnPilot(0);

    ChargerState cs = myState();
    cs.startCharging();

    tuneMaxI(true);
  }

  /**
   * Must be called frequently while the charger is charging.  If called frequently, it will
   * only actually retune the charger's current every 20 to 40 seconds.
   */
  public void charging() {
    if (!enabled) {
      return;
    }

    ChargerState cs = myState();
    if (!cs.chargingMode()) {
      return;
    }

    long now = System.currentTimeMillis();
    // The threshold is 20000 ms plus nextInt(20000), which is 0 to 19999 ms; e.g. a random 7000
    // means a retune only once more than 27 s have passed since the last one.
    boolean willTune = now - lastTuneTime > MIN_UPDATE_TIME + new Random().nextInt(MIN_UPDATE_TIME);
    if (willTune) {
      lastTuneTime = now;
      tuneMaxI(true);
    }
  }


  public void registerCharger() {
    // All values are zero, so the new entry adds nothing to iMaxtotal until it tunes.
    ChargerState cs = new ChargerState(id, 0, 0, ChargerState.REGISTER_CHARGER, 0, 0, 0, 0);
    chargersStateMap.put(id, cs);

    // Receivers store this entry but do not retune, because its state is not charging.
    send(cs, true);
  }

  public void stopCharging() {
    if (!enabled) {
      return;
    }

    firmware.setMaxIOnPilot(0);

    ChargerState cs = myState();
    cs.stopCharging();

    // Broadcasting the stopped state with iMax 0 removes this charger's share from the totals the
    // others compute.
    send(cs, true);
  }

  public int iMaxNow() {
    if (!enabled) {
      return iMaxCharger;
    }

    int currentNow = 0;

    ChargerState cs = myState();
    if (cs.chargingMode()) {
      // Any mode other than charging reports 0.
      currentNow = cs.iMax;
    }

    return currentNow;
  }

  /**
   * Sums the last known iMax of every entry in the map, this charger's own included.
   */
  public int iMaxtotal() {
    int total = 0;

    final List<ChargerState> cl = sortedIMax();
    for (ChargerState cm : cl) {
      total += cm.iMax;
    }

    return total;
  }

  public boolean disabled() {
    if (!enabled) {
      return false;
    }

    ChargerState cs = myState();
    return (cs.disabled());
  }

  //region Private Methods
  private String randomIP() {
    Integer ip1 = new Random().nextInt(254)+1;
    Integer ip2 = new Random().nextInt(254)+1;
    Integer ip3 = new Random().nextInt(254)+1;
    Integer ip4 = new Random().nextInt(254)+1;

    return ip1 + "." + ip2 + "." + ip3 + "." + ip4;
  }

  private void send(ChargerState cs, boolean forward) {
    if (!enabled) {
      return;
    }

    String outStr = null;
    try {

      // The message is the eight toString columns plus a flag column from FaraUtil.yesNo;
      // receivers retune only when the text ends with yes.
      outStr = cs.toString() + ", " + FaraUtil.yesNo(forward);
      byte[] buf = outStr.getBytes();
      DatagramPacket packet = new DatagramPacket(buf, buf.length, sendGroup, socketPort);
      sendSocket.send(packet);
    } catch (IOException e) {
      e.printStackTrace();
    }

    FaraUtil.delay(50);
  }

  private void startReceiver() {                                        // listen for other chargers
    if (!enabled) {
      return;
    }

    Thread receiver = new Thread() {
      @Override
      public void run() {
        try {
          byte[] buf = new byte[8196];

          recieverSocket = new MulticastSocket(socketPort);
          // Passing false leaves multicast loopback on, so this charger also receives its own
          // broadcasts; recievedCmd only stores those.
          recieverSocket.setLoopbackMode(false);
          receiverGroup = InetAddress.getByName(socketIP);
          recieverSocket.joinGroup(receiverGroup);

          DatagramPacket packet;
          while (true) {
            packet = new DatagramPacket(buf, buf.length);
            recieverSocket.receive(packet);
            // Only the received length is decoded, because buf is reused for every packet.
            String received = new String(packet.getData(), 0, packet.getLength());
            recievedCmd(received);
          }
        } catch (Exception ex) {
          // Any exception ends the loop and the thread, and no further states are received.
          ex.printStackTrace();
        }
      }
    };
    receiver.start();
  }

  private void initSocket() {
    try {
      sendSocket = new DatagramSocket();
      sendGroup = InetAddress.getByName(socketIP);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // *************************
  // **** RECEIVER SOCKET ****
  // *************************
  private void recievedCmd(String received) {
    // Each received line replaces the stored record for its charger, which also resets that
    // entry's heartbeat.
    ChargerState cs = ChargerState.build(received);
    chargersStateMap.put(cs.chargerId, cs);

    if (cs.chargerId.equals(id)) {
      return;                                                        // only updated charger list
    }

    // Only messages sent with forward true start a retune, and that retune broadcasts with forward
    // false, so a reply does not set off further retunes elsewhere.
    boolean send = received.endsWith("yes");
    if (!send) {
      return;
    }

    if (cs.chargingMode()) {
      tuneMaxI(false);                                                // adjust this charger for cs's current
    }
  }

  private synchronized void garbageCollection() {
    // This charger's own heartbeat is refreshed first, so its own entry is never removed here.
    myState().heartbeat = System.currentTimeMillis();

    ArrayList<String> removeList = new ArrayList<>();
    long keepTime = System.currentTimeMillis() - MIN_HEARTBEAT_INTERVAL;

    for (ChargerState cs : sortedIMax()) {


      if (cs.heartbeat < keepTime) {
        removeList.add(cs.chargerId);
      }
    }

    for (String id : removeList) {
      chargersStateMap.remove(id);
    }
  }

  //region Charging Controller
  // *************************************
  // **** METHODS FOR CHARGING CONTOLLER *
  // *************************************
  private synchronized void tuneMaxI(boolean forward) {
    // clean up first
    garbageCollection();

    System.out.println("ChargerList: " + chargersStateMap.size());

    // Present current and limit come from the firmware before totals are computed, so the sum uses
    // hardware values for this charger.
    myState().iNow = firmware.getiNow();
    myState().iMax = firmware.getIMax();

    int iMaxTotal = iMaxtotal();
    // Headroom left on the input; e.g. 100 A input with chargers at 16, 16 and 10 A leaves 58.
    int iAvail = iMaxTotalInput - iMaxTotal;

    if (!myState().chargingMode()) {
      System.out.println("not in ChargingMode");
      send(myState(), forward);
    } else if (shouldDisable()) {
      setMyIMaxNow(ChargerState.NO_CURRENT, forward);
      myState().disable(true);
    } else if (shouldEnable()) {
      setMyIMaxNow(ChargerState.MIN_CHARGE_CURRENT, forward);
      myState().disable(false);
    } else if (shouldIncrease()) {
      // A charger below 6 A jumps straight to 6 A when more than 7 A are free; with 2 to 7 A free
      // it climbs 1 A per tune. E.g. iMaxNow 0 with iAvail 8 becomes 6.
      if (iMaxNow() < ChargerState.MIN_CHARGE_CURRENT && iAvail > 7) {
        setMyIMaxNow(ChargerState.MIN_CHARGE_CURRENT, forward);
      } else if (iAvail > 1) {
        setMyIMaxNow(iMaxNow() + 1, forward);
      }
    } else if (shouldDecrease()) {
      // Steps down 2 A per tune but never below 6 A; e.g. 16 becomes 14, 7 becomes 6.
      int newImax = Math.max(ChargerState.MIN_CHARGE_CURRENT, iMaxNow() - 2);
      setMyIMaxNow(newImax, forward);
    } else {
      send(myState(), forward);
    }

    System.out.println("My I=" + myState().iMax + " totalI=" + iMaxtotal() + " state=" + myState().state + " Disabled=" + myState().disabled());
  }

  private void setMyIMaxNow(int iMax, boolean forward) {
    ChargerState cs = myState();

    int currentIMax = cs.iMax;

    if (currentIMax < iMax) {                                        // increasing current. send first then set.
      cs.iMax = iMax;

      send(cs, forward);
      FaraUtil.delay(200);
      firmware.setMaxIOnPilot(iMax);
    } else {                                                        // decreasing current. Set first then send.
      cs.iMax = iMax;

      firmware.setMaxIOnPilot(iMax);
      FaraUtil.delay(200);
      send(cs, forward);
    }
  }

  private boolean shouldIncrease() {
    final ChargerState me = myState();
    if (!me.chargingMode()) {
      return false;
    }

    if (me.disabled()) {
      return false;
    }

    //TODO: MAX_CHARGE_CURRENT
    int iNow = iMaxNow();
    if (iNow >= iMaxCharger) {                // already using charger max
      return false;
    }

    int iAvail = iMaxTotalInput - iMaxtotal();
    // At least 2 A of headroom is needed, so a 1 A step still leaves at least 1 A free.
    if (iAvail > 1) {
      return true;
    }

    return false;
  }

  private boolean shouldDecrease() {
    final ChargerState me = myState();

    if (!me.chargingMode()) {
      return false;
    }

    if (me.disabled()) {
      return false;
    }

    int iAvail = iMaxTotalInput - iMaxtotal();
    // Decrease only once the total reaches or passes the input limit.
    if (iAvail < 1) {
      return true;
    }

    return false;
  }

  // child class must implement
  abstract public boolean shouldEnable();

  // child class must implement
  abstract public boolean shouldDisable();

  //endregion

  public int iNowtotal() {
    int total = 0;

    final List<ChargerState> cl = sortedINow();
    for (ChargerState cm : cl) {
      total += cm.iNow;
    }

    return total;
  }

  private List<ChargerState> sortedINow() {
    // A new list is filled from the map values, so later map changes do not alter it while callers
    // loop.
    ArrayList<ChargerState> chargerList = new ArrayList<>(chargersStateMap.values());
    Collections.sort(chargerList, new INowComparator());

    return chargerList;
  }

  List<ChargerState> sortedIMax() {
    ArrayList<ChargerState> chargerList = new ArrayList<>(chargersStateMap.values());

    Collections.sort(chargerList, new IMaxComparator());

    return chargerList;
  }

  static class INowComparator implements Comparator<ChargerState> {
    @Override
    public int compare(ChargerState cs1, ChargerState cs2) {
      return Integer.compare(cs1.iNow, cs2.iNow);
    }
  }

  static class IMaxComparator implements Comparator<ChargerState> {
    @Override
    public int compare(ChargerState cs1, ChargerState cs2) {
      return Integer.compare(cs1.iMax, cs2.iMax);
    }
  }

  @Override
  public void close() throws IOException {
    // The receiver thread creates this socket, so it can still be null if that thread has not
    // started listening.
    if (recieverSocket == null)
      return;

    recieverSocket.leaveGroup(receiverGroup);
    recieverSocket.close();
    sendSocket.close();
  }

  /**
   * Callers use the result directly, so the own entry put in by registerCharger must remain in the
   * map.
   */
  ChargerState myState() {
    return chargersStateMap.get(id);
  }
}
