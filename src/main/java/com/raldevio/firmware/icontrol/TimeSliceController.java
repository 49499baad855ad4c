/*
 * A time-slice policy: a disabled charger is enabled after waiting at least MIN_DISABLE_SESSION,
 * provided it has waited longer than every other disabled charger and at least 6 A are free. An
 * active charger is disabled after at least MIN_CHARGING_SESSION when it holds the oldest active
 * session and some charger is waiting or below its cap. Each decision reads only the shared state
 * map. main starts one test instance with a new Firmware and drives it through beginCharging and
 * twenty charging calls two seconds apart.
 */
package com.raldevio.firmware.icontrol;

import com.raldevio.faranet.FaraHttp;
import com.raldevio.firmware.Firmware;
import com.raldevio.modem.FSerial;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class TimeSliceController extends CurrentController implements IChargerController {
    public TimeSliceController(Firmware firmware, String id, int iMaxInput, int iMaxCharger, boolean enabled) {
        super(firmware, id, iMaxInput, iMaxCharger, enabled);
    }

    public TimeSliceController(Firmware firmware, int iMaxInput, int iMaxCharger, boolean enabled) {
        this(firmware, FaraHttp.ipAddress(), iMaxInput, iMaxCharger, enabled);
    }

    @Override
    public boolean shouldEnable() {
        int iAvail = iMaxTotalInput - iMaxtotal();
        // Only the 6 A minimum charge current is needed as headroom here.
        if (iAvail < ChargerState.MIN_CHARGE_CURRENT) {
            return false;                    // need more current to enable
        }

        ChargerState me = myState();
        if (!me.chargingMode()) {
            return false;
        }

        if (!me.disabled()) {
            return false;
        }

        // wait MIN_DISABLE_SESSION before enabling
        if (me.disableTime() < ChargerState.MIN_DISABLE_SESSION) {
            return false;
        }

        // has longest wait time
        boolean hasMaxDisableTime = true;
        String time;

        for (ChargerState cs : sortedIMax()) {
            // Among disabled chargers, the one with the earliest disable timestamp goes first;
            // equal timestamps let both enable.
            if (cs.disabled() && cs.disableStartTime < me.disableStartTime) {
                hasMaxDisableTime = false;
            }
        }

        if (hasMaxDisableTime) {
            time = new SimpleDateFormat("HH:mm:SS").format(new Date());
            System.out.println("Enable " + time);
        }

        return hasMaxDisableTime;
    }

    @Override
    public boolean shouldDisable() {
        ChargerState me = myState();
        if (!me.chargingMode()) {
            return false;
        }

        if (me.disabled()) {
            System.out.println(me.disableStartTime);
            return false;
        }

        // has to be active for at least MIN_CHARGING_SESSION
        final long sessionTime = me.sessionTime();
        if (sessionTime < ChargerState.MIN_CHARGING_SESSION) {
            return false;
        }


        // if nobody waiting, then allow to keep charging
        List<ChargerState> csl = sortedIMax();
        boolean nobodyWaiting = true;
        for (ChargerState cs : csl) {
            if (cs.disabled()) {
                nobodyWaiting = false;
            }
        }


        boolean allUsingIMax = true;
        for (ChargerState cs : csl) {
            // Every entry counts here, this one and disabled ones at 0 A included, so any charger
            // below iMaxCharger makes this false.
            if (cs.iMax < iMaxCharger) {
                allUsingIMax = false;                                                // somebody is not using max
            }
        }

        // Charging continues only when no charger is disabled and every charger is at its cap.
        if (allUsingIMax && nobodyWaiting) {
            return false;
        }


        if (me.iMax == iMaxCharger) {
            System.out.println(" Using I Max: " + me.chargerId);
        }


        boolean longestSession = true;
        for (ChargerState cs : csl) {
            // Entries with sessionStartTime 0 are skipped; any other session that started earlier
            // means this charger does not hold the oldest session and keeps charging.
            if (cs.sessionStartTime > 0 && cs.sessionStartTime < me.sessionStartTime) {
                System.out.println("shorter session found: " + cs.sessionStartTime);
                longestSession = false;
            } else {
                System.out.println("Found long session");
            }
        }


        String time;
        if (longestSession) {
            time = new SimpleDateFormat("HH:mm:SS").format(new Date());
            System.out.println("Disable " + time);
        }

        return (longestSession);
    }


    /**
     * Builds a test instance with a random dotted-quad id, 100 A input and 16 A per charger; the
     * constructor joins the multicast group and registers at once.
     */
    public static TimeSliceController buildTest() throws Exception {
        Integer ip1 = new Random().nextInt(254) + 1;
        Integer ip2 = new Random().nextInt(254) + 1;
        Integer ip3 = new Random().nextInt(254) + 1;
        Integer ip4 = new Random().nextInt(254) + 1;

        String id = ip1 + "." + ip2 + "." + ip3 + "." + ip4;

        final int imaxInput = 100;
        final int iMaxCharger = 16;
        TimeSliceController c = new TimeSliceController(new Firmware(), id, imaxInput, iMaxCharger, true);
        return c;
    }

    public static void main(String args[]) throws Exception {
        // This Java networking property makes the stack prefer IPv4 sockets; it is set before
        // buildTest creates any socket.
        System.setProperty("java.net.preferIPv4Stack", "true");
        TimeSliceController c = buildTest();
        FSerial.delay(1000);

        // start
        c.beginCharging();

        // charging
        for (int i = 0; i < 20; i++) {
            FSerial.delay(2000);
            c.charging();
        }

        // print
        Collection<ChargerState> states = c.chargersStateMap.values();
        for (ChargerState cs : states) {
            System.out.println(cs);
        }
    }
}
