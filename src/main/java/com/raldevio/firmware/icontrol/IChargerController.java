/*
 * Policy hooks that decide whether this charger resumes or pauses charging.
 */
package com.raldevio.firmware.icontrol;

public interface IChargerController {
    boolean shouldEnable();
    boolean shouldDisable();
}
