/*
 * A shared-current policy in which a disabled charger resumes only when at least 9 A are free,
 * every active charger is at its cap, and no other charger has been disabled longer. A charging
 * charger gives up its turn only after a full session, when someone is waiting or a charger is
 * below its cap, and when headroom is not large.
 */
package com.raldevio.firmware.icontrol;

import com.raldevio.faranet.FaraHttp;
import com.raldevio.firmware.Firmware;

import java.util.List;

public class TakeShiftController extends CurrentController implements IChargerController {
  final static long MAX_CHARGE_TIME = 3000L;

  public TakeShiftController(Firmware firmware, String id, int iMaxInput, int iMaxCharger, boolean enabled) {
    super(firmware, id, iMaxInput, iMaxCharger, enabled);
  }

  public TakeShiftController(Firmware evse, int iMaxInput, int iMaxCharger, boolean enabled) {
    this(evse, FaraHttp.ipAddress(), iMaxInput, iMaxCharger, enabled);
  }

  @Override
  public boolean shouldEnable() {
    // must have enough to give MIN current
    int iAvail = iMaxTotalInput - iMaxtotal();
    // 3 A more than the 6 A minimum are required, so enabling needs at least 9 A of headroom.
    if (iAvail < ChargerState.MIN_CHARGE_CURRENT + 3) {
      return false;                    // need more current to enable
    }

    final ChargerState me = myState();
    if (!me.chargingMode()) {
      return false;
    }

    if (!me.disabled()) {
      return false;
    }

    if (!allUsingIMax()) {
      return false;
    }

    boolean hasMaxDisableTime = nextInLine(me);
    System.out.println("Enable: " + hasMaxDisableTime);

    return hasMaxDisableTime;
  }

  @Override
  public boolean shouldDisable() {
    final ChargerState me = myState();
    if (!me.chargingMode()) {
      return false;
    }

    if (me.disabled()) {
      return false;
    }

    // has to be active for at least MIN_CHARGING_SESSION
    final long sessionTime = me.sessionTime();
    if (sessionTime < ChargerState.MIN_CHARGING_SESSION) {
      return false;
    }

    // if nobody waiting, then allow to keep charging
    if (allUsingIMax() && nobodyWaiting()) {
      System.out.println("all using imax. NOT disable");
      return false;
    }

    // don't disable if there is enough
    int iAvail = iMaxTotalInput - iMaxtotal();
    // Charging continues while headroom exceeds the cap plus 12 A; e.g. with a 16 A cap, more than
    // 28 A free prevents disabling.
    if (iAvail > iMaxCharger + ChargerState.MIN_CHARGE_CURRENT + 6) {
      return false;
    }

    // sessionCompleted needs the session to be strictly longer than MIN_CHARGING_SESSION.
    boolean shouldDisable = me.sessionCompleted();

    System.out.println("Disable: " + shouldDisable);
    return shouldDisable;
  }

  boolean nextInLine(ChargerState me) {
    boolean hasMaxDisableTime = true;

    final List<ChargerState> cl = sortedIMax();
    for (ChargerState cs : cl) {
      // Any other disabled charger with an earlier disable time is ahead in line; equal times
      // leave both eligible, and me fails the strict comparison against itself.
      if (cs.disabled() && cs.disableStartTime < me.disableStartTime) {
        hasMaxDisableTime = false;
      }
    }

    return hasMaxDisableTime;
  }

  boolean allUsingIMax() {
    final List<ChargerState> csl = sortedIMax();
    boolean allUsingIMax = true;

    for (ChargerState cs : csl) {
      // Disabled chargers and those at 0 or 1 A are ignored; any other charger below iMaxCharger
      // makes this false.
      if (!cs.disabled() && cs.iMax > 1 && cs.iMax < iMaxCharger) {
        allUsingIMax = false;                                                // somebody is not using max
      }
    }

    return allUsingIMax;
  }

  boolean nobodyWaiting() {
    boolean nobodyWaiting = true;

    final List<ChargerState> csl = sortedIMax();
    for (ChargerState cs : csl) {
      if (cs.disabled()) {
        System.out.println("Somebody waiting");
        nobodyWaiting = false;
      }
    }

    return nobodyWaiting;
  }

}
